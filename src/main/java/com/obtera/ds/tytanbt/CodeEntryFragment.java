/*
 * Lets the user set an app code by typing it twice. onActivityCreated finds the title and input
 * views in the activity and registers this fragment as the editor listener. onResume focuses the
 * input and raises the keyboard, and onEditorAction collects each entry in enteredCodes. A first
 * entry longer than 9 characters is rejected. A matching second entry is saved to Common.useCode
 * before the app moves to the settings screen, while a mismatch starts over.
 */
package com.obtera.ds.tytanbt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.Vector;

import app.screens.DebugLog;

public class CodeEntryFragment extends Fragment implements TextView.OnEditorActionListener {
	@Override
	public View onCreateView( LayoutInflater factory, ViewGroup parent, Bundle savedInstanceState) {
		// This stays null if inflation throws, and the fragment then has no view.
		View fragment = null;
		try {
			fragment = factory.inflate(R.layout.define_code, parent, false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return fragment;
	}

	@Override public void onResume() {
		super.onResume();
		try {
			codeInput.requestFocus();
			// The keyboard is requested 100 ms later from the input's message queue, after
			// requestFocus has run.
			codeInput.postDelayed(new Runnable() {
				@Override
				public void run() {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(codeInput, 0);
				}
			}, 100);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	EditText codeInput;
	TextView titleView;

		@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Done and Next are handled the same way; any other action returns false so default
		// handling continues.
		if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
			DebugLog.logInfo(MainActivity.TAG, "EnterCodeActivity onEditorAction actionId == IME_ACTION_DONE");
			String code = v.getText().toString();
			enteredCodes.add(code);
			int cnt = enteredCodes.size();
			// Example: entering 1234567890 (10 characters) clears the list and shows a toast, so
			// the next entry counts as the first again.
			if (cnt == 1) {
				if (code.length() > 9)
				{
					enteredCodes.clear();
					Toast.makeText(getActivity(), R.string.STR_CODE_TOO_LONG, Toast.LENGTH_LONG).show();
				}
				else {
					titleView.setText(R.string.STR_REENTER_APP_CODE);
					codeInput.setText("");
				}
			}
			if (cnt == 2) {
				String first = enteredCodes.get(0);
				// Only an exact, case-sensitive match of both entries is saved.
				if (first.equals(enteredCodes.get(1))) {
					Common.useCode = first;
					Common.saveSettings(getActivity());
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);

					if (MainActivity.instance != null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
						builder.setTitle(R.string.STR_WARNING);
						builder.setMessage(R.string.STR_REMEMBER_CODE);
						builder.setIcon(android.R.drawable.ic_dialog_alert);
						// The dialog cannot be cancelled, and its button only closes it; the
						// navigation below runs without waiting for it.
						builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.setCancelable(false);
						builder.show();
					}
					Navigator.openSettingsFragment(getActivity());

				} else {
					enteredCodes.clear();
					codeInput.setText("");
					titleView.setText(R.string.STR_ENTER_APP_CODE);
					Toast.makeText(getActivity(), R.string.STR_DIFFERENT_CODES, Toast.LENGTH_LONG).show();
				}
			}
			// Returning true marks the action as handled.
			return true;
		}
		return false;
			}

	/**
	 * Holds the entries typed so far; the handler acts only when it holds one or two.
	 */
	Vector<String> enteredCodes = new Vector<String>(2);

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		titleView = (TextView) getActivity().findViewById(R.id.textView_title);
		codeInput = (EditText) getActivity().findViewById(R.id.editText_passcodecode);
		try {
			codeInput.setOnEditorActionListener(this);
			titleView.setText(R.string.STR_ENTER_APP_CODE);
		} catch (Exception e) {
			e.printStackTrace();
		}

		enteredCodes.clear();

	}
}
