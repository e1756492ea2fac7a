/*
 * Shows an about page. It picks a localized HTML asset for the phone or tablet layout, falling
 * back to the English folder when the localized file is missing. readAsset and readStream read the
 * file into a string, the app's version name is filled in, and the result goes to a WebView as
 * base64 data. It also wires a button that reopens the license agreement. Views are looked up
 * through the activity, so all setup waits for onActivityCreated.
 */
package app.screens;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obtera.ds.tytanbt.MainActivity;
import com.obtera.ds.tytanbt.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AboutFragment extends Fragment
{
    /**
     * Reads line by line with the platform default charset and rejoins the lines with "\n", so
     * "\r\n" endings become "\n". Every non-empty result ends with a newline, and an empty stream
     * gives "". Closing the reader also closes the given stream.
     */
    public static String readStream(InputStream is) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder responseStrBuilder = new StringBuilder();

        String inputStr;
        while ((inputStr = reader.readLine()) != null)
            responseStrBuilder.append(inputStr).append("\n");

        reader.close();

        return responseStrBuilder.toString();
    }

    //==================================================================================================================
    public static String readAsset(String filename) throws IOException
    {
        // Returns "" without touching the assets when MainActivity.instance is null. A missing
        // asset makes open throw an IOException that reaches the caller.
        String strResult = "";

        if (MainActivity.instance != null)
        {
            AssetManager assetManager = MainActivity.instance.getAssets();
            InputStream is            = assetManager.open(filename);

            strResult = readStream(is);

            is.close();
        }

        return strResult;
    }

    /**
     * The WebView that displays the content of about.html
     */
    WebView webView;

    /**
     * The button which allows the users to show the terms of use again
     */
    Button termsButton;

    TextView debugInfoView;
    TextView testConfigView;
    TextView onlineInfoView;

    //==================================================================================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    //==================================================================================================================
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // A missing id gives null here, and its first use below throws into the outer catch. That
        // catch only prints the error, and the remaining setup is skipped.
        webView        = (WebView)getActivity().findViewById(R.id.webView_about);
        termsButton    = (Button) getActivity().findViewById(R.id.button_about_terms_of_use);
        debugInfoView  = (TextView) getActivity().findViewById(R.id.textView_about_debug_info);
        testConfigView = (TextView) getActivity().findViewById(R.id.textView_about_test_config);
        onlineInfoView = (TextView) getActivity().findViewById(R.id.textView_about_online_info);

        try
        {
            // allows to set background color to transparent.
            webView.setBackgroundColor(0x01000000);

            // JavaScript is on here, unlike the help screen, so scripts inside the about HTML can
            // run.
            webView.getSettings().setJavaScriptEnabled(true);

            //disable text selection
            webView.setOnLongClickListener(new View.OnLongClickListener()
            {
                public boolean onLongClick(View v)
                {
                    // Returning true consumes the long press, so no selection or context menu
                    // starts.
                    return true;
                }
            });
            webView.setLongClickable(false);

            onlineInfoView.setText("");

            String aboutFileName = "about.html";
            if (MainActivity.isTabletLayout(MainActivity.instance))
                aboutFileName = "about_tablets.html";

            DebugLog.logInfo(MainActivity.TAG, "AboutFragment onActivityCreated()  htmlFileName:" + aboutFileName);

            // For example, language "pl" on a phone gives "about-pl/about.html"; if that asset is
            // absent, the path becomes "about-en/about.html".
            String strAboutFilePath = "about-" + LanguageFragment.currentLanguage() + "/" + aboutFileName;
            if (!HelpFragment.assetExists(getActivity(), strAboutFilePath))
            {
                strAboutFilePath = "about-en/" + aboutFileName;
            }

            DebugLog.logInfo(MainActivity.TAG, "AboutFragment onActivityCreated() localized strAboutFilePath:" + strAboutFilePath);

            String strHTML = "";

            // Stays "not found" when the package info lookup throws, and that text is then
            // substituted into the page.
            String strVersion = "not found";
            try
            {
                strVersion = MainActivity.instance.getPackageManager().getPackageInfo(MainActivity.instance.getPackageName(), 0).versionName;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                strHTML = readAsset(strAboutFilePath);
                // String.replace swaps every occurrence of the placeholder. If reading fails,
                // strHTML stays "" and the WebView shows an empty page.
                strHTML = strHTML.replace("%version_name%", strVersion);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            DebugLog.logInfo(MainActivity.TAG, "AboutFragment onActivityCreated() strHTML:" + strHTML);

            // Passing the HTML as base64 keeps characters such as '#' or '%' from being read as
            // URL syntax by loadData. getBytes uses the platform default charset.
            String data = Base64.encodeToString(strHTML.getBytes(), Base64.NO_PADDING);

            webView.loadData(data, "text/html", "base64");

            // shows the license agreement again
            termsButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    MainActivity.instance.showLicenseAgreement(false);
                }
            });

            debugInfoView.setVisibility(View.GONE);
            testConfigView.setVisibility(View.GONE);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
