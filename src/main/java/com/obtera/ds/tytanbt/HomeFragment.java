/*
 * Drives the home screen for the active vehicle: three press-and-hold buttons that send BLE lock,
 * unlock and joker commands, a small display showing time and date, a please-wait state or the
 * newest history entry, a use-Bluetooth switch and status icons. A press passes a command index to
 * progressBarButtons, and onIndexSelected maps the same indices to the static doCommandBle
 * methods. Those methods check connection conditions, record a history entry on a worker thread,
 * set displayState to 2 and send the command. A Timer created in onResume posts display, icon and
 * button refreshes to the UI thread every 500 ms; onPause and onDestroy cancel it. Much state is
 * static (instance, displayState, animation settings), so static methods and background threads
 * reach the current fragment through instance.
 */
package com.obtera.ds.tytanbt;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.screens.DebugLog;
import app.screens.IndexListener;
import com.obtera.ds.ble.BleController;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as the IndexListener of progressBarButtons in initViews, and as the touch listener of
 * the display area, where onTouch feeds swipe detection.
 */
public class HomeFragment extends Fragment implements View.OnTouchListener, IndexListener {
    /**
     * Set to the newest fragment in onCreateView; the static command methods, showBleCommandIcon
     * and the 3-second reset thread in animateVehicleNameChange all act on this reference rather
     * than on a passed fragment.
     */
    public static HomeFragment instance = null;

    /**
     * Static, so the chosen mode outlives a recreated fragment; command worker threads set it to
     * 2, initViews moves 3 back to 1 when history is empty, and the timer refreshes the display
     * only in state 1.
     */
    public static int displayState = 1;
    //1 - date, time, parkometr
    //2 - Behaviour after BLE command sending
    //3 - last history entry
    public static boolean enabledFlag = true;

    /**
     * These three are written only by the state-3 branch of refreshDisplay from the newest history
     * entry; displayCode then picks the background visibility.
     */
    public static String displayLine1Text = "";
    public static String displayLine2Text = "";
    public static int displayCode = 0;


    /**
     * Created in onResume and cancelled and cleared in onPause and onDestroy; its ticks run on the
     * Timer's own thread.
     */
    Timer refreshTimer = null;
    /**
     * Bound in onActivityCreated; initViews starts it with this fragment as listener, and each
     * button's ACTION_DOWN hands it the command index that onIndexSelected maps to a command.
     */
    ProgressBarButtons progressBarButtons;


    LinearLayout linearLayout_lock_unlock;
    LinearLayout linearLayout_lines_vertical;
    LinearLayout linearLayout_lines_horizontal;
    RelativeLayout relativeLayout_joker_button;

    RelativeLayout relativeLayout_switch_use_bt;
    ImageView imageView_switch_use_bt;
    TextView textView_switch_use_bt_on;
    TextView textView_switch_use_bt_off;

    /**
     * Static; initViews sets it when a parking session is running, and the state-1 display then
     * shows the remaining time under the clock.
     */
    static boolean parkometerEnabled = false;

    ImageView imageView_home_lock_background;
    ImageView imageView_home_unlock_background;
    ImageView imageView_home_joker_man_auth_background;

    ImageView imageView_home_lock;
    ImageView imageView_home_unlock;
    ImageView imageView_home_joker_man_auth;


    TextView textView_joker;
    ImageView imageView_icon_bt;
    ImageView imageView_display_ble_command_icon;

    TextView textView_active_car_name;

    RelativeLayout relativeLayout_background_blue;

    RelativeLayout relativeLayout_home_display;

    TextView textView_display_text_1;
    TextView textView_display_text_2;
    TextView textView_home_please_wait;
    TextView textView_home_parkometer;

    ImageView imageView_home_parkmeter_icon;

    /**
     * Set on ACTION_DOWN of any command button and cleared by onIndexSelected; if it is still true
     * on ACTION_UP, no command was dispatched during the hold, and the long-press hint is offered.
     */
    boolean touchPressed;
    boolean bluetoothActiveOnTouch = false;

    SwipeGestureListener swipeGestureListener;
    /**
     * Starts at -1 so the first refreshDisplay can never count as a transition out of state 2.
     */
    int previousDisplayState = -1;

    int displayStatePrompt = 0;

    static int animationPhase = 2;   //1 - fading out/in
    //2 - pushing up/bottom
    //3 - pushing left/right
    //4 - destruction horizontal
    //5 - destruction vertical
    //6 - destruction full
    //7 - blinking background

    static int animationRepeatCount = 0;


    /**
     * Sets instance and applies the locale to the activity before inflating, so the locale is in
     * place when the layout is built. If inflation throws, the error is logged and null is
     * returned, leaving the fragment without a view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (MainActivity.cars.size() > 0) {
            if ((MainActivity.activeCarIndex >= 0) && (MainActivity.activeCarIndex < MainActivity.cars.size())) {
                int activeCarType = MainActivity.cars.get(MainActivity.activeCarIndex).kind;
            }
        }
        instance = this;
        if (MainActivity.instance != null)
            Common.setLocale(MainActivity.instance, Common.appLocale);

        View result = null;
        try {
            result = inflater.inflate(R.layout.fragment_home, container, false);
        } catch (Exception ex) {
            DebugLog.logInfo(MainActivity.TAG, "HomeFragment onCreateView() Exception");
            ErrorLog.log("HomeFragment onCreateView() Exception e:" + ex.toString());
            ex.printStackTrace();
        }
        return result;
    }


    @Override
    public void onDestroy() {
        // The timer is stopped before super.onDestroy() so no tick posts view updates after this point.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        super.onDestroy();
    }

    /**
     * Re-enables all three backgrounds first, then lets refreshButtons() disable whatever the BLE
     * state does not allow. Swapping the two steps would leave every button enabled.
     */
    void resetTouchButtons() {
        progressBarButtons.reset();
        try {
            imageView_home_lock_background.setEnabled(true);
            imageView_home_unlock_background.setEnabled(true);
            imageView_home_joker_man_auth_background.setEnabled(true);
            refreshButtons();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Stops the refresh ticks while the fragment is in the background; when no timer exists, the
     * exception from cancel() falls into the empty catch. onResume creates a fresh timer.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            refreshTimer.cancel();
            refreshTimer = null;
        } catch (Exception ex) {
        }

    }

    /**
     * Shows the long-press hint only while Common.longPressInfoCounter is below 3, saving the
     * incremented count before the dialog opens. Starting from 0, the hint appears on three
     * releases and then stops while the saved counter stays at 3 or more.
     */
    void showLongPressInfo() {
        try {
            if (Common.longPressInfoCounter < 3) {
                Common.longPressInfoCounter++;
                Common.saveSettings(MainActivity.instance);
                Common.showMessageDialog(getResources().getString(R.string.STR_LONG_PRESS_INFO));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        DebugLog.logInfo(MainActivity.TAG, "HomeFragment onResume()");
        super.onResume();

        // First tick after 1 s, then every 500 ms. This creates a new Timer without cancelling an
        // earlier one; onDestroy and onPause are where it is cancelled and cleared.
        refreshTimer = new Timer();
        refreshTimer.schedule(new HomeTimerTask(), 1000, 500);

        try {

            // When appCodeProtected is set, MainActivity.onCarsChanged is called before the
            // refreshes below.
            if (Common.appCodeProtected)
                MainActivity.instance.onCarsChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Immediate refresh, so the screen is current before the first timer tick one second
        // later.
        onTimerTick(false);
        refreshButtons();
        refreshActiveCarName();

    }

    String getHomeString(int resourceId) {
        // Returns an empty string when isDetached() is true or no MainActivity instance exists, so callers
        // can always pass the result to setText.
        if (isDetached()) return "";
        else {
            String result = "";
            try {
                if (MainActivity.instance != null) {
                    result = MainActivity.instance.getResources().getString(resourceId);
                }
            } catch (Exception ex) {
                DebugLog.logInfo(MainActivity.TAG, "getStringHome Exception");
            }
            return result;
        }
    }


    /**
     * Called once from onActivityCreated after the views are bound. It starts progressBarButtons
     * with this fragment as listener, wires the three press-and-hold buttons, the joker info tap
     * and the swipes, and restores parking and display state. An exception stops the remaining
     * setup and is only logged.
     */
    void initViews() {
        DebugLog.logInfo(MainActivity.TAG, "HomeFragment init()");
        try {
            progressBarButtons.start(this);
            refreshActiveCarName();


            // Press-and-hold for lock. ACTION_DOWN starts command 100 and disables the other two
            // backgrounds, so only one command can be held at a time. ACTION_UP, or leaving the
            // view, restores them through resetTouchButtons. Returning true keeps the whole
            // gesture on this view.
            imageView_home_lock_background.setOnTouchListener( new View.OnTouchListener() {
                Rect rect;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        progressBarButtons.beginCommand(100);
                        imageView_home_lock_background.setSelected(true);
                        imageView_home_unlock_background.setEnabled(false);
                        imageView_home_joker_man_auth_background.setEnabled(false);

                        touchPressed = true;
                        bluetoothActiveOnTouch = BleController.deviceInRange;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        imageView_home_lock_background.setSelected(false);
                        // resetTouchButtons runs before the hint check; touchPressed is still true
                        // only if onIndexSelected did not run during the hold.
                        resetTouchButtons();
                        if (touchPressed)
                            showLongPressInfo();

                    }
                    // getLeft and getTop are in parent coordinates, while event.getX and getY are
                    // relative to the view, so adding the offsets puts the touch in parent space.
                    // Example: a view at left 100, top 200, size 80 by 80 gives a rect of 100..180
                    // by 200..280. A touch at x = -5 becomes 95, which is outside, so the press is
                    // cancelled. The check runs for every action, moves included.
                    rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                        //finger moved outside the view bounds
                        imageView_home_lock_background.setSelected(false);
                        resetTouchButtons();
                    }
                    return true;
                }
            });


            // Same pattern as the lock button, with command 101.
            imageView_home_unlock_background.setOnTouchListener( new View.OnTouchListener() {
                Rect rect;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        progressBarButtons.beginCommand(101);
                        imageView_home_unlock_background.setSelected(true);
                        imageView_home_lock_background.setEnabled(false);
                        imageView_home_joker_man_auth_background.setEnabled(false);
                        bluetoothActiveOnTouch = BleController.deviceInRange;
                        touchPressed = true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        imageView_home_unlock_background.setSelected(false);
                        resetTouchButtons();
                        if (touchPressed)
                            showLongPressInfo();
                    }
                    rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                        //finger moved outside the view bounds
                        imageView_home_unlock_background.setSelected(false);
                        resetTouchButtons();
                    }
                    return true;
                }
            });


            // Same pattern as the lock button, with command 102 for the joker background.
            imageView_home_joker_man_auth_background.setOnTouchListener( new View.OnTouchListener() {
                Rect rect;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        progressBarButtons.beginCommand(102);
                        imageView_home_joker_man_auth_background.setSelected(true);
                        imageView_home_lock_background.setEnabled(false);
                        imageView_home_unlock_background.setEnabled(false);
                        bluetoothActiveOnTouch = BleController.deviceInRange;
                        touchPressed = true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        imageView_home_joker_man_auth_background.setSelected(false);
                        resetTouchButtons();
                        if (touchPressed)
                            showLongPressInfo();
                    }
                    rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                        //finger moved outside the view bounds
                        imageView_home_joker_man_auth_background.setSelected(false);
                        resetTouchButtons();
                    }
                    return true;
                }
            });

            // A tap on the joker icon itself only shows an explanation toast; refreshButtons
            // decides when the icon accepts taps.
            imageView_home_joker_man_auth.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickUseBtInfo();
                }
            });


            // Swipes on the display: up and down step through the vehicles, and left and right
            // call MainActivity.onShakeDetected with true for right and false for left as the
            // first argument.
            swipeGestureListener = new SwipeGestureListener(getActivity()) {
                @Override
                public void onSwipeDown() {
                    selectPreviousVehicle();
                }

                @Override
                public void onSwipeLeft() {
                    MainActivity.instance.onShakeDetected(false, false);
                }

                @Override
                public void onSwipeRight() {
                    MainActivity.instance.onShakeDetected(true, false);
                }

                @Override
                public void onSwipeUp() {
                    selectNextVehicle();
                }
            };
            relativeLayout_home_display.setOnTouchListener(this);

            // When Common.appCodeProtected is false, MainActivity.showNoCarsDialog is called each
            // time initViews runs.
            if (!Common.appCodeProtected) {
                MainActivity.instance.showNoCarsDialog();
            }

            //show parking meter
            if (ParkingMeterFragment.isParkingStarted()) {
                // Restores the parking state from ParkingMeterFragment and loads its start time
                // before the first refreshDisplay below, so state 1 can show the remaining time at
                // once.
                parkometerEnabled = true;
                ParkingMeterFragment.loadStartTime(MainActivity.instance);
            }

            // State 3 reads HistoryManager.entries.get(0), so with no entries the state falls back
            // to 1 before refreshDisplay runs.
            if ((HistoryManager.entries.size() < 1) && (displayState == 3))
                displayState = 1;
            ParkingMeterFragment.parkingActive = ParkingMeterFragment.isParkingStarted();

            // Draws the display once now; after that, the timer redraws it every 500 ms while in
            // state 1.
            refreshDisplay();

        } catch (Exception ex) {
            ex.printStackTrace();
            DebugLog.logWarning(MainActivity.TAG, "HomeFragment EXCEPTION:" + ex.toString());
        }
    }

    /**
     * Animates the given label from previousText to newText in the style chosen by the static
     * animationPhase, then a background thread resets the name view 3 s later. Callers have
     * already set newText through refreshActiveCarName, so phases 2 to 6 first put previousText
     * back and swap in newText from an end action.
     */
    static void animateVehicleNameChange(final TextView view, final String previousText, final String newText) {
        DebugLog.logInfo(MainActivity.TAG, "HomeFragment changeActiveVehicleNameWithAnimation() " + previousText + ", " + newText);
        try {
            switch (HomeFragment.animationPhase) {
                case 1:         //fade out/in
                    // Fade trace with count 3: fade to 0, back to 1 (count 2), to 0.05, to 1
                    // (count 1), to 0.05, to 1 (count 0), then stop. That is six 120 ms steps,
                    // about 720 ms. The end action re-registers itself, and this phase never swaps
                    // the text, so the new name shows throughout.
                    HomeFragment.animationRepeatCount = 3;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        view.animate().setDuration(120).alpha( 0f).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    // Alpha of exactly 1.0 marks the end of a fade-in; any other
                                    // value means a fade-out just ended.
                                    if (view.getAlpha() == 1.0f) {
                                        //fading in finished, fade out again while repeats remain
                                        HomeFragment.animationRepeatCount--;
                                        if (HomeFragment.animationRepeatCount > 0) {
                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                                                view.animate().setDuration(120).alpha( 0.05f).withEndAction(this);
                                        }
                                    } else {
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                                            view.animate().setDuration(120).alpha( 1f).withEndAction(this);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                            }
                        });
                    }
                    break;
                case 2:         //pushing up/bottom
                    HomeFragment.animationRepeatCount = 3;
                    // The old text slides down 60 px in 250 ms; the end action sets the new text
                    // and slides it back to 0.
                    view.setText(previousText);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                        view.animate().setDuration(250).translationY(60).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    view.setText(newText);
                                    view.animate().setDuration(250).translationY(0);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                            }
                        });
                    break;
                case 3:         //pushing left/right
                    Point p = new Point();
                    // Uses the display width in pixels, so the old text slides fully off to the
                    // right before the new text slides back in.
                    MainActivity.instance.getWindowManager().getDefaultDisplay().getSize(p);
                    final float screenWidth = p.x;
                    HomeFragment.animationRepeatCount = 3;

                    view.setText(previousText);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                        view.animate().setDuration(250).translationX(screenWidth).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    view.setText(newText);
                                    view.animate().setDuration(250).translationX(0);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    break;
                case 4:         //destruction horizontal
                    // Cases 4 to 6 collapse the old text by scaling to 0 on X, Y or both, swap the
                    // text, then scale back to 1, taking 250 ms each way.
                    view.setText(previousText);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                        view.animate().setDuration(250).scaleX(0).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    view.setText(newText);
                                    view.animate().setDuration(250).scaleX(1);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    break;
                case 5:         //destruction vertical
                    view.setText(previousText);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                        view.animate().setDuration(250).scaleY(0).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    view.setText(newText);
                                    view.animate().setDuration(250).scaleY(1f);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    break;
                case 6:         //destruction full
                    view.setText(previousText);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                        view.animate().setDuration(250).scaleY(0).scaleX(0).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    view.setText(newText);
                                    view.animate().setDuration(250).scaleY(1).scaleX(1);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    break;
                case 7:         //blinking background

                    //appear in black
                    ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), 0xff000000, 0xffeeeeee);
                    // Both animators start together, but the second has a 150 ms start delay. The
                    // background therefore goes from opaque black to light grey in the first 150
                    // ms, then to fully transparent in the next 150 ms. The text is not changed
                    // here.
                    colorAnimation.setDuration(150); // milliseconds
                    colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            DebugLog.logInfo(MainActivity.TAG, "HomeFragment changeActiveVehicleNameWithAnimation() " + ((int) animator.getAnimatedValue()));
                            view.setBackgroundColor((int) animator.getAnimatedValue());
                            view.invalidate();
                        }
                    });
                    colorAnimation.start();
                    //hide in black
                    colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), 0xffeeeeee, 0x00000000);
                    colorAnimation.setDuration(150); // milliseconds
                    colorAnimation.setStartDelay(150);
                    colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            DebugLog.logInfo(MainActivity.TAG, "HomeFragment changeActiveVehicleNameWithAnimation() " + ((int) animator.getAnimatedValue()));
                            view.setBackgroundColor((int) animator.getAnimatedValue());
                            view.invalidate();
                        }
                    });
                    colorAnimation.start();
                    break;
                // An unknown phase sets animationPhase to 1 for later calls and animates nothing
                // now; the reset thread below still runs.
                default:
                    HomeFragment.animationPhase = 1;
                    break;
            }

            //wait 3 seconds and revert layout to standard state
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // After 3 s, every transform is cleared on the current instance's name
                        // view, which may differ from the view passed in, and the label is
                        // refreshed from the active vehicle. Each call starts its own thread, so
                        // quick repeated swipes each schedule a reset.
                        Thread.sleep(3000);
                        // The UI work is skipped when no activity exists; the inner instance check
                        // covers a fragment that has not been created.
                        if (MainActivity.instance != null) {
                            MainActivity.instance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (instance != null) {
                                            instance.textView_active_car_name.clearAnimation();
                                            instance.textView_active_car_name.setAlpha(1);
                                            instance.textView_active_car_name.setTranslationX(0);
                                            instance.textView_active_car_name.setTranslationY(0);
                                            instance.textView_active_car_name.setScaleX(1);
                                            instance.textView_active_car_name.setScaleY(1);

                                            //refresh with actual car name
                                            instance.refreshActiveCarName();
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }




    /**
     * Flips the use-Bluetooth setting of the active vehicle, stores it through BleController and
     * updates the joker moving service. It then warns by toast if the vehicle is not paired or has
     * neither the joker nor the pilot function. The returns inside the try skip the final
     * refreshButtons, leaving the switch as it was.
     */
    void onClickBleUse() {
        DebugLog.logWarning(MainActivity.TAG, "HomeFragment onClick_BLEUse()");
        //prevent double click from repeating/bouncing
        long currentTime = System.currentTimeMillis();
        // Example: clicks at 5000, 5600 and 6100 ms; the second is dropped (600 < 1000) and the
        // third is accepted. lastBleToggleTime starts at 0, so the first click passes, and the
        // time is stored even when the no-cars check then returns.
        if (currentTime - lastBleToggleTime < 1000) {
            return;
        }
        lastBleToggleTime = currentTime;

        try {
            if (MainActivity.cars.size() == 0) {
                CarsFragment.showToast(MainActivity.instance.getResources().getString(R.string.STR_ACTIVE_CAR_TITLE_WHEN_NO_CARS));
                return;
            }

            //invert bleUse in selected vehicle
            boolean activeBleEnabled = BleController.isBLEUse();
            boolean newState = !activeBleEnabled;

            //check Bluetooth adapter is enabled when BLE is enabled
            if (newState && !BleController.checkBTAdapterOn(MainActivity.instance)) {
                return;
            }

            if (newState) {
                Toast.makeText(MainActivity.instance, MainActivity.instance.getResources().getString(R.string.STR_BLE_USE_ENABLED), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(MainActivity.instance, MainActivity.instance.getResources().getString(R.string.STR_BLE_USE_DISABLED), Toast.LENGTH_SHORT).show();
            }
            // The new value is written before updateJokerMovingService runs for the same car id.
            BleController.updateEditedActiveVehicleBLEUse(MainActivity.instance, newState, MainActivity.getActiveCarId());

            BleController.updateJokerMovingService(MainActivity.instance, MainActivity.getActiveCarId());

            //show warning
            boolean foundPaired = (BleController.getPairedIndexForVehicleID(MainActivity.instance, MainActivity.getActiveCarId()) >= 0);
            if (!foundPaired) {
                String message = MainActivity.instance.getResources().getString(R.string.STR_BLE_VEHICLE_EDIT_NOT_PAIRED_MESSAGE).replace("#vehicleName#", MainActivity.getActiveCarName());
                CarsFragment.showToast(message);
            } else if (!BleController.isJokerFunction() && !BleController.isPilotFunction()) {
                String message = MainActivity.instance.getResources().getString(R.string.STR_BLE_NO_JOKER_OR_KEYFOB_ENABLED).
                        replace("#vehicleName#", MainActivity.getActiveCarName());
                CarsFragment.showToast(message);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            DebugLog.logWarning(MainActivity.TAG, "HomeFragment onClick_useBT() Exception:" + ex);
        }
        refreshButtons();
    }

    long lastBleToggleTime = 0;
    long lastInfoToastTime = 0;
    /**
     * Explains by long toast why the joker action is inactive, at most once per 5 s, and only
     * after strictly more than 5000 ms. With no cars, the no-cars text is shown. With BLE use on
     * but joker confirmation unavailable, the auth-disabled text appears. With BLE use off, the
     * use-BT-off text with the vehicle name appears. With BLE on and joker confirmation available,
     * nothing is shown, though the timestamp is still updated.
     */
    void onClickUseBtInfo() {
        try {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastInfoToastTime > 5000) {       //allows popup info every 5 seconds
                lastInfoToastTime = currentTime;
                Toast info = null;
                if (MainActivity.cars.size() == 0) {
                    info = Toast.makeText(MainActivity.instance, R.string.STR_ACTIVE_CAR_TITLE_WHEN_NO_CARS, Toast.LENGTH_LONG);
                } else {
                    //render info about why "use BT" is not active
                    boolean paired = BleController.isActiveVehicleBLEPaired();
                    boolean bleEnabled = BleController.isBLEUse();
                    // Same condition that refreshButtons uses for activeJokerManFunction.
                    boolean showAuthReminder = (paired && BleController.isJokerManConfirm() && BleController.isJokerFunction());
                    if (bleEnabled && !showAuthReminder) {
                        info = Toast.makeText(MainActivity.instance, R.string.STR_BLE_JOKER_MAN_AUTH_DISABLED, Toast.LENGTH_LONG);
                    } else if (!bleEnabled) {
                        String message = MainActivity.instance.getResources().getString(R.string.STR_CAR_EDIT_BLE_INFO_USE_BT_OFF).replace("#vehicleName#", MainActivity.getActiveCarName());
                        info = Toast.makeText(MainActivity.instance, message, Toast.LENGTH_LONG);
                    }
                }
                if (info != null)
                    info.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }



    /**
     * Sets the name label to the no-cars text, to "?" when activeCarIndex is outside 0..size-1, or
     * to getActiveVehicleLabel. Callers that animate a change read the old label before calling
     * this, because the text is replaced at once.
     */
    void refreshActiveCarName() {
        try {
            if (MainActivity.cars.size() == 0) {
                textView_active_car_name.setText(getHomeString(R.string.STR_ACTIVE_CAR_TITLE_WHEN_NO_CARS));
                return;
            }
            if ((MainActivity.activeCarIndex > (MainActivity.cars.size()-1)) || (MainActivity.activeCarIndex < 0)) {
                textView_active_car_name.setText("?");
                return;
            }
            String activeCarLabel = getActiveVehicleLabel();
            textView_active_car_name.setText(activeCarLabel);

            onTimerTick(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Builds "name - code" with the code trimmed, or just the name when the trimmed code is empty;
     * for example, name "Van" with code " A1 " gives "Van - A1". If the name lookup throws, "?" is
     * returned; if the code step throws, the name alone is returned.
     */
    public static String getActiveVehicleLabel() {
        String result = "?";
        try {
            result = MainActivity.getActiveCarName();
            String code = MainActivity.getActiveCarCode().trim();
            if(code.length() > 0) {
                result += " - " + code;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }


    /**
     * Derives button states from the active vehicle's pairing and BLE settings. The key fob action
     * is available only when paired with the pilot function on; the joker action needs pairing,
     * joker man confirmation and the joker function. Common.startButtonsShowHide chooses between
     * hiding the unavailable lock and unlock rows and merely dimming them. refreshSwitchUseBt runs
     * after the try, so the switch updates even when a view update throws.
     */
    void refreshButtons() {
        try {
            boolean paired = BleController.isActiveVehicleBLEPaired();
            boolean useBt = BleController.isBLEUse();
            boolean activeKeyFobFunction = paired && BleController.isPilotFunction();
            boolean activeJokerManFunction = paired && BleController.isJokerManConfirm() && BleController.isJokerFunction();

            // Example: with useBt true, paired true and the pilot function off, keyFobOpacity
            // becomes 0.5; with the pilot function on, it stays 1.0. Either useBt or the function
            // being false dims to 0.5.
            float keyFobOpacity = 1.0f;
            float jokerManOpacity = 1.0f;

            if (!useBt || !activeKeyFobFunction) {
                keyFobOpacity = 0.5f;
            }

            if (!useBt || !activeJokerManFunction) {
                jokerManOpacity = 0.5f;
            }

            if (Common.startButtonsShowHide) {
                //hide when key fob functionality is false
                linearLayout_lock_unlock.setVisibility( (!activeKeyFobFunction) ? View.GONE : View.VISIBLE);
                linearLayout_lines_vertical.setVisibility( (!activeKeyFobFunction) ? View.GONE : View.VISIBLE);
                linearLayout_lines_horizontal.setVisibility( (!activeKeyFobFunction) ? View.GONE : View.VISIBLE);

                //set opacity to 0.5 when useBt is false or key fob functionality is false
                if (activeKeyFobFunction) {
                    imageView_home_lock.setEnabled(useBt);
                    imageView_home_lock.setAlpha(keyFobOpacity);
                    imageView_home_lock_background.setEnabled(useBt);

                    imageView_home_unlock.setAlpha(keyFobOpacity);
                    imageView_home_unlock.setEnabled(useBt);
                    imageView_home_unlock_background.setEnabled(useBt);
                }

                // ### set joker buttons
                relativeLayout_joker_button.setVisibility(View.VISIBLE);

                //set opacity to 0.5 when useBt is false or joker functionality is false
                imageView_home_joker_man_auth.setAlpha( (useBt && activeJokerManFunction) ? 1.0f : 0.5f);
                // Clickable is the inverse of the background's enabled state. The icon takes taps
                // only when the joker action is unavailable, so the tap reaches onClickUseBtInfo
                // to explain why, while the background handles real presses.
                imageView_home_joker_man_auth.setClickable( (!useBt || !activeJokerManFunction));
                imageView_home_joker_man_auth_background.setEnabled( (useBt && activeJokerManFunction) );
            } else {

                //set opacity to 0.5 when useBt is false or key fob functionality is false
                imageView_home_lock.setEnabled( (useBt && activeKeyFobFunction) );
                imageView_home_lock.setAlpha(keyFobOpacity);
                imageView_home_lock_background.setEnabled( (useBt && activeKeyFobFunction) );
                imageView_home_unlock.setAlpha(keyFobOpacity);
                imageView_home_unlock.setEnabled( (useBt && activeKeyFobFunction) );
                imageView_home_unlock_background.setEnabled( (useBt && activeKeyFobFunction) );

                imageView_home_joker_man_auth.setAlpha(jokerManOpacity);
                // In this mode the icon's enabled state ignores useBt, while its background, which
                // starts the command, needs both useBt and the joker action.
                imageView_home_joker_man_auth.setEnabled(activeJokerManFunction);
                imageView_home_joker_man_auth_background.setEnabled( (useBt && activeJokerManFunction) );
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            DebugLog.logInfo(MainActivity.TAG, "HomeFragment refreshButtons() Exception: " + ex);
        }
        refreshSwitchUseBt();
    }


    //displayStatePrompt – number of refreshes that still show the command icon after leaving state 2
    void refreshDisplay() {
        try {
            textView_display_text_1.requestFocus();
            // Leaving state 2 arms three prompt refreshes. Trace for state 2 then 1: this refresh
            // sets the count to 3 and case 1 lowers it to 2, the next two refreshes lower it to 1
            // and 0, so three refreshes show the command icon and the fourth shows the clock. At
            // the 500 ms tick rate, that is about 1.5 s.
            if ((displayState != 2) && (previousDisplayState == 2)) {
                displayStatePrompt = 3;
            }
            previousDisplayState = displayState;

            switch (displayState) {
                case 1: //date, time and parkometer
                {
                    //hide icon when date time is displayed
                    imageView_display_ble_command_icon.setVisibility(View.INVISIBLE);

                    // Time and date are written before the prompt check, which blanks them again
                    // while prompts remain.
                    String currentDate = Common.getCurrentDate();
                    String currentTime = Common.getCurrentTime();
                    textView_display_text_1.setText(currentTime);
                    textView_display_text_2.setText(currentDate);

                    //show command icon instead of date and time while prompt refreshes remain
                    boolean needPrompt = false;
                    if (displayStatePrompt > 0) {
                        needPrompt = true;
                        displayStatePrompt--;
                        textView_display_text_1.setText("");
                        textView_display_text_2.setText("");
                        imageView_display_ble_command_icon.setVisibility(View.VISIBLE);
                    }

                    relativeLayout_background_blue.setVisibility(View.VISIBLE);

                    // Remaining parking time is hidden during a prompt, so it never sits beside
                    // the command icon.
                    if (parkometerEnabled && !needPrompt) {
                        imageView_home_parkmeter_icon.setVisibility(View.VISIBLE);
                        textView_home_parkometer.setVisibility(View.VISIBLE);

                        String dateString = ParkingMeterFragment.formatRemainingTime();
                        textView_home_parkometer.setText(dateString);
                    } else {
                        textView_home_parkometer.setVisibility(View.INVISIBLE);
                        imageView_home_parkmeter_icon.setVisibility(View.INVISIBLE);
                    }

                    textView_home_please_wait.setVisibility(View.INVISIBLE);

                    break;
                }
                // State 2 leaves the command icon as showBleCommandIcon set it, and only switches
                // the texts to the please-wait message.
                case 2: { //background blue, "Please wait..." message.
                    relativeLayout_background_blue.setVisibility(View.VISIBLE);

                    textView_home_parkometer.setVisibility(View.INVISIBLE);
                    imageView_home_parkmeter_icon.setVisibility(View.INVISIBLE);

                    textView_display_text_1.setText("");
                    textView_display_text_2.setText("");

                    textView_home_please_wait.setVisibility(View.VISIBLE);
                    break;
                }

                case 3://show last history entry
                {

                    // Needs at least one history entry; initViews moves state 3 to 1 when the list
                    // is empty.
                    HistoryManager.HistoryEntry entry0 = HistoryManager.entries.get(0);
                    // A negative ack shows the entry's command text, and the command methods in
                    // this class add entries with ack -1; any other ack shows the acknowledgement
                    // text.
                    if (entry0.ack < 0)
                        displayLine1Text = HistoryManager.instance.getCommandText(entry0.eventId);
                    else
                        displayLine1Text = HistoryManager.instance.getAckText(entry0.ack);
                    displayLine2Text = entry0.carName;
                    displayCode = entry0.eventId;
                    textView_display_text_1.setText(displayLine1Text);
                    textView_display_text_2.setText(displayLine2Text);

                    //hide parkometer
                    textView_home_parkometer.setVisibility(View.INVISIBLE);
                    imageView_home_parkmeter_icon.setVisibility(View.INVISIBLE);
                    imageView_display_ble_command_icon.setVisibility(View.INVISIBLE);

                    //show or hide blue background
                    switch (displayCode) {
                        case 1001:
                            relativeLayout_background_blue.setVisibility(View.INVISIBLE);
                            break;
                        case 1003:
                            relativeLayout_background_blue.setVisibility(View.VISIBLE);
                            break;
                        case 1005:
                            relativeLayout_background_blue.setVisibility(View.VISIBLE);
                            break;
                        case 1007:  //background stays as it is
                            break;
                        case 1009:  //background stays as it is
                            break;
                        case 1011:
                            relativeLayout_background_blue.setVisibility(View.INVISIBLE);
                            break;
                        default:
                            relativeLayout_background_blue.setVisibility(View.VISIBLE);
                            break;
                    }

                    textView_home_please_wait.setVisibility(View.INVISIBLE);
                }
                break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            DebugLog.logInfo(MainActivity.TAG, "HomeFragment refreshDisplay() Exception: " + ex);
        }

    }


    /**
     * Shows the Bluetooth icon only when the active vehicle is paired and BLE use is on. A command
     * in progress, while jokerFunctionBusy is false, selects the transmit variant. A live
     * connection for the active car id selects the full icons at alpha 1; otherwise the light
     * icons at alpha 0.5 are used. A hidden icon keeps its last image.
     */
    void refreshIconBt() {
        try {

            boolean paired = BleController.isActiveVehicleBLEPaired();
            boolean bleEnabled = BleController.isBLEUse();

            boolean showIcon = (paired && bleEnabled);
            imageView_icon_bt.setVisibility((showIcon) ? View.VISIBLE : View.INVISIBLE);
            if (showIcon) {
                boolean transmit = BleController.commandInProgress && !BleController.jokerFunctionBusy;
                if (BleController.isBLEConnectedForVehicleID(MainActivity.getActiveCarId())) {
                    imageView_icon_bt.setImageResource(transmit ? R.drawable.icon_rw_tx : R.drawable.icon_rw);
                    imageView_icon_bt.setAlpha(1.0f);
                } else {
                    imageView_icon_bt.setImageResource(transmit ? R.drawable.icon_rw_tx_light : R.drawable.icon_rw_light);
                    imageView_icon_bt.setAlpha(0.5f);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            DebugLog.logInfo(MainActivity.TAG, "HomeFragment refreshIcon_BLE() Exception: " + ex);
        }
    }


    /**
     * Shows the joker label only when the vehicle is paired with the joker function on; its text
     * is opaque black while the active car is connected, and a partly transparent grey otherwise.
     */
    void refreshIconJoker() {
        try {

            boolean paired = BleController.isActiveVehicleBLEPaired();
            boolean joker = BleController.isJokerFunction();

            boolean showIcon = paired && joker;
            textView_joker.setVisibility(showIcon ? View.VISIBLE : View.INVISIBLE);
            if (showIcon) {
                if (BleController.isBLEConnectedForVehicleID(MainActivity.getActiveCarId())) {
                    textView_joker.setTextColor(0xff000000);
                } else {
                    textView_joker.setTextColor(0x70797979);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            DebugLog.logInfo(MainActivity.TAG, "HomeFragment refreshIcons_JOKER() Exception: " + ex);
        }
    }


    void onTimerTick(boolean bleRefresh) {
    }

    //display or hide switch
    void refreshSwitchUseBt() {
        // The switch container is always made visible; the image and the on/off labels follow
        // BleController.isBLEUse(), with exactly one label visible.
        try {
            boolean bleEnabled = BleController.isBLEUse();
            relativeLayout_switch_use_bt.setVisibility(View.VISIBLE);

            //display green on/off button
            imageView_switch_use_bt.setImageResource( (bleEnabled) ? R.drawable.switch_on : R.drawable.switch_off );
            textView_switch_use_bt_on.setVisibility( (bleEnabled) ? View.VISIBLE : View.INVISIBLE);
            textView_switch_use_bt_off.setVisibility( (bleEnabled) ? View.INVISIBLE : View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }




    /**
     * Steps to the next vehicle with wrap-around when more than one exists, saves the choice, and
     * updates and animates the label. It then moves the BLE connection: the previous car's
     * persistent connection is stopped and the broadcast receiver unregistered before a connection
     * is requested for the new car. Example: with 3 cars at index 2, the index becomes 3, which
     * exceeds 2, so it wraps to 0.
     */
    void selectNextVehicle() {
        DebugLog.logInfo(MainActivity.TAG, "HomeFragment selectNextVehicle()");
        try {
            if (MainActivity.cars.size() > 1) {
                // Read before the index changes, because refreshActiveCarName below replaces the
                // label at once.
                String previousText = getActiveVehicleLabel();

                int previousCarIndex = MainActivity.activeCarIndex;
                MainActivity.activeCarIndex++;
                if ((MainActivity.activeCarIndex > (MainActivity.cars.size() - 1))) MainActivity.activeCarIndex = 0;

                Common.saveSettings(MainActivity.instance);

                refreshActiveCarName();

                if (MainActivity.cars.size() > 0) {
                    String newText = getActiveVehicleLabel();
                    animateVehicleNameChange(textView_active_car_name, previousText, newText);
                }

                //high priority  disconnect
                BleController.sendBLEPersistConnStop(MainActivity.instance, MainActivity.getCarId(previousCarIndex));
                BleController.unregisterBroadcastReceiver();

                //connect to new vehicle only when Use Bluetooth and Joker or key fob are enabled
                if (BleController.isBLEUse()) {
                    if (BleController.isJokerFunction() || BleController.isPilotFunction())
                        BleController.updateBLEStateForVehicleID(MainActivity.instance, MainActivity.getActiveCarId(), true);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            DebugLog.logInfo(MainActivity.TAG, "HomeFragment selectNextVehicle() Exception: " + ex);
        }
    }


    /**
     * Mirror of selectNextVehicle, stepping backwards: index 0 wraps to size - 1, so 3 cars at 0
     * go to 2. Here the disconnect and reconnect steps run only on API 21 and above, while the
     * index, settings and label change on any version.
     */
    void selectPreviousVehicle() {
        DebugLog.logInfo(MainActivity.TAG, "HomeFragment selectPreviousVehicle()");
        try {
            // Taken before the size check; with one car or none, nothing else happens.
            String previousText = getActiveVehicleLabel();

            if (MainActivity.cars.size() > 1) {
                int previousCarIndex = MainActivity.activeCarIndex;
                MainActivity.activeCarIndex--;

                if (MainActivity.activeCarIndex < 0) MainActivity.activeCarIndex = MainActivity.cars.size() - 1;
                Common.saveSettings(MainActivity.instance);

                refreshActiveCarName();

                if (MainActivity.cars.size() > 0) {
                    String newText = getActiveVehicleLabel();
                    animateVehicleNameChange(textView_active_car_name, previousText, newText);
                }

                //connect to new vehicle only when Use Bluetooth and Joker or key fob are enabled
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    //high priority disconnect
                    BleController.sendBLEPersistConnStop(MainActivity.instance, MainActivity.getCarId(previousCarIndex));
                    BleController.unregisterBroadcastReceiver();

                    if (BleController.isBLEUse()) {
                        if (BleController.isJokerFunction() || BleController.isPilotFunction())
                            BleController.updateBLEStateForVehicleID(MainActivity.instance, MainActivity.getActiveCarId(), true);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            DebugLog.logInfo(MainActivity.TAG, "HomeFragment selectPreviousVehicle() Exception: " + ex);
        }
    }




    @Override
    public void onIndexSelected(int index) {

        // Maps the indices the touch handlers pass to progressBarButtons.beginCommand: 100 to
        // lock, 101 to unlock, 102 to joker, and ignores any other. touchPressed is cleared first,
        // which suppresses the long-press hint on the following release.
        DebugLog.logInfo(MainActivity.TAG, "HomeFragment doCommand:" + index);

        touchPressed = false;
        switch (index) {
            case 100:
                doCommandBleLock(MainActivity.instance);
                break;
            case 101:
                doCommandBleUnlock(MainActivity.instance);
                break;
            case 102:
                doCommandBleJoker(MainActivity.instance);
                break;
            default:
                break;
        }

    }


    //## lock
    static void doCommandBleLock(Context context) {
        // Lock sequence. A failed condition check only vibrates an error. Otherwise
        // lockScreenJustForMoment, the alarm stop and vibration run, then a worker thread records
        // history event 16 and switches the display to state 2 with the lock icon. On API 21 and
        // above the command goes out through sendBLEOutput2. The send runs on the calling thread,
        // so it can happen before the history entry is written.
        DebugLog.logInfo(MainActivity.TAG, "HomeFragment doCommandBLE_Lock()");
        try {
            Navigator.navigationCounter = 0;

            if (!checkBleCommandConditions()) {
                Common.vibrateCommandError(MainActivity.instance);
                return;
            }

            BleController.lockScreenJustForMoment(true);

            Common.stopSoundAlarm();

            Common.vibrateCommand(context);


            //add history entry in a background thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int eventId = 16;
                    HistoryManager.instance.addEntry(context, eventId, -1, MainActivity.getActiveCarName());

                    if (MainActivity.instance != null) {
                        // displayState is set on the worker thread before the UI post, so
                        // refreshDisplay inside the post takes the state-2 branch; timer ticks
                        // then leave state 2 on screen.
                        displayState = 2;
                        MainActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showBleCommandIcon(R.drawable.display_icon_lock);
                                instance.refreshDisplay();
                            }
                        });
                    }
                }
            }).start();


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BleController.sendBLEOutput2(context, MainActivity.getActiveCarId());
            }

            // The toast appears on any API level once the send step has run.
            Toast.makeText(context, context.getResources().getString(R.string.STR_SENDED_BY_BLE) + " " + context.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_LOCK), Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            ex.printStackTrace();
            DebugLog.logInfo(MainActivity.TAG, "HomeFragment doCommandBLE_Lock() Exception:" + ex.toString());
        }
    }


    //## unlock
    static void doCommandBleUnlock(Context context) {
        // Same sequence as doCommandBleLock, with history event 17, the unlock icon and
        // sendBLEOutput1.
        DebugLog.logInfo(MainActivity.TAG, "HomeFragment doCommandBLE_Unlock()");
        try {
            Navigator.navigationCounter = 0;

            if (!checkBleCommandConditions()) {
                Common.vibrateCommandError(MainActivity.instance);
                return;
            }

            BleController.lockScreenJustForMoment(true);

            Common.stopSoundAlarm();
            Common.vibrateCommand(context);

            //add history entry in a background thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int eventId = 17;
                    HistoryManager.instance.addEntry(context, eventId, -1, MainActivity.getActiveCarName());

                    if (MainActivity.instance != null) {
                        displayState = 2;
                        MainActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showBleCommandIcon(R.drawable.display_icon_unlock);
                                instance.refreshDisplay();
                            }
                        });
                    }
                }
            }).start();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BleController.sendBLEOutput1(MainActivity.instance, MainActivity.getActiveCarId() );
            }
            Toast.makeText(context, context.getResources().getString(R.string.STR_SENDED_BY_BLE) + " " + context.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_UNLOCK), Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            ex.printStackTrace();
            DebugLog.logInfo(MainActivity.TAG, "HomeFragment doCommandBLE_Unlock() Exception:" + ex.toString());
        }
    }

    //## joker
    static void doCommandBleJoker(Context context) {
        // Same sequence as doCommandBleLock, with history event 18, the joker icon and
        // sendBLEJoker.
        DebugLog.logInfo(MainActivity.TAG, "HomeFragment doCommandBLE_Joker()");
        try {
            Navigator.navigationCounter = 0;
            if (!checkBleCommandConditions()) {
                Common.vibrateCommandError(MainActivity.instance);
                return;
            }
            BleController.lockScreenJustForMoment(true);

            Common.stopSoundAlarm();
            Common.vibrateCommand(context);


            //add history entry in a background thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int eventId = 18;
                    HistoryManager.instance.addEntry(context, eventId, -1, MainActivity.getActiveCarName());

                    if (MainActivity.instance != null) {
                        displayState = 2;
                        MainActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showBleCommandIcon(R.drawable.display_icon_joker);
                                instance.refreshDisplay();
                            }
                        });
                    }
                }
            }).start();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                BleController.sendBLEJoker(MainActivity.instance, MainActivity.getActiveCarId());

            Toast.makeText(context, context.getResources().getString(R.string.STR_SENDED_BY_BLE) + " " + context.getResources().getString(R.string.STR_HISTORY_COMMAND_NAME_JOKER), Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            ex.printStackTrace();
            DebugLog.logInfo(MainActivity.TAG, "HomeFragment doCommandBLE_Joker() Exception:" + ex.toString());
        }
    }



    //## show BLE command icon on HomeDisplay
    static void showBleCommandIcon(int resId) {
        // Sets and shows the command icon on the current instance; if instance or its view is
        // null, the exception is caught and logged. State 1 of refreshDisplay hides the icon again
        // once the prompt refreshes run out.
        try {
            instance.imageView_display_ble_command_icon.setImageResource(resId);
            instance.imageView_display_ble_command_icon.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
            DebugLog.logWarning(MainActivity.TAG, "HomeFragment showBLECommandIcon() Exception: " + ex);
        }
    }


    //return true if the active vehicle is connected and the connection is ready
    static boolean isActiveVehicleReady(Context context) {
        // Refreshes the in-range status when a BluetoothManager exists. It then reports ready only
        // if the active car id has a BLE connection and, when MainActivity exists,
        // BleController.connected is also true; with no activity, only the per-vehicle check
        // counts.
        if (BleController.bluetoothManager != null) {
            BleController.updateDeviceInRangeStatus(true);
        }
        boolean connected = BleController.isBLEConnectedForVehicleID(MainActivity.getActiveCarId());
        if (MainActivity.instance != null) {
            connected = connected && BleController.connected;
        }
        return connected;
    }


    //return true if all requirements are meet
    public static boolean checkBleCommandConditions() {
        // Runs the checks in order and returns false at the first failure: adapter off for a
        // paired vehicle (API 21 and above, with no toast from here), no vehicles, active vehicle
        // not paired, not connected. Each of the last three shows one toast, with the vehicle name
        // substituted where the string has a placeholder. Below API 21 the paired index is -1, so
        // with cars present the check fails at the pairing step.
        boolean result = true;
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
		    // The adapter check applies only when a pairing exists; an unpaired vehicle reaches
		    // the pairing toast below instead.
		    if(BleController.getPairedIndexForVehicleID(MainActivity.instance, MainActivity.getActiveCarId()) >= 0) {   							//check bluetooth adapter is on when ble pairing exists
                if (!BleController.checkBTAdapterOn(MainActivity.instance)) {
                    DebugLog.logInfo(MainActivity.TAG, "HomeFragment checkBLECommandConditionsWithToast() BT off, return");
                    return false;
                }
            }
        }

        //check at least one vehicle is present
        if (MainActivity.cars.size() < 1) {
            CarsFragment.showToast(MainActivity.instance.getResources().getString(R.string.STR_START_APP_ENTER_CARS_POPUP_INFO));
            DebugLog.logInfo(MainActivity.TAG, "HomeFragment checkBLECommandConditionsWithToast() no vehicles, return");
            return false;
        }

        //check the active vehicle is paired
        try {
            int pairedIndex = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    ? BleController.getPairedIndexForVehicleID(MainActivity.instance, MainActivity.getActiveCarId()) : -1;
            boolean paired = (pairedIndex >= 0);
            if (!paired) {
                CarsFragment.showToast(MainActivity.instance.getResources().getString(R.string.STR_BLE_VEHICLE_EDIT_NOT_PAIRED_MESSAGE).replace("#vehicleName#", MainActivity.getActiveCarName()));
                DebugLog.logInfo(MainActivity.TAG, "HomeFragment checkBLECommandConditionsWithToast() not paired, return");
                return false;
            }
        } catch (Resources.NotFoundException e) {
            // A Resources.NotFoundException from the message lookup is only printed, and the check
            // continues to the connection test.
            e.printStackTrace();
        }

        //connected
        if (!BleController.isBLEConnectedForVehicleID(MainActivity.getActiveCarId())) {
            try {
                String message = MainActivity.instance.getResources().getString(R.string.STR_CAR_EDIT_BLE_INFO_NOT_IN_RANGE).replace("#vehicleName#", MainActivity.getActiveCarName());
                CarsFragment.showToast(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
            DebugLog.logInfo(MainActivity.TAG, "HomeFragment checkBLECommandConditionsWithToast() not connected, return");
            return false;
        }
        return result;
    }


    /**
     * Feeds every display touch to the swipe detector and returns false, so this listener never
     * consumes the event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        //pass touches to the swipe gesture listener
        swipeGestureListener.onTouch(v, event);

        return false;
    }

    /**
     * Binds views by searching the activity's hierarchy, which finds them only once the fragment's
     * layout is attached, then adds the switch listener and runs the first refreshes.
     * refreshButtons runs before initViews, so button states are set before the touch listeners
     * exist; the icon refreshes follow initViews.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        progressBarButtons = (ProgressBarButtons) getActivity().findViewById(R.id.progressBarButtons_home);

        linearLayout_lock_unlock = (LinearLayout) getActivity().findViewById(R.id.linearLayout_lock_unlock);
        linearLayout_lines_vertical = (LinearLayout) getActivity().findViewById(R.id.linearLayout_lines_vertical);
        linearLayout_lines_horizontal = (LinearLayout) getActivity().findViewById(R.id.linearLayout_lines_horizontal);

        imageView_home_lock_background = (ImageView) getActivity().findViewById(R.id.imageView_home_lock_background);
        imageView_home_unlock_background = (ImageView) getActivity().findViewById(R.id.imageView_home_unlock_background);
        imageView_home_joker_man_auth_background = (ImageView) getActivity().findViewById(R.id.imageView_home_joker_man_auth_background);

        LinearLayout linearLayout_lua = (LinearLayout) getActivity().findViewById(R.id.linearLayout_buttons_lua);

        relativeLayout_home_display = (RelativeLayout) getActivity().findViewById(R.id.relativeLayout_home_display);
        relativeLayout_background_blue = (RelativeLayout) getActivity().findViewById(R.id.relativeLayout_background_blue);
        textView_display_text_1 = (TextView) getActivity().findViewById(R.id.textView_display_text_1);
        textView_display_text_2 = (TextView) getActivity().findViewById(R.id.textView_display_text_2);
        textView_home_please_wait = (TextView) getActivity().findViewById(R.id.textView_home_please_wait);
        textView_home_parkometer = (TextView) getActivity().findViewById(R.id.textView_home_parkometer);
        imageView_home_parkmeter_icon = (ImageView) getActivity().findViewById(R.id.imageView_home_parkmeter_icon);

        FrameLayout display_separator = (FrameLayout) getActivity().findViewById(R.id.display_separator);

        textView_active_car_name = (TextView) getActivity().findViewById(R.id.textView_active_car_name);
        imageView_icon_bt = (ImageView) getActivity().findViewById(R.id.imageView_icon_bt);
        textView_joker = (TextView) getActivity().findViewById(R.id.textView_joker);
        imageView_display_ble_command_icon = (ImageView) getActivity().findViewById(R.id.imageView_display_ble_command_icon);

        imageView_home_lock = (ImageView) getActivity().findViewById(R.id.imageView_home_lock);
        imageView_home_unlock = (ImageView) getActivity().findViewById(R.id.imageView_home_unlock);
        imageView_home_joker_man_auth = (ImageView) getActivity().findViewById(R.id.imageView_home_joker_man_auth);

        LinearLayout linearLayout_joker_buttons = (LinearLayout) getActivity().findViewById(R.id.linearLayout_joker_buttons);

        relativeLayout_joker_button = (RelativeLayout) getActivity().findViewById(R.id.relativeLayout_joker_button);

        relativeLayout_switch_use_bt = (RelativeLayout) getActivity().findViewById(R.id.relativeLayout_switch_use_bt);
        imageView_switch_use_bt = (ImageView) getActivity().findViewById(R.id.imageView_switch_use_bt);
        textView_switch_use_bt_on = (TextView) getActivity().findViewById(R.id.textView_switch_use_bt_on);
        textView_switch_use_bt_off = (TextView) getActivity().findViewById(R.id.textView_switch_use_bt_off);


        // A tap anywhere on the switch container toggles BLE use through onClickBleUse, which
        // applies its own 1 s debounce.
        relativeLayout_switch_use_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickBleUse();
            }
        });


        onTimerTick(false);
        refreshButtons();
        initViews();

        refreshIconBt();
        refreshIconJoker();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs on the Timer thread, so all view work is posted to the UI thread. refreshDisplay() is
     * called only in state 1, which keeps states 2 and 3 on screen until displayState changes
     * elsewhere.
     */
    class HomeTimerTask extends TimerTask {
        @Override
        public void run() {
            // update UI elements in main thread
            if (MainActivity.instance != null) {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (displayState == 1)
                            refreshDisplay();
                        refreshIconBt();
                        refreshIconJoker();
                        onTimerTick(true);
                        refreshButtons();
                        // While the license dialog has not been shown and Common.firstRunFlag is
                        // false, every 500 ms tick calls showLicenseAgreement(true) until
                        // licenseDialogShown is set.
                        if (!MainActivity.licenseDialogShown && !Common.firstRunFlag) {
                            DebugLog.logInfo(MainActivity.TAG, "HomeFragment showLicenseAgreement()");
                            MainActivity.instance.showLicenseAgreement(true);
                        }                    }
                });
            }
        }
    }
}
