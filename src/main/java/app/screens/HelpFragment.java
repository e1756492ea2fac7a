/*
 * Shows a localized help page in a WebView. It chooses the tablet or phone file and falls back to
 * the English folder when the localized asset is missing. It also wires a button that opens the
 * about screen through the main activity. The about screen uses assetExists for the same fallback.
 */
package app.screens;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.obtera.ds.tytanbt.MainActivity;
import com.obtera.ds.tytanbt.R;

import java.io.IOException;
import java.io.InputStream;

public class HelpFragment extends Fragment
{
    /**
     * Tests existence by opening and closing the asset. Only an IOException counts as missing; any
     * other exception reaches the caller.
     */
    public static boolean assetExists(Context context, String filename)
    {
        boolean bExists = true;
        try
        {
            InputStream in = context.getAssets().open(filename);
            in.close();
        }
        catch (IOException ex)
        {
            bExists = false;
        }
        return bExists;
    }

    //==================================================================================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = null;
        try
        {
            rootView = inflater.inflate(R.layout.fragment_help, container, false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // null when inflation failed.
        return rootView;
    }

    /**
     * The WebView that displays the content of help.html
     */
    WebView webView;

    /**
     * The button which allows the users to open the fragment with app information.
     */
    Button aboutButton;

    //==================================================================================================================
    String localizedHelpPath(String language)
    {
        // For example, "help-pl" gives "help-pl/help_tablets.html" on a tablet layout. With no
        // MainActivity instance, the phone file is chosen.
        if ((MainActivity.instance != null) && (MainActivity.isTabletLayout(MainActivity.instance)))
            return language + "/help_tablets.html";
        else
            return language + "/help.html";
    }

    //==================================================================================================================
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        webView     = (WebView)getActivity().findViewById(R.id.webView_help);
        aboutButton = (Button)getActivity().findViewById(R.id.button_help_about);

        try
        {
            aboutButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    try
                    {
                        // Any exception from opening the about screen is printed, and the tap does
                        // nothing else.
                        MainActivity.instance.onClickAbout(null);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            // allows to set background color to transparent.
            webView.setBackgroundColor(0x01000000);

            // JavaScript stays off for the help pages.
            webView.getSettings().setJavaScriptEnabled(false);

            //disable text selection
            webView.setOnLongClickListener(new View.OnLongClickListener()
            {
                public boolean onLongClick(View v)
                {
                    return true;
                }
            });
            webView.setLongClickable(false);

            //help file for current language
            String helpFilePath = localizedHelpPath("help-" + LanguageFragment.currentLanguage());
            // If the current language's folder lacks the file, the English path is used without
            // checking again that it exists.
            if (!assetExists(getActivity(), helpFilePath))
                helpFilePath = localizedHelpPath("help-en");

            DebugLog.logInfo(MainActivity.TAG, "HelpFragment  helpFilePath:" + helpFilePath);

            // Loads straight from the assets folder by URL, so the help HTML is never read into a
            // string as on the about screen.
            webView.loadUrl("file:///android_asset/" + helpFilePath);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
