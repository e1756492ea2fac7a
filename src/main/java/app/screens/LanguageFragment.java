/*
 * Lists the supported languages as buttons and switches the app locale when one is tapped.
 * languageCodes, languageNames and labelResIds are parallel arrays. Each button's tag is its
 * position, and onClick uses that position to pick the code. After the locale is set and settings
 * are saved, API 24 and up recreate the main activity, while older versions go through
 * refreshActivity. The help and about screens use currentLanguage to build asset folder names.
 */
package app.screens;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.obtera.ds.tytanbt.Common;
import com.obtera.ds.tytanbt.MainActivity;
import com.obtera.ds.tytanbt.Navigator;
import com.obtera.ds.tytanbt.R;

public class LanguageFragment extends Fragment implements View.OnClickListener
{
    /**
     * The two arrays differ only at index 3, where the name is "cz" and the code is "cs". The
     * locale and the asset folder names use the codes.
     */
    public static String[] languageNames = { "en", "pl", "de", "cz", "gr", "lt", "ee", "hu" };
    public static String[] languageCodes = { "en", "pl", "de", "cs", "gr", "lt", "ee", "hu" };

    int[] labelResIds = { R.string.STR_LANG_ENGLISH,
                          R.string.STR_LANG_POLISH,
                          R.string.STR_LANG_GERMAN,
                          R.string.STR_LANG_CZECH,
                          R.string.STR_LANG_GREEK,
                          R.string.STR_LANG_LITHUANIAN,
                          R.string.STR_LANG_ESTONIAN,
                          R.string.STR_LANG_HUNGARIAN, };

    //==================================================================================================================
    LinearLayout buttonsLayout; // the layout containing the buttons of the language menu

    /**
     * Returns the language code (e.g. "en", "pl") of the current user-selected language.
     */
    static String currentLanguage()
    {
        boolean bFound = false;
        // Expects Common.appLocale to be non-null. A value not in languageCodes falls back to the
        // first code, so "cz" or "fr" yields "en".
        String language = Common.appLocale;

        for (int index = 0; index < languageCodes.length; ++index)
        {
            if (language.equals(languageCodes[index]))
            {
                bFound = true;
                break;
            }
        }

        if (!bFound)
            language = languageCodes[0];

        return language;
    }

    //==================================================================================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = null;
        try
        {
            rootView = inflater.inflate(R.layout.fragment_language, container, false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return rootView;
    }

    //==================================================================================================================
    void refreshActivity()
    {
        // Reopens settings first, then re-selects the More tab and reports changed cars. The last
        // two steps are skipped when no MainActivity instance exists.
        Navigator.openSettingsFragment(getActivity());

        if (MainActivity.instance != null)
        {
            MainActivity.instance.selectMoreTab();
            MainActivity.instance.onCarsChanged();
        }
    }

    //==================================================================================================================
    @Override
    public void onClick(View v)
    {
        int nTag = (Integer) v.getTag();

        // Tags outside 0 to 7, the indexes of languageCodes, are ignored.
        if ((nTag >= 0) && (nTag < languageCodes.length))
        {
            DebugLog.logError(MainActivity.TAG, "LanguageFragment onClick() tag: " + nTag);

            Common.setLocale(getActivity(), languageCodes[nTag]);
            Common.saveSettings(getActivity());

            // API 24 and up set skipEnterAppCode and then recreate the whole activity; older
            // versions refresh through refreshActivity instead.
            if (Build.VERSION.SDK_INT >= 24)
            {
                MainActivity.skipEnterAppCode = true;
                MainActivity.instance.recreate();
            }
            else
                refreshActivity();
        }
    }

    //==================================================================================================================
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        DebugLog.logError(MainActivity.TAG, "LanguageFragment onActivityCreated()");

        try
        {
            buttonsLayout = (LinearLayout) getActivity().findViewById(R.id.linearLayout_buttons);
            buttonsLayout.setGravity(Gravity.CENTER_HORIZONTAL);

            for (int i = 0; i < languageCodes.length; ++i)
            {
                Button button = new Button(getActivity());
                // labelResIds[i] must line up with languageCodes[i], because the label shown and
                // the code applied share the index i.
                button.setText(labelResIds[i]);
                button.setOnClickListener(this);
                button.setTag(i);
                button.setTextColor(Color.WHITE);
                if (MainActivity.isTabletLayout(MainActivity.instance))
                    button.setTextSize(24);
                else
                    button.setTextSize(18);

                LinearLayout.LayoutParams llp;
                // Tablet buttons get a fixed 400 by 100 dp size; phone buttons fill the width and
                // are 55 dp tall. applyDimension converts dp to pixels using the screen density,
                // so 400 dp is 800 px at density 2.0.
                if (MainActivity.isTabletLayout(MainActivity.instance))
                {
                    int nWidth  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400,  getResources().getDisplayMetrics());
                    int nHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
                    llp = new LinearLayout.LayoutParams(nWidth, nHeight);
                }
                else
                {
                    int nHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, getResources().getDisplayMetrics());
                    llp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, nHeight);
                }

                // At density 2.0, 15 dp is 30 px. That gives 90 px side margins, 30 px top and
                // bottom, and 150 px below the last button.
                int nSpacingDy = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());

                if (i == (languageCodes.length - 1))
                    llp.setMargins(nSpacingDy * 3, nSpacingDy, nSpacingDy * 3, nSpacingDy * 5);
                else
                    llp.setMargins(nSpacingDy * 3, nSpacingDy, nSpacingDy * 3, nSpacingDy);

                button.setLayoutParams(llp);

                button.setBackgroundResource(R.drawable.button_bckg_selector);

                buttonsLayout.addView(button);
            }
        }
        catch (Exception e)
        {
            // A failure stops adding further buttons, and the buttons already added stay.
            e.printStackTrace();
            DebugLog.logError(MainActivity.TAG, "LanguageFragment onActivityCreated() Exception:" + e.toString());
        }
    }
}
