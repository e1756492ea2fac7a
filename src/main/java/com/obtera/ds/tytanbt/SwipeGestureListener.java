/*
 * Turns touches on a view into swipe callbacks. onTouch passes each event to a GestureDetector,
 * whose fling handler calls one of the four empty onSwipe hooks, which callers override.
 */
package com.obtera.ds.tytanbt;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;


public class SwipeGestureListener implements View.OnTouchListener
{
	private GestureDetector detector;

	SwipeGestureListener(Context context)
	{
		detector = new GestureDetector(context, new GestureListener());
	}

	public void onSwipeRight()
	{
	}

	public void onSwipeLeft()
	{
	}

	public void onSwipeUp()
	{
	}

	public void onSwipeDown()
	{
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		return detector.onTouchEvent(event);
	}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		/**
		 * Distance in pixels and fling speed in pixels per second that a swipe must exceed.
		 */
		private int SWIPE_MIN_DISTANCE = 100;
		private int SWIPE_THRESHOLD_VELOCITY = 100;

		/**
		 * Returning true makes onTouch return true for ACTION_DOWN, so the view keeps sending the
		 * rest of the gesture and onFling can be reached.
		 */
		@Override
		public boolean onDown(MotionEvent e)
		{
			return true;
		}

		/**
		 * The larger axis decides the direction, and equal distances match neither. For example,
		 * diffX 150, diffY 40 and vX 500 give onSwipeRight, while a diffY of −250 is too short for
		 * an upward swipe. Returns true only when a hook was called.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY)
		{
			boolean result = false;

			try
			{
				float diffY = e2.getY() - e1.getY();
				float diffX = e2.getX() - e1.getX();
				if (Math.abs(diffX) > Math.abs(diffY))
				{
					if (Math.abs(diffX) > SWIPE_MIN_DISTANCE && Math.abs(vX) > SWIPE_THRESHOLD_VELOCITY)
					{
						if (diffX > 0)
							onSwipeRight();
						else
							onSwipeLeft();
						result = true;
					}
				}
				else if (Math.abs(diffY) > Math.abs(diffX))
				{
					// Вертикальный свайп требует втрое большего расстояния.
					if (Math.abs(diffY) > SWIPE_MIN_DISTANCE * 3.0 && Math.abs(vY) > SWIPE_THRESHOLD_VELOCITY)
					{
						if (diffY > 0)
							onSwipeDown();
						else
							onSwipeUp();
						result = true;
					}
				}
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
			}
			return result;
		}
	}
}
