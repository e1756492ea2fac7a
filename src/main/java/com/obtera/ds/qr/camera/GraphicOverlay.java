package com.obtera.ds.qr.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * A view which renders a series of custom graphics to be overlayed on top of an associated preview
 * (i.e., the camera preview). The creator can add graphics objects, update the objects, and remove
 * them, triggering the appropriate drawing and invalidation within the view.
 * <p>
 * Supports scaling and mirroring of the graphics relative the camera's preview properties. The
 * idea is that detection items are expressed in terms of a preview size, but need to be scaled up
 * to the full view size, and also mirrored when the mirror mode is set.
 * <p>
 * Associated {@link Graphic} items should use the following methods to convert to view coordinates
 * for the graphics that are drawn:
 * <ol>
 *   <li>{@link Graphic#scaleX(float)} and {@link Graphic#scaleY(float)} adjust the size of the
 *   supplied value from the preview scale to the view scale.</li>
 *   <li>{@link Graphic#mapX(float)} and {@link Graphic#mapY(float)} adjust the coordinate from
 *   the preview's coordinate system to the view coordinate system.</li>
 * </ol>
 */


public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
	/**
	 * Guards graphics, the preview size and mirror mode, which are written from other threads
	 * while onDraw reads them on the UI thread.
	 */
	private final Object lock = new Object();
	private int previewWidth;
	private float widthScaleFactor = 1.0f;
	private int previewHeight;
	private float heightScaleFactor = 1.0f;
	private int mirrorMode = 0;
	/**
	 * A set, so adding the same graphic twice keeps one entry; draw order follows the HashSet and
	 * is not insertion order.
	 */
	private Set<T> graphics = new HashSet<>();

	/**
	 * Base class for a custom graphics object to be rendered within the graphic overlay. Subclass
	 * this and implement the {@link Graphic#draw(Canvas)} method to define the
	 * graphics element. Add instances to the overlay using {@link GraphicOverlay#addGraphic(Graphic)}.
	 */
	public abstract static class Graphic {
		private GraphicOverlay overlay;

		public Graphic(GraphicOverlay overlay) {
			this.overlay = overlay;
		}

		/**
		 * Draw the graphic on the supplied canvas. Drawing should use the following methods to convert to
		 * view coordinates for the graphics that are drawn:
		 * <ol>
		 *   <li>{@link Graphic#scaleX(float)} and {@link Graphic#scaleY(float)} adjust the size of
		 *   the supplied value from the preview scale to the view scale.</li>
		 *   <li>{@link Graphic#mapX(float)} and {@link Graphic#mapY(float)} adjust the coordinate
		 *   from the preview's coordinate system to the view coordinate system.</li>
		 * </ol>
		 * @param canvas - drawing canvas
		 */
		public abstract void draw(Canvas canvas);

		/**
		 * Adjusts a horizontal value of the supplied value from the preview scale to the view scale.
		 *
		 * @param horizontal - value in preview scale
		 * @return - the value in view scale
		 */
		public float scaleX(float horizontal) {
			return horizontal * overlay.widthScaleFactor;
		}

		/**
		 * Adjusts a vertical value of the supplied value from the preview scale to the view scale.
		 *
		 * @param vertical - value in preview scale
		 * @return - the value in view scale
		 */
		public float scaleY(float vertical) {
			return vertical * overlay.heightScaleFactor;
		}

		/**
		 * Adjusts the x coordinate from the preview's coordinate system to the view coordinate system.
		 *
		 * @param x - x coordinate in preview coordinates
		 * @return - the x coordinate in view coordinates
		 */
		public float mapX(float x) {
			// Mode 1 flips around the view's right edge: with view width 1080 and a scale of 2.0,
			// x = 100 maps to 1080 - 200 = 880.
			if (overlay.mirrorMode == 1)
				return overlay.getWidth() - scaleX(x);
			else
				return scaleX(x);
		}

		/**
		 * Adjusts the y coordinate from the preview's coordinate system to the view coordinate system.
		 *
		 * @param y - y coordinate in preview coordinates
		 * @return - the y coordinate in view coordinates
		 */
		public float mapY(float y) {
			return scaleY(y);
		}

		/**
		 * Triggers an update of the graphic  (i.e., invalidates the object).
		 * This will cause the graphic to be redrawn in the overlay relatively quickly.
		 */
		public void requestRedraw() {
			this.overlay.postInvalidate();
		}
	}

	public GraphicOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Removes all graphics from the overlay.
	 */
	public void clearGraphics() {
		// Each change posts an invalidate, so these methods may be called off the UI thread.
		synchronized (lock) {	graphics.clear();	}
		postInvalidate();
	}

	/**
	 * Adds a graphic to the overlay.
	 */
	public void addGraphic(T graphic) {
		synchronized (lock) {	graphics.add(graphic);	}
		postInvalidate();
	}

	/**
	 * Removes a graphic from the overlay.
	 */
	public void removeGraphic(T graphic) {
		synchronized (lock) {	graphics.remove(graphic);	}
		postInvalidate();
	}

	/**
	 * Sets the camera attributes for size and mirrorMode, which determines how to map from camera space
	 * to screen space.
	 *
	 * @param previewWidth - width of the preview area
	 * @param previewHeight - height of the preview area
	 * @param mirrorMode - 1 if the image is mirrored horizontally, any other value for no mirroring
	 */
	public void setPreviewSize(int previewWidth, int previewHeight, int mirrorMode) {
		synchronized (lock) {
			this.previewWidth = previewWidth;
			this.previewHeight = previewHeight;
			this.mirrorMode = mirrorMode;
		}
		postInvalidate();
	}

	/**
	 * Draws the overlay with its associated graphic objects.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		synchronized (lock) {
			// A zero preview size would give infinite factors, so the previous ones are kept (1.0
			// until a size is set).
			if ((previewWidth!=0) && (previewHeight!=0))
			{
				// The factors are only recomputed here, so scaleX and mapX use the last drawn
				// values until the next draw. Example: canvas 1080x1920 over a 540x960 preview
				// gives 2.0 for both.
				widthScaleFactor = (float) canvas.getWidth() / (float) previewWidth;
				heightScaleFactor = (float) canvas.getHeight() / (float) previewHeight;
			}

			// Drawn while holding the lock, so a draw() that adds or removes graphics on this
			// thread would modify the set during iteration and throw.
			for (T graphic : graphics) {
				graphic.draw(canvas);
			}
		}
	}

	/**
	 * Return a list of graphics to other modules
	 * @return - list with all graphics
	 */
	public List<T> getGraphics() {
		synchronized (lock) {
			// Returns a copy, so callers can iterate without the lock and edits to the list do not
			// reach the overlay.
			return new Vector<>(graphics);
		}
	}

	/**
	 * Read without the lock; reflects the most recent onDraw.
	 */
	public float getWidthScaleFactor() {
		return widthScaleFactor;
	}

	public float getHeightScaleFactor()
	{
		return heightScaleFactor;
	}
}
