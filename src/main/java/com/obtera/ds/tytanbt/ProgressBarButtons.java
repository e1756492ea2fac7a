/*
 * Turns a SeekBar that the user cannot drag into a timed command button. start() installs a shared
 * Timer that runs onTick on the UI thread every 30 ms. beginCommand() starts a fill animation;
 * once 400 ms of ticks have passed the bar is full, and on the next tick the stored command goes
 * to the listener and the bar resets. Because the timer is static, only one instance ticks at a
 * time.
 */
package com.obtera.ds.tytanbt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.SeekBar;

import java.util.Timer;
import java.util.TimerTask;

import app.screens.DebugLog;
import app.screens.IndexListener;

public class ProgressBarButtons extends SeekBar {
	public ProgressBarButtons(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}

	private static Timer tickTimer;
	/** The view whose start() made tickTimer; the timer stops when that view leaves the window. */
	private static ProgressBarButtons tickView;
	int command;
	IndexListener listener = null;
	/**
	 * Example with a max of 100: after 5 ticks the progress is 100*150/400 = 37; at tick 14 the
	 * elapsed time of 420 reaches 400, so the bar fills and commandPending is set.
	 */
	void onTick()
	{
		int value;
		if (commandPending)
		{
			commandPending = false;
			listener.onIndexSelected(command);

			// reset() zeroes tickCount, so the progress set next is 0, and it leaves 5 ticks for
			// the idle branch.
			reset();
			setProgress((getMax() * (tickCount*30)) / 400);
			invalidate();
		}

		if (animating)
		{
			++tickCount;
			if (tickCount == 2)
				applyStyle();

			value = tickCount*30;
			if (value>=400)
			{
				// With no listener the tick ends here, so the command is never marked pending.
				if (listener == null)
					return;
				DebugLog.logInfo(MainActivity.TAG, System.currentTimeMillis() + " ProgressBarButtons onTick call doCommand:"+command);
				commandPending = true;
				value = getMax();
			}
			else
				value = (getMax() * (tickCount*30)) / 400;
		}
		else
		{
			if (remainingTicks <= 0)
				return;
			--remainingTicks;

			value = (getMax() * (tickCount*30)) / 400;
		}

		setProgress(value);
		invalidate();
	}

	boolean animating = false;
	boolean commandPending = false;
	int remainingTicks = 0;


	class TickTask extends TimerTask
	{
		@Override
		public void run()
		{
			try {
				// Ticks are dropped while MainActivity.instance is null.
				MainActivity main = MainActivity.instance;
				if (main != null) {
					main.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onTick();
						}
					});
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	int tickCount = 0;
	
	
	public void reset()
	{
		command = -1;
		tickCount = 0;
		animating = false;
		remainingTicks = 5; //remaining ticks to show final value
	}

	@SuppressLint("NewApi")
	public void start(IndexListener listener)
	{
		DebugLog.logInfo(MainActivity.TAG, "ProgressbarButtons initLogsFilePath()");
		this.listener = listener;
		
		try {
			// A later start from any instance replaces the previous timer.
			if (tickTimer != null) {
				tickTimer.cancel();
				tickTimer = null;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		tickTimer = new Timer();
		tickView = this;
        tickTimer.schedule(new TickTask(), 10, 30);
        setEnabled(false);
        applyStyle();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Only the view that owns the timer stops it.
		if (tickView == this) {
			tickTimer.cancel();
			tickTimer = null;
			tickView = null;
		}
	}

	public void beginCommand(int command)
	{
		this.command = command;
		tickCount = 0;
		animating = true;		
	}


	@SuppressLint("NewApi")
	public void applyStyle()
    {
    	int v = getProgress();

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				RoundRectShape rs = new RoundRectShape(new float[]{1, 1, 1, 1, 1, 1, 1, 1}, null, null);
				ShapeDrawable rsd = new ShapeDrawable(rs);
				rsd.getPaint().setColor(getResources().getColor(R.color.display_color));
				setProgressDrawable(new ClipDrawable(rsd, Gravity.LEFT, ClipDrawable.HORIZONTAL));
				setBackground(getResources().getDrawable(R.drawable.button_progress_horizontal));
			} 
			else
			{
				setBackgroundDrawable(getResources().getDrawable(R.drawable.button_progress_horizontal_2));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	    // Setting 0 and then the saved value makes the new drawable receive its level, since
	    // setProgress ignores an unchanged value.
	    setProgress(0);
	    setProgress(v);
	    invalidate();	
    }
}
