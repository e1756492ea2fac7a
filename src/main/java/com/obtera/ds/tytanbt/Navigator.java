/*
 * Swaps screens inside the activity's R.id.fragment_container and routes the back button between
 * them. Each open method builds a new fragment, replaces the container's content with it under a
 * tag made from the fragment's class name, applies the fade transition and commits. onBackPressed
 * later finds the visible screen by those same tags and opens its parent screen. The home, cars
 * and history screens are also throttled on old platform versions through canNavigate. Those three
 * and the more screen call MainActivity.instance.handleMenuAction with a flag in the position for
 * that screen. Some screens get static flags set before they are shown.
 */
package com.obtera.ds.tytanbt;

import android.os.Build;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.screens.AboutFragment;
import app.screens.DebugLog;
import app.screens.DeviceConfigFragment;
import app.screens.HelpFragment;
import app.screens.LanguageFragment;

public class Navigator
{
	/**
	 * Time of the last navigation that canNavigate accepted; it is only read and written on
	 * platform versions 13 and below.
	 */
	static long lastNavigationMillis = 0;
	/**
	 * Reset to 0 by each open method that commits a transaction; nothing in this class increments
	 * it.
	 */
	public static int navigationCounter = 0;
	/**
	 * Applied with setTransition to every transaction; openParkingMeter and openHomeFragment can
	 * add custom animations on top of it.
	 */
	static int transitionStyle = FragmentTransaction.TRANSIT_FRAGMENT_FADE;

	/**
	 * Returns false when less than 600 ms have passed since the last accepted navigation on SDK 13
	 * or lower, and true otherwise, so newer versions are never throttled. The stored time changes
	 * only on acceptance: after an accepted call at 1000 ms, a call at 1400 ms (diff 400) is
	 * refused and a call at 1600 ms (diff 600) passes. Only openCarsFragment, openHistoryFragment
	 * and openHomeFragment consult it.
	 */
	static boolean canNavigate()
	{
		if (Build.VERSION.SDK_INT <= 13)
		{
			// На старых устройствах ограничиваем частоту переходов.
			long millis = System.currentTimeMillis();
			long diff = millis - lastNavigationMillis;
			if (diff < 600)
				return false;
			lastNavigationMillis = millis;
		}
		
		return true;
	}
	
	/**
	 * The tag is the full class name, which onBackPressed uses to find this screen and lead back
	 * to the help screen.
	 */
	public static void openAboutFragment(FragmentActivity activity)
	{
		navigationCounter = 0;
		AboutFragment fragment = new AboutFragment();
		FragmentManager manager = activity.getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.replace(R.id.fragment_container, fragment, AboutFragment.class.getName());
		transaction.setTransition(transitionStyle);
		transaction.commit();
	}
	
	/**
	 * Sets the static EnterCodeFragment.defineCodeMode to true and hands mode to the new fragment
	 * before committing. onBackPressed later switches on the static EnterCodeFragment.mode to
	 * choose where back leads.
	 */
	public static void openEnterCodeFragment(FragmentActivity activity, int mode)
	{
		navigationCounter = 0;
		EnterCodeFragment fragment = new EnterCodeFragment();
		EnterCodeFragment.defineCodeMode = true;
		fragment.setMode(mode);
		FragmentManager manager = activity.getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.replace(R.id.fragment_container, fragment, EnterCodeFragment.class.getName());
		transaction.setTransition(transitionStyle);
		transaction.commit();
	}

	/**
	 * addMode goes into the static EditCarFragment.addCarMenu before the fragment is created; back
	 * from the device config screen and from code mode 1 reopens this screen with false.
	 */
	public static void openEditCarFragment(FragmentActivity activity, boolean addMode)
	{
		navigationCounter = 0;
		EditCarFragment.addCarMenu = addMode;
		EditCarFragment fragment = new EditCarFragment();
		FragmentManager manager = activity.getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.replace(R.id.fragment_container, fragment, EditCarFragment.class.getName());
		transaction.setTransition(transitionStyle);
		transaction.commit();
	}

	public static void openHelpFragment(FragmentActivity activity)
	{
		navigationCounter = 0;
		// Открываем инструкцию.
		HelpFragment fragment = new HelpFragment();
		FragmentManager manager = activity.getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.replace(R.id.fragment_container, fragment, HelpFragment.class.getName());
		transaction.setTransition(transitionStyle);
		transaction.commit();
	}

	public static void openLanguageFragment(FragmentActivity activity)
	{
		navigationCounter = 0;
		LanguageFragment fragment = new LanguageFragment();
		FragmentManager manager = activity.getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.replace(R.id.fragment_container, fragment, LanguageFragment.class.getName());
		transaction.setTransition(transitionStyle);
		transaction.commit();
	}

	public static void openCodeEntryFragment(FragmentActivity activity)
	{
		navigationCounter = 0;
		CodeEntryFragment fragment = new CodeEntryFragment();
		FragmentManager manager = activity.getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.replace(R.id.fragment_container, fragment, CodeEntryFragment.class.getName());
		transaction.setTransition(transitionStyle);
		transaction.commit();
	}

	public static void openParkingMeterSetFragment(FragmentActivity activity)
	{
		navigationCounter = 0;
		ParkingMeterSetFragment fragment = new ParkingMeterSetFragment();
		FragmentManager manager = activity.getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.replace(R.id.fragment_container, fragment, ParkingMeterSetFragment.class.getName());
		transaction.setTransition(transitionStyle);
		transaction.commit();
	}

	public static void openDeviceConfigFragment(FragmentActivity activity)
	{
		navigationCounter = 0;
		DeviceConfigFragment fragment = new DeviceConfigFragment();
		FragmentManager manager = activity.getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.replace(R.id.fragment_container, fragment, DeviceConfigFragment.class.getName());
		transaction.setTransition(transitionStyle);
		transaction.commit();
	}

	/**
	 * With animation true, the four-argument setCustomAnimations also sets the pop animations.
	 * Back from ParkingMeterSetFragment reopens this screen with animation false.
	 */
	public static void openParkingMeter(FragmentActivity activity, boolean animation)
	{
		navigationCounter = 0;
		ParkingMeterFragment fragment = new ParkingMeterFragment();
		FragmentManager manager = activity.getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		if (animation)
			transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
		transaction.replace(R.id.fragment_container, fragment, ParkingMeterFragment.class.getName());
		transaction.setTransition(transitionStyle);
		transaction.commit();
	}

	public static void openSettingsFragment(FragmentActivity activity)
	{
		navigationCounter = 0;
		SettingsFragment fragment = new SettingsFragment();
		FragmentManager manager = activity.getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.replace(R.id.fragment_container, fragment, SettingsFragment.class.getName());
		transaction.setTransition(transitionStyle);
		transaction.commit();
	}

	/**
	 * Tags with getSimpleName rather than getName, unlike the other screens. The Valet lookup in
	 * onBackPressed uses getSimpleName as well, and the two must stay the same for back to find
	 * this screen.
	 */
	public static void openValetFragment(FragmentActivity activity)
	{
		navigationCounter = 0;
		ValetFragment fragment = new ValetFragment();
		FragmentManager manager = activity.getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.replace(R.id.fragment_container, fragment, ValetFragment.class.getSimpleName());
		transaction.setTransition(transitionStyle);
		transaction.commit();
	}

	/**
	 * Does nothing at all, with no counter reset or menu call, when canNavigate refuses. After the
	 * commit, handleMenuAction gets true only in its second argument.
	 */
	public static void openCarsFragment(FragmentActivity activity)
	{
		if (!canNavigate())
			return;
		navigationCounter = 0;
		CarsFragment fragment = new CarsFragment();
		FragmentManager manager = activity.getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.replace(R.id.fragment_container, fragment, CarsFragment.class.getName());
		transaction.setTransition(transitionStyle);
		transaction.commit();
		// The static activity reference is checked before use because it may not be set.
		if (MainActivity.instance != null)
			MainActivity.instance.handleMenuAction(false, true, false, false);
	}

	/**
	 * Same pattern as openCarsFragment, with handleMenuAction's third argument true.
	 */
	public static void openHistoryFragment(FragmentActivity activity)
	{
		if (!canNavigate())
			return;
		navigationCounter = 0;
		HistoryFragment fragment = new HistoryFragment();
		FragmentManager manager = activity.getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.replace(R.id.fragment_container, fragment, HistoryFragment.class.getName());
		transaction.setTransition(transitionStyle);
		transaction.commit();
		if (MainActivity.instance != null)
			MainActivity.instance.handleMenuAction(false, false, true, false);
	}

	/**
	 * Returns without doing anything when the activity has no R.id.fragment_container view. That
	 * check comes before the throttle, so a missing container does not use up the 600 ms window.
	 */
	public static void openHomeFragment(FragmentActivity activity, boolean animation, boolean isReverse)
	{
		FrameLayout view = activity.findViewById(R.id.fragment_container);
		if (view == null)
			return;
		if (!canNavigate())
			return;
		navigationCounter = 0;
		HomeFragment fragment = new HomeFragment();
		FragmentManager manager = activity.getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		// isReverse picks pop_enter/pop_exit instead of enter/exit. Only enter and exit animations
		// are set here, with no pop animations.
		if (animation)
		{
			int enterId = R.anim.enter;
			int exitId = R.anim.exit;
			if (isReverse)
			{
				enterId = R.anim.pop_enter;
				exitId = R.anim.pop_exit;
			}
			transaction.setCustomAnimations(enterId, exitId);
		}
		transaction.replace(R.id.fragment_container, fragment, HomeFragment.class.getName());
		transaction.setTransition(transitionStyle);
		transaction.commit();
		// handleMenuAction gets true in its first argument.
		if (MainActivity.instance != null)
			MainActivity.instance.handleMenuAction(true, false, false, false);
	}

	/**
	 * Not throttled; handleMenuAction gets true in its fourth argument.
	 */
	public static void openMoreFragment(FragmentActivity activity)
	{
		navigationCounter = 0;
		MoreFragment fragment = new MoreFragment();
		FragmentManager manager = activity.getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.replace(R.id.fragment_container, fragment, MoreFragment.class.getName());
		transaction.setTransition(transitionStyle);
		transaction.commit();
		if (MainActivity.instance != null)
			MainActivity.instance.handleMenuAction(false, false, false, true);
	}

	/**
	 * Maps the visible screen to its parent, opens it and returns false when back has been handled
	 * here. Returns true when the home screen is visible, when the code screen's mode matches no
	 * case, or when none of the checked tags belongs to a visible fragment. Checks run in this
	 * order and the first visible match wins; isVisible skips fragments that are found by tag but
	 * not shown.
	 */
	public static boolean onBackPressed(FragmentActivity activity)
	{
		DebugLog.logInfo(MainActivity.TAG, "Navigator pressBack()");
		FragmentManager manager = activity.getSupportFragmentManager();
		Fragment fragment = manager.findFragmentByTag(AboutFragment.class.getName());
		if (fragment != null && fragment.isVisible())
		{
			openHelpFragment(activity);
			return false;
		}

		fragment = manager.findFragmentByTag(CodeEntryFragment.class.getName());
		if (fragment != null && fragment.isVisible())
		{
			openSettingsFragment(activity);
			return false;
		}

		fragment = manager.findFragmentByTag(CarsFragment.class.getName());
		if (fragment != null && fragment.isVisible())
		{
			openHomeFragment(activity, false, false);
			return false;
		}

		fragment = manager.findFragmentByTag(DeviceConfigFragment.class.getName());
		if (fragment != null && fragment.isVisible())
		{
			openEditCarFragment(activity, false);
			return false;
		}

		// Back on the edit screen goes to the fragment's own handleBackPressed instead of a fixed
		// parent screen.
		fragment = manager.findFragmentByTag(EditCarFragment.class.getName());
		if (fragment != null && fragment.isVisible())
		{
			DebugLog.logInfo(MainActivity.TAG, "Navigator pressBack() ((EditCarFragment) fragment).backPressed();");
			((EditCarFragment) fragment).handleBackPressed();
			return false;
		}

		fragment = manager.findFragmentByTag(EnterCodeFragment.class.getName());
		if (fragment != null && fragment.isVisible())
		{
			// Modes 1, 2, 4, 7 and 8 have parent screens; any other mode returns true without
			// navigating.
			switch (EnterCodeFragment.mode)
			{
				case 1:
					openEditCarFragment(activity, false);
					return false;
				case 2:
				case 4:
					openHomeFragment(activity, false, false);
					return false;
				case 7:
					openMoreFragment(activity);
					return false;
				case 8:
					// When leaving the code screen in mode 8 while a code is being defined,
					// protection is checked. If it is on and the stored code equals the default,
					// ignoring case, protection is switched off and saved before settings open.
					if (EnterCodeFragment.defineCodeMode && Common.appCodeProtected)
					{
						if (Common.appCode.equalsIgnoreCase(Common.defaultAppCode))
						{
							Common.appCodeProtected = false;
							Common.saveSettings(MainActivity.instance);
						}
					}

					openSettingsFragment(activity);
					return false;
				default:
					return true;
			}
		}

		// Looked up with getSimpleName to match the tag used in openValetFragment.
		fragment = manager.findFragmentByTag(ValetFragment.class.getSimpleName());
		if (fragment != null && fragment.isVisible())
		{
			openMoreFragment(activity);
			return false;
		}

		fragment = manager.findFragmentByTag(HelpFragment.class.getName());
		if (fragment != null && fragment.isVisible())
		{
			openMoreFragment(activity);
			return false;
		}

		fragment = manager.findFragmentByTag(HistoryFragment.class.getName());
		if (fragment != null && fragment.isVisible())
		{
			openHomeFragment(activity, false, false);
			return false;
		}

		// The home screen is the root, so back is left to the caller.
		fragment = manager.findFragmentByTag(HomeFragment.class.getName());
		if (fragment != null && fragment.isVisible())
			return true;

		fragment = manager.findFragmentByTag(LanguageFragment.class.getName());
		if (fragment != null && fragment.isVisible())
		{
			openSettingsFragment(activity);
			return false;
		}

		fragment = manager.findFragmentByTag(MoreFragment.class.getName());
		if (fragment != null && fragment.isVisible())
		{
			openHomeFragment(activity, false, false);
			return false;
		}

		fragment = manager.findFragmentByTag(ParkingMeterFragment.class.getName());
		if (fragment != null && fragment.isVisible())
		{
			openMoreFragment(activity);
			return false;
		}

		// Back from the setup screen returns to the parking meter without animation.
		fragment = manager.findFragmentByTag(ParkingMeterSetFragment.class.getName());
		if (fragment != null && fragment.isVisible())
		{
			openParkingMeter(activity, false);
			return false;
		}

		fragment = manager.findFragmentByTag(SettingsFragment.class.getName());
		if (fragment != null && fragment.isVisible())
		{
			openMoreFragment(activity);
			return false;
		}
		
		// No known tag is visible, so the caller handles back.
		return true;
	}
}
