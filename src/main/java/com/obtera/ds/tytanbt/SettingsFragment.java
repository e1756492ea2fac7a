/*
 * Runs the settings screen, which binds a set of checkboxes and buttons to static fields in Common
 * and saves them with Common.saveSettings right after each change. onActivityCreated looks up the
 * views, seeds each checkbox from Common and attaches the listeners. The use-code checkbox can
 * open one of two dialogs, depending on whether the stored code still equals the default. Its
 * checked state also decides whether the biometric checkbox is enabled. The dialog last shown is
 * kept in a field so that onPause can dismiss it before the fragment leaves the screen.
 */
package com.obtera.ds.tytanbt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import app.screens.DebugLog;

public class SettingsFragment extends Fragment implements View.OnClickListener {

    /**
     * These view fields are filled in onActivityCreated and are null before that, so every handler
     * below relies on that method having run first.
     */
    Button languageButton;
    Button changeCodeButton;
    CheckBox useCodeCheckBox;
    CheckBox vibrationsCheckBox;
    CheckBox notchFixCheckBox;
    CheckBox biometricCheckBox;
    FrameLayout separatorLayout;

    android.app.AlertDialog infoAlertDialog = null;
    /**
     * Each of the three dialog methods overwrites this field, so it only ever refers to the most
     * recent dialog; onPause dismisses that one and clears the field.
     */
    android.app.AlertDialog codeAlertDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        try {
            // The view is inflated without attaching it to the container; if inflation throws, the
            // stack trace is printed and null is returned.
            view = inflater.inflate(R.layout.fragment_settings, container, false);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    void handleChangeCodeClick()
    {
        showAppCodeChangeAlert();
    }

    /**
     * Clicking the box first shows a dialog when it becomes checked; unchecking turns protection
     * off at once with no dialog.
     */
    void onUseCodeToggled()
    {
        DebugLog.logInfo(MainActivity.TAG, "SettingsFragment onClick_AppCodeProtectedEnable() cbUseAppSecure.isChecked(): " + useCodeCheckBox.isChecked());
        if (useCodeCheckBox.isChecked()) {
            // The comparison ignores case, so a stored code that differs from the default only in
            // letter case still counts as undefined and leads to the define-code dialog.
            if (Common.appCode.equalsIgnoreCase(Common.defaultAppCode)) {
                showDefineAppCodeAlert();
            } else {
                showEnableAppCodeAlert();
            }
        }
        // show() does not block, so the new checked state is saved before the user answers either
        // dialog; the define dialog's cancel button later undoes it.
        Common.appCodeProtected = useCodeCheckBox.isChecked();
        refreshBiometricState();
        Common.saveSettings(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (infoAlertDialog != null) {
                infoAlertDialog.dismiss();
                infoAlertDialog = null;
            }
            if (codeAlertDialog != null) {
                codeAlertDialog.dismiss();
                codeAlertDialog = null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    void refreshBiometricState() {
        try {
            // Only the enabled flag and the text colour change here; the biometric box keeps its
            // checked value while disabled, and a disabled box is drawn with the opaque grey
            // 0xFF808080.
            biometricCheckBox.setEnabled(useCodeCheckBox.isChecked());
            biometricCheckBox.setTextColor(useCodeCheckBox.isChecked() ? Color.WHITE : 0xFF808080);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    void showAppCodeChangeAlert() {
        DebugLog.logInfo(MainActivity.TAG, "SettingsFragment showAppCodeChangeAlert()");
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setMessage(R.string.STR_SETTINGS_CHANGE_APP_CODE_INFO);
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DebugLog.logInfo(MainActivity.TAG, "SettingsFragment showAppCodeDefineAlert() onClickOK");
                // Confirming opens the code entry screen with argument 8; this dialog keeps the
                // default cancelable behaviour, so dismissing it by other means does nothing.
                Navigator.openEnterCodeFragment(MainActivity.instance, 8);
            }
        });
        codeAlertDialog = alertDialog.show();
    }

    void showDefineAppCodeAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        // The placeholder #appCodeDefault# in the message is replaced with the current default
        // code before the text is shown.
        alertDialog.setMessage(getResources().getString(R.string.STR_SETTINGS_DEFINE_APP_CODE_INFO).replace("#appCodeDefault#", Common.defaultAppCode));
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        // Because the dialog cannot be cancelled, the user must choose one of the two buttons,
        // which keeps the checkbox and the stored flag from being left in a half-applied state.
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Navigator.openEnterCodeFragment(MainActivity.instance, 8);
            }
        });
        alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Cancel clears the box and repeats the steps of onUseCodeToggled, so the
                    // saved flag and the biometric box match the unchecked state again.
                    useCodeCheckBox.setChecked(false);
                    Common.appCodeProtected = useCodeCheckBox.isChecked();
                    refreshBiometricState();
                    Common.saveSettings(getActivity());
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        codeAlertDialog = alertDialog.show();
    }

    void showEnableAppCodeAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setMessage(getResources().getString(R.string.STR_SETTINGS_ENABLE_APP_CODE_INFO));
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.setCancelable(false);
        // The handler is empty, so this button only closes the dialog; protection stays enabled as
        // onUseCodeToggled already saved it.
        alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        codeAlertDialog = alertDialog.show();
    }

    @Override
    public void onClick(View v) {
        // The tag is unboxed from an Integer, so a view with no tag would throw
        // NullPointerException here. The language button (tag 105) and the use-code button (tag 106)
        // use this listener.
        int index = (int) v.getTag();
        if (index == 105) {
            Navigator.openLanguageFragment(getActivity());
        } else if (index == 106) {
            Navigator.openCodeEntryFragment(getActivity());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up through the activity, which works because by this point the
        // fragment's inflated layout is part of the activity's view tree.
        languageButton      = getActivity().findViewById(R.id.button_language);
        useCodeCheckBox     = getActivity().findViewById(R.id.checkBox_use_code);
        changeCodeButton    = getActivity().findViewById(R.id.button_settings_change_code);
        vibrationsCheckBox  = getActivity().findViewById(R.id.checkBox_use_vibrations);
        notchFixCheckBox    = getActivity().findViewById(R.id.checkBox_settings_notch_fix);
        biometricCheckBox   = getActivity().findViewById(R.id.checkBox_settings_use_biometric);
        separatorLayout     = getActivity().findViewById(R.id.frameLayout_settings_separator_below_accelerometer);
        Button useCodeButton = getActivity().findViewById(R.id.button_settings_use_code);
        try {
            languageButton.setTag(105);
            languageButton.setOnClickListener(this);
            // The tags set here are how onClick(View) tells the two buttons apart; the use-code
            // checkbox gets tag 103 but is given its own listener below, so onClick never sees it.
            useCodeButton.setTag(106);
            useCodeButton.setOnClickListener(this);
            useCodeCheckBox.setTag(103);
            // The box is only ever set to checked here; when protection is off, the layout's
            // initial state is left as it is.
            if (Common.appCodeProtected) {
                useCodeCheckBox.setChecked(true);
            }
            useCodeCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onUseCodeToggled();
                }
            });
            biometricCheckBox.setChecked(Common.useBiometric);
            // At start-up only the enabled flag follows the use-code box; the grey text colour is
            // applied by refreshBiometricState, which runs only after the use-code box is clicked
            // or the define dialog is cancelled.
            biometricCheckBox.setEnabled(useCodeCheckBox.isChecked());
            biometricCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Common.useBiometric = biometricCheckBox.isChecked();
                    Common.saveSettings(getActivity());
                }
            });
            changeCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleChangeCodeClick();
                }
            });
            vibrationsCheckBox.setChecked(Common.useVibrations);
            vibrationsCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Common.useVibrations = vibrationsCheckBox.isChecked();
                    Common.saveSettings(getActivity());
                }
            });
            notchFixCheckBox.setChecked(Common.notchFix);
            notchFixCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Common.notchFix = notchFixCheckBox.isChecked();
                    Common.saveSettings(getActivity());
                    // Changing the notch option is applied to the activity right away, after the
                    // new value has been saved.
                    MainActivity.instance.refreshNotchFix();
                }
            });
            // The separator is always hidden on this screen.
            separatorLayout.setVisibility(View.GONE);
        }
        catch (Exception e) {
            e.printStackTrace();
        }


    }
}
