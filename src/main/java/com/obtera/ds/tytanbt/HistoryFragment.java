/*
 * Shows the stored event history as a list, with a ticking clock and the active car name above it.
 * onActivityCreated finds the views in the activity's layout. updateView then rebuilds items from
 * the static HistoryManager.entries through newHistoryItem, hands them to a fresh HistoryAdapter
 * and registers the click listener. HistoryAdapter colours, labels and picks an icon for each row
 * from its channel (the event id) and its slot (the ack). A Timer started in onResume calls
 * updateClock once a second on the UI thread and is cancelled in onPause and onDestroy; clicking
 * certain rows stores the scroll position in static fields that the next onResume restores.
 */
package com.obtera.ds.tytanbt;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.screens.DeviceEntry;
import app.screens.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HistoryFragment extends Fragment implements AdapterView.OnItemClickListener {


    /**
     * Recreated on every setupAdapter call, so it always wraps the current items list.
     */
    HistoryAdapter  adapter = null;
    ListView listView;
    TextView emptyView;
    TextView currentTimeView;
    TextView activeCarView;
    /**
     * Filled in place by loadItems; HistoryAdapter keeps this same list object, so its rows follow
     * whatever loadItems puts here.
     */
    ArrayList<DeviceEntry> items = new ArrayList<DeviceEntry>();

    /**
     * A new Timer is created in each onResume, because a cancelled java.util.Timer cannot schedule
     * further tasks.
     */
    Timer timer;

    /**
     * The row of history entry i: event id as channel, ack as slot, car name as label, date and
     * time as name and number, code as value. The context argument is not used.
     */
    public static DeviceEntry newHistoryItem(Context context, int i )
    {
        // Indexes the shared static list directly, so i must be below
        // HistoryManager.entries.size() or Vector.get throws.
        HistoryManager.HistoryEntry entry = HistoryManager.entries.get(i);
        DeviceEntry item = new DeviceEntry();
        item.channel = entry.eventId;
        item.slot = entry.ack;
        item.label = entry.carName;
        item.name = entry.date;
        item.number = entry.time;
        item.value = entry.code;
        return item;
    }

    /**
     * Applies the app locale before inflating so the layout's strings come out in that language;
     * if inflation throws, the error is logged and null is returned, so the fragment has no view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        Common.setLocale(getActivity(), Common.appLocale);
        try {
            view = inflater.inflate(R.layout.fragment_history, container, false);
        } catch (Exception e) {
            DebugLog.logInfo(MainActivity.TAG, "HistoryFragment onCreateView() Exception");
            ErrorLog.log("HistoryFragment onCreateView() Exception e:" + e.toString());
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onDestroy()
    {
        // Stops the once-a-second task so it no longer posts updateClock for this fragment after
        // it is destroyed.
        if (timer!=null)
        {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    String getAckText(int ack)
    {
        // Returns an empty string once the fragment is detached or while no HistoryManager exists;
        // HistoryManager.getAckText itself is empty for any ack outside 1 to 13.
        if ( isDetached() ) return "";
        return HistoryManager.instance != null ? HistoryManager.instance.getAckText( ack ) : "";
    }

    String getCommandText(int command)
    {
        // Same guards as getAckText; HistoryManager.getCommandText returns "?" for a code it does
        // not know.
        if (isDetached()) return "";
        return HistoryManager.instance != null ? HistoryManager.instance.getCommandText( command ) : "";
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the clock while the fragment is not in the foreground; any exception from cancel
        // is discarded, and onResume starts a new timer.
        try {
            timer.cancel();
        } catch (Exception e) {
        }
    }

    void updateView() {
        // Rebuilds the list and the active car label; an exception from any step, e.g. a view id
        // missing from the activity layout, is printed and the later steps are skipped.
        try {
            setupAdapter();
            activeCarView.setText(MainActivity.getActiveCarName());
            listView.setOnItemClickListener( this );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void setupAdapter()
    {
        // loadItems must run first so the new adapter wraps the refreshed items; a new adapter is
        // set each time rather than notifying the old one.
        loadItems();
        adapter = new HistoryAdapter( getActivity(), 0, items );
        listView.setAdapter(adapter);
    }

    void updateClock()
    {
        // Runs on each timer tick and once from onActivityCreated; nothing is shown if the time
        // view was not found.
        if ( currentTimeView != null )
        {
            currentTimeView.setText(Common.getCurrentDate() + " " + Common.getCurrentTime());
        }
    }

    void loadItems()
    {
        items.clear();
        // Rows are built in the same order as HistoryManager.entries, where insertEntry puts each
        // new entry at index 0, so the list shows the newest entry first.
        for (int i=0; i < HistoryManager.entries.size(); i++)
        {
            DeviceEntry entry = HistoryFragment.newHistoryItem( getActivity(), i );
            items.add( entry );
        }
        // The empty-info text is shown only when there are no entries, e.g. with 0 entries it is
        // VISIBLE and the list has no rows; with one or more it is GONE.
        if (HistoryManager.entries.size() < 1 )
        {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        timer = new Timer();
        // The first tick comes one second after resume, then one every second.
        timer.schedule(new RefreshTask(), 1000, 1000);
        // The saved position is applied only after a click set restoreScroll; the flag is cleared
        // even when nothing was restored, so a later resume keeps the default position.
        if ( restoreScroll && savedFirstVisible>=0 && listView != null )
        {
            listView.setSelectionFromTop( savedFirstVisible, savedTop );
        }
        restoreScroll = false;
    }

    /**
     * Runs on the Timer's background thread, so it posts updateClock to the UI thread through
     * MainActivity.instance; a tick does nothing while that instance is null.
     */
    class RefreshTask extends TimerTask {
        @Override
        public void run() {
            if ( MainActivity.instance != null ) {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateClock();
                    }
                });
            }
        }
    }

    /**
     * Static so the position outlives this fragment instance; -1 means no position has been saved
     * yet.
     */
    static int savedFirstVisible = -1;
    static int savedTop = 0;
    static boolean restoreScroll = false;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // position indexes items directly, which matches the adapter because it was built from
        // this same list.
        DeviceEntry entry = items.get(position);
        if(entry.value==null) return;

        // Only the channels listed save the scroll position; any other channel falls through the
        // switch with no effect.
        switch (entry.channel)
        {
            case 1000:
            case 1001:
            case 1002:
            case 1003:
            case 1004:
            case 1005:
            case 1006:
            case 1008:
            case 1010:

            case 1011:
            case 1012:
            {
                // Remember the scroll position so onResume() can restore it
                if ( listView!=null)
                {
                    // savedTop is the first visible child's pixel offset from the list top, so
                    // setSelectionFromTop can bring back the same row at the same height; it is 0
                    // when the list has no children.
                    savedFirstVisible = listView.getFirstVisiblePosition();
                    View v = listView.getChildAt(0);
                    savedTop = (v == null) ? 0 : v.getTop();
                }
                restoreScroll = true;

                break;
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up through the activity rather than the fragment's own view, so these
        // ids must be in the activity's current hierarchy when this runs.
        listView = getActivity().findViewById(R.id.listView_history);
        emptyView = getActivity().findViewById(R.id.textView_empty_info);
        currentTimeView = getActivity().findViewById(R.id.textView_history_current_time);
        activeCarView = getActivity().findViewById(R.id.textView_history_active_car);

        // Fills the list and the car label before the first timer tick, and updateClock shows the
        // time at once instead of a second later.
        updateView();
        updateClock();
    }

    /**
     * Resource 0 is passed to ArrayAdapter, but getView inflates history_list_item itself, so the
     * base class never inflates a view from that id.
     */
    class HistoryAdapter extends ArrayAdapter<DeviceEntry> {

        LayoutInflater inflater;
        private List<DeviceEntry> items;

        public HistoryAdapter(Context context, int resource, List<DeviceEntry> objects) {
            super(context, resource, objects);
            inflater = LayoutInflater.from(getContext());
            this.items = objects;
        }

        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View v = convertView;

            // Reuses a recycled row when one is given and inflates a new one otherwise; inflating
            // with a null parent ignores the root's layout params from the XML.
            if (v == null) {
                v = inflater.inflate(R.layout.history_list_item, null);
            }

            // While the fragment is being removed, the row is returned as it is, without text,
            // colour or icon being set.
            if (isRemoving() ) return v;

            DeviceEntry item = (DeviceEntry)getItem(position);

            if (item != null) {

                TextView valueView = v.findViewById(R.id.textView_history_event);
                TextView textView = v.findViewById(R.id.textView_car_name);
                TextView nameView = v.findViewById(R.id.textView_park_time);
                ImageView icon = v.findViewById(R.id.imageView_icon_details);

                int valueColor = 0;

                // The colour depends only on the channel, not the ack; any channel not listed
                // here, including 16 to 18, falls to the default.
                switch (item.channel) {
                    case 1000:
                    case 1002:
                    case 1003:
                    case 1004:
                    case 1005:
                    case 1006:
                    case 1008:
                    case 1007:
                    case 1009: {
                        valueColor = -7303024; // gray
                        break;
                    }
                    case 1001: {
                        valueColor = -687584; // orange
                        break;
                    }
                    case 1012: {
                        valueColor = -15285773; // blue
                        break;
                    }
                    case 1011: {
                        valueColor = -687584; // orange
                        break;
                    }
                    case 1010: {
                        valueColor = -15285773; // blue
                        break;
                    }
                    case 1: {
                        valueColor = -65536; // red
                        break;
                    }
                    case 2: {
                        valueColor = -14516465; // green
                        break;
                    }
                    default: {
                        valueColor = -1; // white
                        break;
                    }
                }

                valueView.setTextColor( valueColor );

                if (icon != null) {
                    // The listed 1000-range channels and 1008 show the details icon, 16 to 18 show
                    // another icon, and any other channel, e.g. 1007 or 1009, gets INVISIBLE,
                    // which hides the icon but keeps its space in the row.
                    switch (item.channel) {
                        case 1000:
                        case 1002:
                        case 1003:
                        case 1004:
                        case 1005:
                        case 1006:
                        case 1001:
                        case 1010:

                        case 1011:
                        case 1012: {
                                icon.setVisibility( View.VISIBLE );
                                icon.setImageResource( R.drawable.icon_details );
                                break;
                            }

                        case 18:
                        case 16:
                        case 17: {
                            icon.setVisibility( View.VISIBLE );
                            icon.setImageResource( R.drawable.icon_rw_white );
                            break;
                        }


                        case 1008: {
                            icon.setVisibility( View.VISIBLE );
                            icon.setImageResource( R.drawable.icon_details );
                            break;
                        }

                        default:
                            icon.setVisibility( View.INVISIBLE );
                    }
                }

                if (valueView != null) {
                    int slot = item.slot;
                    // The number shown is position plus one, so the first row reads "1. ".
                    String prefix = "" + (position+1) + ". ";
                    // A negative slot means the entry has no ack, so the channel's command text is
                    // shown instead, e.g. position 0, slot -1 and channel 5 give "1. " followed by
                    // the STR_HISTORY_COMMAND_NAME_LOCK text.
                    final String suffix = slot < 0 ? getCommandText(item.channel) : getAckText(slot);
                    valueView.setText( prefix + suffix );
                }

                if (textView != null) {
                    textView.setText(item.label);
                }

                if (nameView != null) {
                    // Shows the entry's date and time, which newHistoryItem stored in name and
                    // number, separated by three spaces.
                    nameView.setText(item.name + "   " + item.number);
                }
            }

            return v;
        }

        @Override
        public DeviceEntry getItem(int position) {
            // Reads from the list given to the constructor, which is the fragment's items list.
            return items.get(position);
        }
    }
}
