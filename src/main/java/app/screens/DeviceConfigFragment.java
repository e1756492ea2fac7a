/*
 * Edits the active car's device settings: a PIN code, kept in the car's label, and a list of phone
 * numbers. onActivityCreated copies the car's stored entries into phoneEntries, and
 * refreshPhoneList builds one number field per entry. Pressing Done in a field writes its text
 * back through onEditorAction, and the add button appends an empty entry and rebuilds the list.
 * The configure button checks the codes; if they pass, it writes the PIN and a copy of the list
 * into the car and saves settings.
 */
package app.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obtera.ds.tytanbt.ButtonConfig;
import com.obtera.ds.tytanbt.Common;
import com.obtera.ds.tytanbt.MainActivity;
import com.obtera.ds.tytanbt.R;

import java.util.Vector;

public class DeviceConfigFragment extends Fragment implements View.OnClickListener, EditText.OnEditorActionListener
{
    /**
     * One number field per entry, tagged (index << 8) | 8 so that onEditorAction stores the typed
     * number in that entry.
     */
    void refreshPhoneList()
    {
        LinearLayout itemsLayout = (LinearLayout)getActivity().findViewById(R.id.linearLayout_config_items);
        // Clearing first stops fields from piling up, because the list is rebuilt from
        // phoneEntries after every change. Text typed into a field but not confirmed with Done is
        // lost on a rebuild.
        itemsLayout.removeAllViews();
        for (int i = 0; i < phoneEntries.size(); i++)
        {
            EditText phoneInput = new EditText(getActivity());
            phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
            phoneInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
            phoneInput.setText(phoneEntries.get(i).number);
            phoneInput.setTag((i << 8) | 8);
            phoneInput.setOnEditorActionListener(this);
            itemsLayout.addView(phoneInput);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Stays null if inflation throws, and the fragment then has no view.
        View rootView = null;
        try
        {
            rootView = inflater.inflate(R.layout.fragment_device_configuration, container, false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return rootView;
    }

    //==================================================================================================================
    EditText actualDspinInput;
    EditText newDspinInput;
    EditText reenterDspinInput;

    TextView configTitle;
    Button addPhoneButton;
    Button configureButton;

    /**
     * Working list of phone entries; each number field maps to an entry by position through its
     * tag.
     */
    Vector<PhoneEntry> phoneEntries = new Vector<>();

    String initialText = "";

    AlertDialog dialog = null;

    //==================================================================================================================
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        if (dialog != null)
        {
            dialog.dismiss();
            dialog = null;
        }
    }

    //==================================================================================================================
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        DebugLog.logInfo(MainActivity.TAG, "DeviceConfiguration onEditorAction actionId:" + Integer.toString(actionId));

        // 6 is EditorInfo.IME_ACTION_DONE, the action set on every number field, so all other
        // actions are ignored.
        if (actionId == 6)
        {
            int nTag = (Integer) v.getTag();
            // For example, tag 520 gives index 520 >> 8 = 2 and message 520 & 0xFF = 8, which
            // means the third phone field.
            int nIndex   = nTag >> 8;
            int nMessage = (nTag & 0xFF);

            // tag 8 marks a phone number input
            if (nMessage == 8)
            {
                if (phoneEntries.size() > 0)
                {
                    // A tag that points past the end of the list writes nothing.
                    if (nIndex < phoneEntries.size())
                        phoneEntries.get(nIndex).number = v.getText().toString();
                }
            }
        }

        // Returning false leaves the action unconsumed, so the platform's default handling for it
        // still runs.
        return false;
    }

    //==================================================================================================================
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Activity actv = getActivity();

        actualDspinInput  = (EditText)actv.findViewById(R.id.editText_actual_dspin);
        newDspinInput     = (EditText)actv.findViewById(R.id.editText_enter_new_dspin);
        reenterDspinInput = (EditText)actv.findViewById(R.id.editText_reenter_new_dspin);

        TextView listTitle   = (TextView)actv.findViewById(R.id.textView_device_phones_list_title);
        configTitle          = (TextView)actv.findViewById(R.id.textView_config_title);
        addPhoneButton       = (Button)actv.findViewById(R.id.button_config_add_phone_number);
        configureButton      = (Button)actv.findViewById(R.id.button_config_configure_device);
        LinearLayout layout2 = (LinearLayout)actv.findViewById(R.id.linearLayout_config_items);
        ScrollView scrollView = (ScrollView)actv.findViewById(R.id.scrollView_device_phones);

        try
        {
            // onClick tells the two buttons apart by these tags, 6 and 7.
            addPhoneButton.setTag(6);
            configureButton.setTag(7);

            addPhoneButton.setOnClickListener(this);
            configureButton.setOnClickListener(this);

            String strTitle = (getActivity().getString(R.string.STR_CAR_EDIT_DEVICE_CONFIGURATION_TITLE) +
                               "\n" + MainActivity.cars.get(MainActivity.activeCarIndex).name);
            configTitle.setText(strTitle);

            // Numbers added on an earlier visit are shown again.
            phoneEntries.addAll(MainActivity.cars.get(MainActivity.activeCarIndex).commands);

            actualDspinInput.setText(initialText);
            newDspinInput.setText(initialText);
            reenterDspinInput.setText(initialText);

            refreshPhoneList();

            //hide the keyboard
            InputMethodManager imm = (InputMethodManager)actv.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The new-PIN field's window token only identifies this window for hiding the soft
            // keyboard.
            imm.hideSoftInputFromWindow(newDspinInput.getWindowToken(), 0);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    //==================================================================================================================
    @Override
    public void onClick(View v)
    {
        // Both buttons registered in onActivityCreated carry Integer tags, which this cast needs.
        int nTag = (Integer) v.getTag();

        // tag 6: add phone number
        if (nTag == 6)
        {
            phoneEntries.add(new PhoneEntry());
            refreshPhoneList();
        }

        // tag 7: configure the active car's device
        if (nTag == 7)
        {
            ButtonConfig car = MainActivity.cars.get(MainActivity.activeCarIndex);
            String newDspin = newDspinInput.getText().toString();

            // This runs before the current-PIN check, so a mismatch between the two new entries is
            // reported even when the current PIN is also wrong.
            if (!newDspin.equals(reenterDspinInput.getText().toString()))
            {
                Toast.makeText(getActivity(), R.string.STR_DIFFERENT_CODES, Toast.LENGTH_LONG).show();
                return;
            }

            // A car without a stored PIN takes the new one without the actual one.
            if ((car.label.length() > 0) && !car.label.equals(actualDspinInput.getText().toString()))
            {
                Toast.makeText(getActivity(), R.string.STR_INCORRECT_CODE, Toast.LENGTH_SHORT).show();
                return;
            }

            // An empty new PIN that matches its empty repeat is stored as well. That leaves the
            // label empty, and the next save then skips the current-PIN check.
            car.label = newDspin;
            // Copying into a new Vector means entries added later are not in the car's list until
            // configure runs again.
            car.commands = new Vector<>(phoneEntries);
            Common.saveSettings(getActivity());
            Toast.makeText(getActivity(), R.string.STR_CAR_EDIT_DEVICE_CONFIGURATION_SAVED, Toast.LENGTH_SHORT).show();
        }
    }
}
