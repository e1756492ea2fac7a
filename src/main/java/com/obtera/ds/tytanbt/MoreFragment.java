/*
 * Builds the More screen: icons that open settings, valet, parking meter, help and a joker control
 * activity. onActivityCreated registers the fragment as BleController.uiListener, finds the icons
 * in the activity's layout, attaches click listeners and shows the valet row only when
 * Common.isActiveVehicleHostDs700 reports true for the active vehicle. BLE refresh callbacks run
 * that valet check again on the UI thread, and onDestroy removes the listener only while it still
 * points to this fragment. As a ViewPager.OnPageChangeListener it keeps an on/off radio pair in
 * step with the selected page.
 */
package com.obtera.ds.tytanbt;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import pairing.BlePairCallback;
import com.obtera.ds.ble.BleController;
import com.obtera.ds.jokercontrol.JokerControlActivity;
import app.screens.DebugLog;

public class MoreFragment extends Fragment implements ViewPager.OnPageChangeListener, BlePairCallback {

    ImageView   settingsIcon;
    ImageView   valetIcon;
    RadioButton onRadio;
    RadioButton offRadio;

    /**
     * The whole valet row, shown or hidden by updateValetIcon; the icon inside it carries the
     * click listener.
     */
    LinearLayout valetLayout;
    ImageView   parkometerIcon;
    ImageView   helpIcon;
    ImageView   jokerIcon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        // The locale is applied only when MainActivity has an instance; a failed inflation is
        // logged and null is returned.
        if ( MainActivity.instance != null ) Common.setLocale(MainActivity.instance, Common.appLocale);
        try {
            view = inflater.inflate(R.layout.fragment_more, container, false);
        } catch (Exception e) {
            DebugLog.logInfo(MainActivity.TAG, "MoreFragment onCreateView() Exception");
            ErrorLog.log("MoreFragment onCreateView() Exception e:" + e.toString());
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        DebugLog.logInfo(MainActivity.TAG, "MoreFragment onDestroy()");
        // The identity check keeps a listener that another screen registered later from being
        // cleared.
        if (BleController.uiListener == this) BleController.uiListener = null;
    }

    void openHelp()
    {
        DebugLog.logInfo(MainActivity.TAG, "MoreFragment onClick_Help()");
        // Each open method logs the click, hands MainActivity.instance to Navigator and only
        // prints an exception, so a failed open leaves the user on this screen.
        try
        {
            Navigator.openHelpFragment( MainActivity.instance );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void openJokerControl()
    {
        DebugLog.logInfo(MainActivity.TAG, "MoreFragment onClick_BLEJokerControl()");
        try
        {
            // Records the current time in MainActivity.lastBackPressMillis before the new activity
            // is started.
            MainActivity.lastBackPressMillis = System.currentTimeMillis();
            Intent i = new Intent(MainActivity.instance, JokerControlActivity.class);
            startActivityForResult(i, 14577);

        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logInfo(MainActivity.TAG, "MoreFragment onClick_BLEJokerControl() Exception: " + e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    void openParkometer()
    {
        DebugLog.logInfo(MainActivity.TAG, "MoreFragment onClick_Parkometer()");
        try
        {
            Navigator.openParkingMeter( MainActivity.instance, false );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void openSettings()
    {
        DebugLog.logInfo(MainActivity.TAG, "MoreFragment onClick_Settings()");
        try
        {
            Navigator.openSettingsFragment( MainActivity.instance );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void openValet()
    {
        DebugLog.logInfo(MainActivity.TAG, "MoreFragment onClick_Valet()");
        try
        {
            Navigator.openValetFragment( MainActivity.instance );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void updateValetIcon()
    {
        DebugLog.logInfo(MainActivity.TAG, "MoreFragment updateValetIcon()");
        // GONE removes the valet row from the layout rather than leaving blank space; an
        // exception, e.g. valetLayout not found, is logged and the visibility is left as it was.
        try
        {
            if ( Common.isActiveVehicleHostDs700(MainActivity.instance) )
            {
                DebugLog.logInfo(MainActivity.TAG, "MoreFragment updateValetIcon() 1");
                valetLayout.setVisibility(View.VISIBLE);
            } else {
                DebugLog.logInfo(MainActivity.TAG, "MoreFragment updateValetIcon() 2");
                valetLayout.setVisibility(View.GONE);
            }

        }catch(Exception e)
        {
            DebugLog.logInfo(MainActivity.TAG, "MoreFragment updateValetIcon() Exception: " + e);
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPageScrolled(int i, float v, int i1)
    {
    }

    @Override
    public void refresh() {
        DebugLog.logInfo(MainActivity.TAG, "MoreFragment bleRefreshUI()");
        try {
            // The visibility change is posted to the UI thread through MainActivity.instance,
            // because views may only be changed there; nothing happens while there is no instance.
            if ( MainActivity.instance != null ) {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateValetIcon();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logInfo(MainActivity.TAG, "MoreFragment bleRefreshUI() Exception:" + e);
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onPageSelected(int onOff) {
        // Page 0 checks onRadio and page 1 checks offRadio, each unchecking the other; any other
        // page index leaves both as they are.
        switch (onOff)
        {
            case 0:
            {
                onRadio.setChecked(true);
                offRadio.setChecked(false);
                break;
            }
            case 1:
            {
                onRadio.setChecked(false);
                offRadio.setChecked(true);
                break;
            }
        }
    }

    @Override
    public void onPairResult(int result) {
        // Pairing results are only logged.
        DebugLog.logInfo(MainActivity.TAG, "MoreFragment blePairFinish() status:" + result);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        DebugLog.logInfo(MainActivity.TAG, "MoreFragment onActivityCreated()");
        super.onActivityCreated(savedInstanceState);

        // Registered before the view lookups, so BLE refreshes reach this fragment even if the
        // lookups below throw.
        BleController.uiListener = this;

        try {
            // Views come from the activity's hierarchy; if an id is missing, the following
            // setOnClickListener throws and the rest of the setup, including updateValetIcon, is
            // skipped.
            settingsIcon = getActivity().findViewById(R.id.imageView_more_settings);

            valetLayout = getActivity().findViewById(R.id.linearLayout_more_valet);
            valetIcon = getActivity().findViewById(R.id.imageView_more_valet);
            TextView valetText = getActivity().findViewById(R.id.textView_more_valet);

            parkometerIcon = getActivity().findViewById(R.id.imageView_more_parkometer);
            helpIcon = getActivity().findViewById(R.id.imageView_more_help);
            jokerIcon = getActivity().findViewById(R.id.imageView_more_jc);

            settingsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openSettings();
                }
            });

            valetIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openValet();
                }
            });

            parkometerIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openParkometer();
                }
            });

            helpIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openHelp();
                }
            });

            jokerIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openJokerControl();
                }
            });

            jokerIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openJokerControl();
                }
            });

            // Sets the valet row's first visibility; later changes arrive through refresh.
            updateValetIcon();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
