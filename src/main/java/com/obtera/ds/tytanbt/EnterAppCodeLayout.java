/*
 * Shows a black full-screen keypad lock that collects typed digits into a string, masks them as
 * asterisks and compares the string with Common.appCode when OK is pressed. The constructor
 * inflates the layout and wires the key listeners in initViews. It then starts a biometric prompt,
 * but only when Common.useBiometric is set and every BiometricHelper check passes. A correct code
 * and a successful biometric callback both fade the view out over 500 ms, cancel any pending
 * prompt and ask MainActivity to remove the lock. From the third wrong code onward, a dialog that
 * cannot be cancelled closes the lock and finishes both activities.
 */
package com.obtera.ds.tytanbt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.screens.DebugLog;
import com.obtera.ds.jokercontrol.JokerControlActivity;
import biometric.BiometricCallback;
import biometric.BiometricHelper;
import biometric.BiometricPrompt;

/**
 * Full-screen black lock layout that asks for the app code. It unlocks either when the typed code
 * matches Common.appCode or when biometric authentication succeeds, and both paths end in
 * hide.
 */
public class EnterAppCodeLayout extends FrameLayout implements BiometricCallback {

    /**
     * Constructor context, used only to build the reset dialog; strings and system services come
     * from MainActivity.instance instead.
     */
    Context context;

    TextView activeCarLabel;
    TextView titleLabel;
    TextView pinDisplay;
    TextView leftButton;

    ImageView key0;
    ImageView key1;
    ImageView key2;
    ImageView key3;
    ImageView key4;
    ImageView key5;
    ImageView key6;
    ImageView key7;
    ImageView key8;
    ImageView key9;
    ImageView deleteKey;
    ImageView okKey;

    /**
     * Digits typed so far, between 0 and 9 characters. It is cleared after a wrong code and is
     * only ever shown as asterisks.
     */
    String enteredCode = "";
    /**
     * Counts wrong submissions for the lifetime of this view and only ever grows, so once it
     * reaches 3 every further wrong code shows the dialog again.
     */
    int failedAttempts = 0;

    /**
     * Non-null only while a prompt built by initBiometric is pending; cancelBiometric sets it back
     * to null.
     */
    BiometricPrompt biometricPrompt;

    public EnterAppCodeLayout(Context context) {
        super(context);

        DebugLog.logInfo(MainActivity.TAG, "EnterAppCodeLayout EnterAppCodeLayout()");

        this.context = context;

        // Inflation, view setup and the biometric start share one try block. If inflation or
        // initViews throws, initBiometric is skipped and the exception is only logged.
        try {
            FrameLayout.inflate(context, R.layout.fragment_enter_code, this);
            this.initViews();
            this.initBiometric(context);
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logInfo(MainActivity.TAG, "EnterAppCodeLayout EnterAppCodeLayout() Exception:" + e.toString());
        }
    }

    /**
     * Static and based on MainActivity.instance rather than this view's context, so it works
     * without a layout instance. In silent mode it does nothing; vibrate, normal and any other
     * ringer mode play the pattern. Any exception is printed and swallowed.
     */
    public static void vibrate() {
        try {
            AudioManager audioManager = (AudioManager) MainActivity.instance.getSystemService(Context.AUDIO_SERVICE);
            switch( audioManager.getRingerMode() ) {
                case AudioManager.RINGER_MODE_SILENT:
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                case AudioManager.RINGER_MODE_NORMAL:
                default:
                    Vibrator v = (Vibrator) MainActivity.instance.getSystemService(Context.VIBRATOR_SERVICE);
                    // Cancelling the running vibration first makes rapid key taps restart the
                    // pattern instead of overlapping it.
                    if (v != null) v.cancel();
                    // For Vibrator.vibrate(long[], int) the values alternate off and on in
                    // milliseconds: wait 10, vibrate 45, wait 100. A repeat index of -1 plays it
                    // once.
                    long[] pattern = {10, 45, 100};
                    v.vibrate(pattern, -1);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing unless Common.useBiometric is set. Clearing the field afterwards makes a second
     * call a no-op.
     */
    void cancelBiometric() {

        DebugLog.logInfo(MainActivity.TAG, "EnterAppCodeLayout cancelBiometric()");

        try {
            if (Common.useBiometric) {
                if (biometricPrompt != null) {
                    biometricPrompt.cancelAuthentication();
                    biometricPrompt = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBiometricAuthenticationNotAvailable() {
        DebugLog.logInfo(MainActivity.TAG, "EnterAppCodeLayout biometricCallback onBiometricAuthenticationNotAvailable()");
    }

    /**
     * Called from both submitCode and onAuthenticationSuccessful. The end action runs only after
     * the alpha reaches 0, so MainActivity removes the view once it is already invisible.
     */
    void hide() {

        DebugLog.logInfo(MainActivity.TAG, "EnterAppCodeLayout hide()");

        this
                .animate()
                .setDuration(500)
                .alpha(0.0f)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // When the code path unlocked the view, this stops the biometric prompt
                        // that would otherwise still be waiting for a finger.
                        cancelBiometric();
                        MainActivity.instance.hideEnterAppCode();
                    }
                });
    }

    /**
     * Must run after inflation, because findViewById searches the children added by inflate. A
     * missing id makes a later call throw; the exception is caught here, and any listeners after
     * that point stay unset.
     */
    public void initViews() {

        DebugLog.logInfo(MainActivity.TAG, "EnterAppCodeLayout init()");

        try {

            setBackgroundColor(Color.BLACK);

            ImageView logoView = (ImageView) findViewById(R.id.imageView_enter_code_logo);

            activeCarLabel = (TextView) findViewById(R.id.textView_enter_code_active_car);
            titleLabel = (TextView) findViewById(R.id.textView_enter_code_title);
            pinDisplay = (TextView) findViewById(R.id.textView_enter_code_dspin);
            leftButton = (TextView) findViewById(R.id.textView_enter_code_left_button);
            key0 = (ImageView) findViewById(R.id.imageView_num0);
            key1 = (ImageView) findViewById(R.id.imageView_num1);
            key2 = (ImageView) findViewById(R.id.imageView_num2);
            key3 = (ImageView) findViewById(R.id.imageView_num3);
            key4 = (ImageView) findViewById(R.id.imageView_num4);
            key5 = (ImageView) findViewById(R.id.imageView_num5);
            key6 = (ImageView) findViewById(R.id.imageView_num6);
            key7 = (ImageView) findViewById(R.id.imageView_num7);
            key8 = (ImageView) findViewById(R.id.imageView_num8);
            key9 = (ImageView) findViewById(R.id.imageView_num9);
            deleteKey = (ImageView) findViewById(R.id.imageView_num_del);
            okKey = (ImageView) findViewById(R.id.imageView_num_ok);

            // The left button exists in the shared layout but has no role on this screen.
            leftButton.setVisibility(INVISIBLE);

            // Each of the ten digit keys appends its own digit through appendDigit; only the
            // passed string differs.
            key0.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    appendDigit("0");
                }
            });
            key1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    appendDigit("1");
                }
            });
            key2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    appendDigit("2");
                }
            });
            key3.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    appendDigit("3");
                }
            });
            key4.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    appendDigit("4");
                }
            });
            key5.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    appendDigit("5");
                }
            });
            key6.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    appendDigit("6");
                }
            });
            key7.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    appendDigit("7");
                }
            });
            key8.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    appendDigit("8");
                }
            });
            key9.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    appendDigit("9");
                }
            });
            deleteKey.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteDigit();
                }
            });
            // OK is the only way to check the code; nothing checks it automatically when a certain
            // length is reached.
            okKey.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    submitCode();
                }
            });

            activeCarLabel.setText(MainActivity.instance.getResources().getString(R.string.STR_ENTER_CODE_TITLE_APP_SECURE));
            titleLabel.setText(MainActivity.instance.getResources().getString(R.string.STR_ENTER_CODE_TO_START));

            // Clears the display at start, since enteredCode is still empty.
            updateDisplay();

        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logInfo(MainActivity.TAG, "EnterAppCodeLayout init() Exception:" + e.toString());
        }
    }

    /**
     * Returns at once when biometrics are turned off in Common. Passing this to authenticate makes
     * this view the callback, so the on* methods below receive the outcome.
     */
    void initBiometric(Context context) {

        DebugLog.logInfo(MainActivity.TAG, "EnterAppCodeLayout initBiometric() isUseBiometric: " + Common.useBiometric);

        if (!Common.useBiometric)
            return;

        if (isBiometricVisible()) {

            DebugLog.logInfo(MainActivity.TAG, "EnterAppCodeLayout initBiometric() isBiometricVisible: true");

            biometricPrompt = new BiometricPrompt
                    .BiometricPromptBuilder(context)
                    .setTitle(MainActivity.instance.getResources().getString(R.string.STR_BIOMETRIC_TITLE))
                    .setSubtitle(MainActivity.instance.getResources().getString(R.string.STR_BIOMETRIC_SUBTITLE))
                    .setDescription(MainActivity.instance.getResources().getString(R.string.STR_BIOMETRIC_DESCRIPTION))
                    .setNegativeButtonText(MainActivity.instance.getResources().getString(R.string.STR_BIOMETRIC_NEGATIVE_BUTTON))
                    .build();
            biometricPrompt.authenticate(this);

        } else {
            DebugLog.logInfo(MainActivity.TAG, "EnterAppCodeLayout initBiometric() isBiometricVisible: false");
        }
    }

    /**
     * Runs four checks in order: SDK version, permission, hardware, then an available fingerprint.
     * The first one that fails logs its reason and returns false, so at most one reason is logged.
     */
    boolean isBiometricVisible() {

        // Check Biometric Compatability

        if (!BiometricHelper.isSdkVersionSupported()) {
            DebugLog.logInfo(MainActivity.TAG, "EnterAppCodeLayout isBiometricVisible() NOT isSdkVersionSupported");
            return false;
        }

        if (!BiometricHelper.isPermissionGranted(MainActivity.instance)) {
            DebugLog.logInfo(MainActivity.TAG, "EnterAppCodeLayout isBiometricVisible() NOT isPermissionGranted");
            return false;
        }

        if (!BiometricHelper.isHardwareSupported(MainActivity.instance)) {
            DebugLog.logInfo(MainActivity.TAG, "EnterAppCodeLayout isBiometricVisible() NOT isHardwareSupported");
            return false;
        }

        if (!BiometricHelper.isFingerprintAvailable(MainActivity.instance)) {
            DebugLog.logInfo(MainActivity.TAG, "EnterAppCodeLayout isBiometricVisible() NOT isFingerprintAvailable");
            return false;
        }

        return true;
    }

    /**
     * Vibrates and resets Navigator.navigationCounter even when there is nothing to delete. On an
     * empty code, the text and the display stay unchanged.
     */
    void deleteDigit() {
        vibrate();
        Navigator.navigationCounter = 0;

        if (enteredCode.length() > 0) {
            enteredCode = enteredCode.substring(0, enteredCode.length() - 1);
            updateDisplay();
        }
    }

    /**
     * Caps the code at 9 characters. For example, with "123456789" entered, pressing 0 still
     * vibrates, but the code stays at nine digits.
     */
    void appendDigit(String digit) {
        vibrate();
        Navigator.navigationCounter = 0;

        if (enteredCode.length() < 9) {
            enteredCode += digit;
            updateDisplay();
        }
    }

    /**
     * Shares the vibrate and counter-reset steps with the digit keys.
     */
    void submitCode() {

        DebugLog.logInfo(MainActivity.TAG, "EnterAppCodeLayout pressOk()");

        vibrate();
        Navigator.navigationCounter = 0;

        // An empty submission returns here without a toast and without counting as a failed
        // attempt.
        if (enteredCode.length() < 1)
            return;

        // The entered string must match Common.appCode exactly, with no trimming or length
        // padding.
        if (enteredCode.equals(Common.appCode)) {
            hide();
        } else {
            Toast.makeText(MainActivity.instance, R.string.STR_INCORRECT_CODE, Toast.LENGTH_SHORT).show();
            enteredCode = "";
            updateDisplay();

            // Example: the first and second wrong codes only show the toast. The third sets the
            // counter to 3 and opens the dialog, and a fourth opens another dialog.
            failedAttempts++;

            if (failedAttempts >= 3) {
                showResetDialog();
            }
        }
    }

    @Override
    public void onBiometricAuthenticationPermissionNotGranted() {
        DebugLog.logInfo(MainActivity.TAG, "EnterAppCodeLayout biometricCallback onBiometricAuthenticationPermissionNotGranted()");
    }

    /**
     * Because setCancelable is false, the back button and outside taps cannot dismiss the dialog;
     * only OK closes it.
     */
    void showResetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.STR_ENTER_CODE_ERROR_INFO_RESET_CODE);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Each step has its own try block, so a failure in one step, such as a null
                // JokerControlActivity.instance, does not skip the steps after it.
                try {
                    MainActivity.instance.hideEnterAppCode();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    MainActivity.instance.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    JokerControlActivity.instance.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).show();
    }

    /**
     * Builds one asterisk per typed character, so "482" shows "***" and an empty code shows
     * nothing. It needs pinDisplay, so it must not run before initViews.
     */
    void updateDisplay() {
        String displayValue = "";
        if (enteredCode.length() > 0) {
            for (int i = 0; i < enteredCode.length(); i++)
                displayValue += "*";
        }
        pinDisplay.setText(displayValue);
    }

    @Override
    public void onBiometricAuthenticationNotSupported() {
        DebugLog.logInfo(MainActivity.TAG, "EnterAppCodeLayout biometricCallback onBiometricAuthenticationNotSupported()");
    }

    /**
     * Only adds a log entry for each layout pass; the layout itself comes unchanged from
     * FrameLayout.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        DebugLog.logInfo(MainActivity.TAG, "EnterAppCodeLayout onLayout()");
    }

    /**
     * A rejected finger only logs; the prompt and the keypad both stay usable.
     */
    @Override
    public void onAuthenticationFailed() {
        DebugLog.logInfo(MainActivity.TAG, "EnterAppCodeLayout biometricCallback onAuthenticationFailed()");
    }

    @Override
    public void onSdkVersionNotSupported() {
        DebugLog.logInfo(MainActivity.TAG, "EnterAppCodeLayout biometricCallback onSdkVersionNotSupported()");
    }

    /**
     * Errors, help messages and cancellation only log, which leaves the keypad as the way to
     * unlock.
     */
    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        DebugLog.logInfo(MainActivity.TAG, "EnterAppCodeLayout biometricCallback onAuthenticationError(): " + errString);
    }

    @Override
    public void onBiometricAuthenticationInternalError(String errorMessage) {
        DebugLog.logInfo(MainActivity.TAG, "EnterAppCodeLayout biometricCallback onBiometricAuthenticationInternalError(): " + errorMessage);
    }

    @Override
    public void onAuthenticationCancelled() {
        DebugLog.logInfo(MainActivity.TAG, "EnterAppCodeLayout biometricCallback onAuthenticationCancelled()");
    }

    /**
     * Unlocks through the same fade-out as a correct code, and hide then cancels the prompt that
     * has already finished.
     */
    @Override
    public void onAuthenticationSuccessful() {
        DebugLog.logInfo(MainActivity.TAG, "EnterAppCodeLayout biometricCallback onAuthenticationSuccessful()");
        hide();
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        DebugLog.logInfo(MainActivity.TAG, "EnterAppCodeLayout biometricCallback onAuthenticationHelp(): " + helpString);
    }
}
