/*
 * Shows a numeric keypad that either checks a typed code against the stored app code or, in
 * define-code mode, collects the old code and a new code twice and saves the new one. Digit,
 * delete and OK clicks edit enteredCode, and pinView mirrors it as asterisks. The static mode
 * picks where a correct code, or the reset dialog, leads, and defineCodeMode switches between
 * checking and defining. onActivityCreated looks up the views, wires them in setupViews, and then
 * may start a biometric prompt whose success runs the same check as the OK key. Wrong entries
 * raise failCount, and the third one closes the screen or shows the reset dialog.
 */
package com.obtera.ds.tytanbt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import biometric.BiometricCallback;
import biometric.BiometricHelper;
import biometric.BiometricPrompt;
import app.screens.DebugLog;

import java.util.Vector;

/**
 * The fragment is its own BiometricCallback, so the prompt started in initBiometric reports its
 * results to the handlers at the end of this class.
 */
public class EnterCodeFragment extends Fragment implements BiometricCallback {

	/**
	 * Static, so a value set through setMode applies to every instance and outlives this fragment;
	 * the default -1 matches no case in verifyEntry or handleExitAction, so OK and the reset
	 * dialog then do nothing.
	 */
	public static int mode = -1;
	/**
	 * Static switch between checking and defining a code; when true, isBiometricAvailable returns
	 * false so no prompt is shown.
	 */
	public static boolean defineCodeMode = false;

	/**
	 * Static so the static cancelBiometric can reach it without an instance.
	 */
	static BiometricPrompt biometricPrompt = null;

	/**
	 * Does nothing unless biometric use is enabled; any exception from cancelling is only printed.
	 */
	static void cancelBiometric() {
		if (Common.useBiometric) {
			try {
				if (biometricPrompt != null) {
					biometricPrompt.cancelAuthentication();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void vibrateKeyFeedback() {
		try {
			AudioManager audioManager = (AudioManager) MainActivity.instance.getSystemService(Context.AUDIO_SERVICE);
			// This local is the ringer mode and hides the static mode field inside this method;
			// feedback vibrates only when the ringer is not silent.
			int mode = audioManager.getRingerMode();
			if (mode != AudioManager.RINGER_MODE_SILENT) {

				Vibrator v = (Vibrator) MainActivity.instance.getSystemService(Context.VIBRATOR_SERVICE);
				if (v != null) {
					// Stops any vibration still running so rapid key presses restart the pattern
					// instead of overlapping it.
					v.cancel();
				}
				try {
					//wait 10 ms, vibrate 45 ms, then pause 100 ms
					long[] pattern = {10, 45, 100};
					// Repeat index -1 plays the pattern once.
					v.vibrate(pattern, -1);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		try {
			// The locale is set before inflating so the layout's strings resolve in the app's
			// chosen language.
			Common.setLocale(MainActivity.instance, Common.appLocale);
		} catch (Exception e) {
			e.printStackTrace();
		}

		View rootView = null;
		// If inflation throws, null is returned.
		try {rootView = inflater.inflate(R.layout.fragment_enter_code, container, false);} catch (Exception e) {e.printStackTrace();}
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DebugLog.logInfo(MainActivity.TAG, "EnterCodeFragment onDestroy()");
		// Stops the prompt so it does not call back into a destroyed fragment, and lets it go.
		cancelBiometric();
		biometricPrompt = null;
	}

	/**
	 * Runs from the reset-code dialog. Modes 3 to 5 and 8 close the activity. Unlisted modes do
	 * nothing.
	 */
	void handleExitAction() {
		switch (mode) {
			// Mode 2 goes to the home view, 6 and 9 open the more screen, 7 opens the cars screen.
			case 2:
				MainActivity.instance.initHomeView();
				break;
			case 3:
			case 4:
			case 5:
			case 8:
				getActivity().finish();
				break;
			case 6:
			case 9:
				Navigator.openMoreFragment(MainActivity.instance);
				break;
			case 7:
				Navigator.openCarsFragment(MainActivity.instance);
				break;
			default:
				break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		DebugLog.logInfo(MainActivity.TAG, "EnterCodeFragment onPause()");

		if (dialog != null) {
			dialog.cancel();
		}
	}

	void autoAcceptDefaultCode() {
		try {
			if (Common.appCode.equalsIgnoreCase(Common.defaultAppCode)) {
				// In define-code mode this is index 0 (the old code). pressOk() then treats the
				// next entry as the first new code.
				enteredCodes.add(Common.defaultAppCode);
				updateTitle();
				enteredCode = "";
				updatePinView();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only mode 3 has a start prompt; any other mode gets an empty string.
	 */
	String getStartPrompt() {
		switch (mode) {
			case 3:
				return MainActivity.instance.getResources().getString(R.string.STR_ENTER_CODE_TO_START);
			default:
				return "";
		}
	}

	void setupViews() {
		try {
			logoView.setVisibility(View.GONE);

			updatePinView();

			leftButtonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pressCancel();
				}
			});

			// INVISIBLE hides the cancel button in modes 3 and 5 but keeps its space in the
			// layout.
			if ((mode == 3) || (mode == 5)) {
				leftButtonView.setVisibility(View.INVISIBLE);
			}

			try {
				if (defineCodeMode) {
					// Clearing first means a fresh define flow starts at the old-code step;
					// autoAcceptDefaultCode at the end of this method may then skip that step.
					enteredCodes.clear();
					String strCodeTitle = MainActivity.instance.getResources().getString(R.string.STR_ENTER_CODE_TITLE_DEFINE_CODE);
					activeCarView.setText(strCodeTitle);
					updateTitle();
				} else {
					activeCarView.setText(getStartPrompt());
					titleView.setText(MainActivity.instance.getResources().getString(R.string.STR_ENTER_CODE_TO_START));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			keyZeroView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pressDigit("0");
				}
			});

			keyOneView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pressDigit("1");
				}
			});

			keyTwoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pressDigit("2");
				}
			});

			keyThreeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pressDigit("3");
				}
			});

			keyFourView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pressDigit("4");
				}
			});

			keyFiveView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pressDigit("5");
				}
			});

			keySixView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pressDigit("6");
				}
			});

			keySevenView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pressDigit("7");
				}
			});

			keyEightView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pressDigit("8");
				}
			});

			keyNineView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pressDigit("9");
				}
			});

			deleteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pressDelete();
				}
			});

			okView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pressOk();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Runs after the list is cleared above, so the default old code lands at index 0.
		autoAcceptDefaultCode();
	}

	/**
	 * Builds and starts the prompt only when biometric use is enabled and isBiometricAvailable
	 * agrees; authenticate(this) sends results to the callbacks below.
	 */
	void initBiometric() {
		DebugLog.logInfo(MainActivity.TAG, "EnterCodeFragment initBiometric()");

		if (Common.useBiometric) {
			if (isBiometricAvailable()) {
				biometricPrompt = new BiometricPrompt.BiometricPromptBuilder(MainActivity.instance)
						.setTitle(MainActivity.instance.getResources().getString(R.string.STR_BIOMETRIC_TITLE))
						.setSubtitle(MainActivity.instance.getResources().getString(R.string.STR_BIOMETRIC_SUBTITLE))
						.setDescription(MainActivity.instance.getResources().getString(R.string.STR_BIOMETRIC_DESCRIPTION))
						.setNegativeButtonText(MainActivity.instance.getResources().getString(R.string.STR_BIOMETRIC_NEGATIVE_BUTTON))
						.build();

				biometricPrompt.authenticate(this);
			}
		}
	}

	boolean isBiometricAvailable() {
		// Checked first, so defining a code always requires the old code to be typed.
		if (defineCodeMode) {
			return false;
		}

		// All four helper checks must pass in turn; any failure returns false.
		if (BiometricHelper.isSdkVersionSupported()) {
			if (BiometricHelper.isHardwareSupported(MainActivity.instance)) {
				if (BiometricHelper.isFingerprintAvailable(MainActivity.instance)) {
					if (BiometricHelper.isPermissionGranted(MainActivity.instance)) {
						// biometric available
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		DebugLog.logInfo(MainActivity.TAG, "EnterCodeFragment onResume()");
	}

	void verifyEntry() {
		// Mode 3 checks and opens the home view, mode 8 checks and opens settings; in any other
		// mode OK has no effect outside define mode.
		switch (mode) {
			case 3:
				tryGoToMenuMain();
				break;
			case 8:
				tryGoToSettings();
				break;
		}
	}

	void pressCancel() {
		DebugLog.logInfo(MainActivity.TAG, "EnterCodeFragment pressCancel()");
		// Cancels the prompt before leaving so it does not report back after navigation.
		cancelBiometric();
		Navigator.onBackPressed(getActivity());
	}

	void pressDelete() {
		DebugLog.logInfo(MainActivity.TAG, "EnterCodeFragment pressDel()");
		EnterCodeFragment.vibrateKeyFeedback();
		Navigator.navigationCounter = 0;

		// On an empty entry only the vibration happens.
		if (enteredCode.length() > 0) {
			enteredCode = enteredCode.substring(0, enteredCode.length() - 1);
			updatePinView();
		}
	}

	void pressDigit(String num) {
		EnterCodeFragment.vibrateKeyFeedback();
		Navigator.navigationCounter = 0;

		// Entries are capped at nine characters; further digits are ignored.
		if (enteredCode.length() < 9) {
			enteredCode += num;
			updatePinView();
		}
	}

	void pressOk() {
		DebugLog.logInfo(MainActivity.TAG, "EnterCodeFragment pressOk()");
		vibrateKeyFeedback();
		Navigator.navigationCounter = 0;

		// An empty entry is ignored in both modes.
		if (enteredCode.length() < 1) {
			return;
		}
		// In define mode enteredCodes fills as old code, new code, repeated new code. Example:
		// stored 1234, typing 1234, 5678, 5678 gives three entries, the old code matches, indexes
		// 1 and 2 match, and 5678 is saved.
		if (defineCodeMode) {
			if (enteredCodes.size() == 0) {
				// A code shorter than four returns without clearing, so the user can keep typing.
				if (!isCodeLongEnough()) {
					return;
				}

			} else if (enteredCodes.size() == 1) {
				if (!isCodeLongEnough()) {
					return;
				}
			} else {
				// two codes were entered
				if (!isCodeLongEnough()) {
					return;
				}
				// Added before the checks so isNewCodeConfirmed can read index 2.
				enteredCodes.add(enteredCode);
				updateTitle();
				if (!validateOldCode()) {
					showOldCodeIncorrectError();

					enteredCodes.clear();
					enteredCode = "";
					updatePinView();
					updateTitle();

					// Incremented after the dialog is shown but before its button can be pressed,
					// so the button's check sees this count; a mismatch of new codes does not add
					// to it.
					failCount++;
					// Restores the default old code at index 0 when the stored code is still the
					// default.
					autoAcceptDefaultCode();
					return;
				}
				// the two new codes differ
				if (!isNewCodeConfirmed()) {
					showDifferentCodesError();

					enteredCodes.clear();
					enteredCode = "";
					updatePinView();
					updateTitle();

					autoAcceptDefaultCode();
					return;
				}
				saveNewCode();
				return;
			}
			// First and second entries are appended and the keypad is cleared for the next one.
			enteredCodes.add(enteredCode);
			updateTitle();
			enteredCode = "";
			updatePinView();
		} else {
			verifyEntry();
		}
	}

	AlertDialog dialog = null;
	String enteredCode = "";
	ImageView logoView;
	TextView activeCarView;
	TextView titleView;
	TextView pinView;
	ImageView keyZeroView;
	ImageView keyOneView;
	ImageView keyTwoView;
	ImageView keyThreeView;
	ImageView keyFourView;
	ImageView keyFiveView;
	ImageView keySixView;
	ImageView keySevenView;
	ImageView keyEightView;
	ImageView keyNineView;
	ImageView deleteView;
	ImageView okView;
	TextView leftButtonView;

	/**
	 * Used by the define flow: index 0 old code, 1 new code, 2 new code repeated.
	 */
	Vector<String> enteredCodes = new Vector<String>();
	/**
	 * Per instance and shared by both checking paths; no shown code resets it.
	 */
	int failCount = 0;

	/**
	 * Saves the new code in the settings and navigates back.
	 */
	void saveNewCode() {
		try {

			// Index 1 is stored; index 2 has already been compared with it.
			Common.appCode = enteredCodes.get(1);

			// Settings are saved before the toast and navigation.
			Common.saveSettings(MainActivity.instance);

			String strMessage = getResources().getString(R.string.STR_SETTINGS_DEFINE_APP_CODE_SUCCESS);
			strMessage += " " + Common.appCode;
			Toast.makeText(getActivity(), strMessage, Toast.LENGTH_SHORT).show();

			Navigator.onBackPressed(getActivity());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setMode(int mode) {
		// Writes the static field, so it affects the next instance too.
		EnterCodeFragment.mode = mode;
	}

	void showDifferentCodesError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.STR_ENTER_CODE_ERROR_INFO_DIFFERENT_CODES);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
					// The button only closes the dialog; the entry was already reset in pressOk.
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	void showResetCodeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.STR_ENTER_CODE_ERROR_INFO_RESET_CODE);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		// Not cancelable, so only OK closes it, and that runs handleExitAction.
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						handleExitAction();
					}
				}).show();
	}

	@Override
	public void onBiometricAuthenticationNotAvailable() {
		DebugLog.logInfo(MainActivity.TAG, "EnterCodeFragment biometricCallback onBiometricAuthenticationNotAvailable()");
	}

	void showOldCodeIncorrectError() {
		// show error
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.STR_ENTER_CODE_ERROR_OLD_CODE_INCORRECT);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// On the third wrong old code the user is sent back; before that the
						// dialog only closes.
						if (failCount >= 3) {
							Navigator.onBackPressed(getActivity());
						}
					}
				}).show();
	}

	void tryGoToMenuMain() {
		DebugLog.logInfo(MainActivity.TAG, "EnterCodeFragment tryGoToMenuMain");
		try {
			// Keypad entries are digits only, so this case-sensitive comparison matches the
			// case-insensitive ones used in define mode.
			if (enteredCode.equals(Common.appCode)) {
				MainActivity.instance.initHomeView();
			} else {
				Toast.makeText(getActivity(), R.string.STR_INCORRECT_CODE, Toast.LENGTH_SHORT).show();
				enteredCode = "";
				updatePinView();
				failCount++;
				// Example: failCount goes 0 to 1 to 2 to 3, and the third miss finishes the
				// activity.
				if (failCount >= 3) {
					getActivity().finish();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void tryGoToSettings() {
		DebugLog.logInfo(MainActivity.TAG, "EnterCodeFragment tryGoToSettings");
		try {
			if (enteredCode.equals(Common.appCode)) {
				// The home view is opened first and settings then on top of it.
				MainActivity.instance.initHomeView();
				Navigator.openSettingsFragment(MainActivity.instance);
			} else {
				Toast.makeText(getActivity(), R.string.STR_INCORRECT_CODE, Toast.LENGTH_SHORT).show();
				enteredCode = "";
				updatePinView();
				failCount++;
				// Once the count reaches three, every further miss shows the reset dialog again.
				if (failCount >= 3) {
					showResetCodeDialog();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void updateTitle() {
		try {
			// Outside define mode the title is left as setupViews set it.
			if (defineCodeMode) {
				String strTitle = "";
				if (enteredCodes.size() == 0) {
					strTitle = MainActivity.instance.getResources().getString(R.string.STR_ENTER_CODE_TITLE_DEFINE_CODE_OLD_CODE);
					titleView.setText(strTitle);
				} else if (enteredCodes.size() == 1) {
					strTitle = MainActivity.instance.getResources().getString(R.string.STR_ENTER_CODE_TITLE_DEFINE_CODE_FIRST_CODE);
					titleView.setText(strTitle);
				} else if (enteredCodes.size() == 2) {
					strTitle = MainActivity.instance.getResources().getString(R.string.STR_ENTER_CODE_TITLE_DEFINE_CODE_SECOND_CODE);
					titleView.setText(strTitle);
				} else {
					titleView.setText(strTitle);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void updatePinView() {
		String strInfo = "";
		// One asterisk per character; "123" shows as "***".
		if (enteredCode.length() > 0) {
			for (int i = 0; i < enteredCode.length(); i++) {
				strInfo += "*";
			}
		}
		pinView.setText(strInfo);
	}

	/**
	 * Returns true if the last code entered is at least 4 characters long.
	 */
	boolean isCodeLongEnough() {
		try {
			// Example: "123" fails and "1234" passes.
			if (enteredCode.length() >= 4) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns true if the new code entered twice is the same.
	 */
	boolean isNewCodeConfirmed() {
		try {
			// pressOk calls this only after the third entry is added, so index 2 exists there.
			if (enteredCodes.size() >= 2) {
				if (enteredCodes.get(1).equalsIgnoreCase(enteredCodes.get(2))) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns true if the first entered code (old code) is identical with the current active code.
	 */
	boolean validateOldCode() {
		DebugLog.logInfo(MainActivity.TAG, "EnterCodeFragment validateEnteredOldCode()");
		try {
			// An empty list returns false.
			if (enteredCodes.size() > 0) {
				String strOldCode = enteredCodes.get(0);
				if (strOldCode.equalsIgnoreCase(Common.appCode)) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}



	@Override
	public void onBiometricAuthenticationPermissionNotGranted() {
		DebugLog.logInfo(MainActivity.TAG, "EnterCodeFragment biometricCallback onBiometricAuthenticationPermissionNotGranted()");
	}

	@Override
	public void onBiometricAuthenticationNotSupported() {
		DebugLog.logInfo(MainActivity.TAG, "EnterCodeFragment biometricCallback onBiometricAuthenticationNotSupported()");
	}

	@Override
	public void onAuthenticationFailed() {
		DebugLog.logInfo(MainActivity.TAG, "EnterCodeFragment biometricCallback onAuthenticationFailed()");
	}

	@Override
	public void onSdkVersionNotSupported() {
		DebugLog.logInfo(MainActivity.TAG, "EnterCodeFragment biometricCallback onSdkVersionNotSupported()");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		DebugLog.logInfo(MainActivity.TAG, "EnterCodeFragment onActivityCreated()");

		// Views are found through the activity rather than rootView; this lookup must run before
		// setupViews, which sets text and listeners on them.
		logoView = (ImageView) getActivity().findViewById(R.id.imageView_enter_code_logo);
		activeCarView = (TextView) getActivity().findViewById(R.id.textView_enter_code_active_car);
		titleView = (TextView) getActivity().findViewById(R.id.textView_enter_code_title);

		pinView = (TextView) getActivity().findViewById(R.id.textView_enter_code_dspin);

		leftButtonView = (TextView) getActivity().findViewById(R.id.textView_enter_code_left_button);

		keyZeroView = (ImageView) getActivity().findViewById(R.id.imageView_num0);
		keyOneView = (ImageView) getActivity().findViewById(R.id.imageView_num1);
		keyTwoView = (ImageView) getActivity().findViewById(R.id.imageView_num2);
		keyThreeView = (ImageView) getActivity().findViewById(R.id.imageView_num3);
		keyFourView = (ImageView) getActivity().findViewById(R.id.imageView_num4);
		keyFiveView = (ImageView) getActivity().findViewById(R.id.imageView_num5);
		keySixView = (ImageView) getActivity().findViewById(R.id.imageView_num6);
		keySevenView = (ImageView) getActivity().findViewById(R.id.imageView_num7);
		keyEightView = (ImageView) getActivity().findViewById(R.id.imageView_num8);
		keyNineView = (ImageView) getActivity().findViewById(R.id.imageView_num9);
		deleteView = (ImageView) getActivity().findViewById(R.id.imageView_num_del);
		okView = (ImageView) getActivity().findViewById(R.id.imageView_num_ok);

		setupViews();

		// Runs after setupViews so the views exist when a callback arrives.
		initBiometric();

		// The default-code hint toast is shown only when checking, not when defining.
		if (Common.appCode.equalsIgnoreCase(Common.defaultAppCode)) {
			if (!defineCodeMode) {
				Toast.makeText(MainActivity.instance, MainActivity.instance.getResources().getString(R.string.STR_ENTER_PIN_CODE_DEFAULT_CODE), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onAuthenticationError(int i, CharSequence charSequence) {
		DebugLog.logInfo(MainActivity.TAG, "EnterCodeFragment biometricCallback onAuthenticationError(): [" + i + "] " + charSequence);
		// Only error code 7 cancels the prompt; all other errors are just logged.
		if (i == 7) {
			try {
				if (biometricPrompt != null) {
					biometricPrompt.cancelAuthentication();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onBiometricAuthenticationInternalError(String str) {
		DebugLog.logInfo(MainActivity.TAG, "EnterCodeFragment biometricCallback onBiometricAuthenticationInternalError(): " + str);
	}

	@Override
	public void onAuthenticationCancelled() {
		DebugLog.logInfo(MainActivity.TAG, "EnterCodeFragment biometricCallback onAuthenticationCancelled()");
	}

	@Override
	public void onAuthenticationSuccessful() {
		DebugLog.logInfo(MainActivity.TAG, "EnterCodeFragment biometricCallback onAuthenticationSuccessful()");
		// Copying the stored code into the entry makes the comparison in verifyEntry pass; in
		// modes other than 3 and 8 nothing further happens.
		enteredCode = Common.appCode;
		verifyEntry();
	}

	@Override
	public void onAuthenticationHelp(int code, CharSequence str) {
		DebugLog.logInfo(MainActivity.TAG, "EnterCodeFragment biometricCallback onAuthenticationHelp(): " + str);
	}
}
