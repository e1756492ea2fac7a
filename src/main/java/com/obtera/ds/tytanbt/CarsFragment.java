/*
 * Shows the cars from MainActivity.cars in a RecyclerView and lets the user choose the active car,
 * reorder cars by dragging, open the edit or add screens, and see each car's Bluetooth pairing and
 * connection state. Each row is built from a CarItem copy of one car's name and text. Taps on row
 * views carry a tag that onClick splits into a row index and an action. A drag runs pullItem, then
 * moveItem for each step, then onItemDrop, which keeps the same car active and saves the new
 * order. The fragment registers itself as BleController.uiListener so BLE events reach refresh,
 * and a timer started in onResume updates the clock text every second until onPause.
 */
package com.obtera.ds.tytanbt;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtera.ds.ble.BleController;
import pairing.BlePairCallback;
import app.screens.DebugLog;
import touch.CarsListener;
import touch.ItemTouchCallback;
import touch.ItemTouchAdapter;
import touch.ItemTouchViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Acts as the click handler for the row icons and rows and as the BLE UI listener; its fields hold
 * the drag state shared between the touch callback and the adapter.
 */
public class CarsFragment extends Fragment implements View.OnClickListener, BlePairCallback, CarsListener {

    /**
     * Display data for one row, copied from a ButtonConfig by reloadCarItems; carItems indexes
     * match MainActivity.cars indexes.
     */
    private class CarItem
    {
        String carName;
        String registrationNumber;
    }

    /**
     * Shows a long toast at the top of the screen, using MainActivity.instance as context; any
     * exception while building or showing it is printed and otherwise ignored, so callers never
     * see a failure.
     */
    public static void showToast(String text)
    {
        try
        {
            Toast toast = Toast.makeText(MainActivity.instance, text, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP , 0, 0);
            toast.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Applies the stored app locale before inflating so the layout's strings resolve in that
     * language; if inflation throws, the error is logged and null is returned, leaving the
     * fragment without a view.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (MainActivity.instance != null)
            Common.setLocale(MainActivity.instance, Common.appLocale);
        View result = null;
        try {
            result = inflater.inflate(R.layout.fragment_cars, container, false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            DebugLog.logInfo(MainActivity.TAG, "CarsFragment onCreateView() Exception");
            ErrorLog.log("CarsFragment onCreateView() Exception e:"+e.toString());
        }

        return result;
    }

    /**
     * Stops the clock timer and drops the BLE listener registration, but only while the listener
     * is still this fragment, so a listener set later by another screen is left in place.
     */
    @Override
    public void onDestroyView() {   //Called when the fragment's view hierarchy is removed from the activity.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (BleController.uiListener == this) BleController.uiListener = null;
        super.onDestroyView();
    }

    /**
     * The test-settings item is consumed here with no action; other items fall through to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_test_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the list first and then the title; an exception from either is printed and the screen
     * is left partly set up.
     */
    void setupView()
    {
        try {
            initList();
            updateActiveCarTitle();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }


    /**
     * Created in onResume and cancelled in onPause and onDestroyView; a new Timer is made on each
     * resume because a cancelled java.util.Timer cannot schedule further tasks.
     */
    Timer timer;
    Button addCarButton;
    TextView activeCarView;
    TextView currentTimeView;
    RecyclerView recyclerView;
    RecyclerListAdapter adapter;

    /**
     * Time of the last click that passed the 3000 ms BLE gate in onItemClick; starting at 0 lets
     * the first click always pass.
     */
    long lastClickTime = 0;
    /**
     * reloadCarItems runs first so getItemCount already sees the cars when the adapter is
     * attached.
     */
    void initList()
    {
        DebugLog.logInfo(MainActivity.TAG, "CarsFragment initList()");
        reloadCarItems();
        try {
            adapter = new RecyclerListAdapter(MainActivity.instance, this);
            recyclerView.setHasFixedSize(true);

            recyclerView.setAdapter(adapter);
            LinearLayoutManager linearLayoutManager  = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(linearLayoutManager);

            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(MainActivity.instance, linearLayoutManager.getOrientation());
            dividerItemDecoration.setDrawable(ContextCompat.getDrawable(MainActivity.instance, R.drawable.divider));
            // Removing the decoration at index 0 first keeps repeated calls of initList from
            // stacking a second divider.
            if(recyclerView.getItemDecorationCount() > 0)
                recyclerView.removeItemDecorationAt(0);
            recyclerView.addItemDecoration(dividerItemDecoration);

            ItemTouchHelper.Callback callback = new ItemTouchCallback(adapter)
            {
                @Override
                public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState)
                {
                    super.onSelectedChanged(viewHolder, actionState);
                    DebugLog.logInfo(MainActivity.TAG, "ItemTouchHelper.Callback onSelectedChanged() actionState:" +actionState);
                    // Picking a row up snapshots the list and the active car's id; returning to
                    // idle after a drag decides whether the new order is saved.
                    if(actionState == ItemTouchHelper.ACTION_STATE_DRAG)
                    {
                        pullItem();
                    }
                    else if(actionState == ItemTouchHelper.ACTION_STATE_IDLE)
                    {
                        onItemDrop();
                    }
                }

                // Runs when a dragged row is released; rebinding every row refreshes the "N. name"
                // numbering and the active-row highlight for the new order.
                @Override
                public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                    super.clearView(recyclerView, viewHolder);
                    DebugLog.logInfo(MainActivity.TAG, "ItemTouchHelper.Callback clearView() ");
                    try {
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }

                }

                // Swipe flags of 0 mean rows cannot be swiped away; only vertical dragging is
                // allowed.
                @Override
                public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                    // drag up and down, no swipe
                    return ItemTouchHelper.Callback.makeMovementFlags(3, 0);
                }
            };
            itemTouchHelper = new ItemTouchHelper(callback);
            itemTouchHelper.attachToRecyclerView(recyclerView);

        }
        catch (Exception e)
        {
            e.printStackTrace();
            DebugLog.logInfo(MainActivity.TAG, "CarsFragment initList() Exception: " + e);
        }
    }

    /**
     * Reads rows straight from the fragment's carItems list, so that list must be reloaded before
     * notifyDataSetChanged for changes to show; the constructor arguments are not kept.
     */
    class RecyclerListAdapter extends RecyclerView.Adapter<RecyclerListAdapter.ItemViewHolder> implements ItemTouchAdapter
    {
        public RecyclerListAdapter(Context context, CarsListener listener)
        {
        }

        @Override
        public void onItemDismiss(int position)
        {
        }

        /**
         * Called for each step of a drag; the data is swapped first so that notifyItemMoved
         * reports a move already present in the lists. Returning true tells ItemTouchHelper the
         * move was accepted, even when moveItem caught an exception.
         */
        @Override
        public boolean onItemMove(int fromPosition, int toPosition)
        {
            try
            {
                moveItem(fromPosition, toPosition);
                notifyItemMoved(fromPosition, toPosition);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public int getItemCount() {
            return carItems.size();
        }

        public CarItem getItem(int position)
        {
            return carItems.get(position);
        }


        /**
         * Holds the views of one row; the edit icon and the whole row send taps to the fragment's
         * onClick, which reads the tags set in onBindViewHolder.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder
        {
            TextView carNameView;
            TextView registrationView;
            ImageView connectionIcon;
            ImageView editIcon;
            LinearLayout itemLayout;

            public ItemViewHolder(View itemView) {
                super(itemView);
                try {
                    carNameView = (TextView) itemView.findViewById(R.id.textView_carslistitem_car_name);
                    registrationView = (TextView) itemView.findViewById(R.id.textView_carslistitem_registration_nr);
                    connectionIcon = (ImageView) itemView.findViewById(R.id.imageView_connection_type_bt);
                    editIcon = (ImageView) itemView.findViewById(R.id.imageView_editCar);
                    itemLayout = (LinearLayout) itemView.findViewById(R.id.linearLayout_car_item);

                    editIcon.setOnClickListener(CarsFragment.this);
                    itemLayout.setOnClickListener(CarsFragment.this);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    DebugLog.logInfo(MainActivity.TAG, "CarsFragment ItemViewHolder() Exception:"+e.toString());
                }
            }

            /**
             * Highlights the row in light gray while it is picked up; onItemClear resets it to
             * color 0, which is fully transparent.
             */
            @Override
            public void onItemSelected()
            {
                itemView.setBackgroundColor(Color.LTGRAY);
            }

            @Override
            public void onItemClear()
            {
                itemView.setBackgroundColor(0);
            }
        }

        /**
         * Row numbering is 1-based: position 0 shows "1. " before the car name.
         */
        @Override
        public void onBindViewHolder(final ItemViewHolder holder, final int position) {
            try {
                CarItem item = getItem(position);

                String carNameText = (position + 1) + ". " + item.carName;
                holder.carNameView.setText(carNameText);
                holder.registrationView.setText(item.registrationNumber);

                // Only the row whose position equals MainActivity.activeCarIndex counts as active.
                // That row alone gets a clickable connection icon, a visible edit icon and the
                // active background. Other rows have their icon listener removed because a
                // recycled holder may still carry one from an earlier binding.
                boolean isActiveVehicle = false;
                try
                {
                    if(position == MainActivity.activeCarIndex)
                        isActiveVehicle = true;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                if(isActiveVehicle)
                    holder.connectionIcon.setOnClickListener(CarsFragment.this);
                else
                {
                    holder.connectionIcon.setOnClickListener(null);
                    holder.connectionIcon.setClickable(false);
                }

                if(isActiveVehicle)
                    holder.editIcon.setVisibility(View.VISIBLE);
                else
                    holder.editIcon.setVisibility(View.INVISIBLE);

                if(isActiveVehicle)
                    holder.itemLayout.setBackgroundResource(R.drawable.edit_car_active_background);
                else
                    holder.itemLayout.setBackgroundResource(R.drawable.edit_car_background);

                holder.itemLayout.invalidate();

                // tag: position in the upper bits, action (1 edit, 4 bluetooth, 6 select) in the low byte
                holder.editIcon.setTag(position<<8|1);
                // A tap on this icon only acts while the row is still the active car, which
                // onClick checks again.
                holder.connectionIcon.setTag(position<<8|4);
                holder.itemLayout.setTag(position<<8|6);
                boolean carInRange = false;

                if(isActiveVehicle)
                    carInRange = BleController.deviceInRange;

                // The icon's image follows whether a BLE device is connected for this car's id.
                // The icon is shown only when a paired index of 0 or more exists for that id;
                // INVISIBLE keeps its space in the layout.
                boolean isConnected = (BleController.getBLEConnectedDeviceForVehicleID(MainActivity.getCarId(position)) != null);
                boolean isPairedToTablet = BleController.getPairedIndexForVehicleID(MainActivity.instance,MainActivity.getCarId(position)) >= 0;

                if(isConnected)
                    holder.connectionIcon.setImageResource(R.drawable.icon_rw_white);
                else
                    holder.connectionIcon.setImageResource(R.drawable.icon_rw_white_out_of_range);

                if (isPairedToTablet)
                    holder.connectionIcon.setVisibility(View.VISIBLE);
                else
                    holder.connectionIcon.setVisibility(View.INVISIBLE);

            }
            catch (Exception e)
            {
                e.printStackTrace();
                DebugLog.logInfo(MainActivity.TAG, "CarsFragment RecyclerListAdapter onBindViewHolder() Exception: "+e);
            }
        }

        /**
         * Inflates one row without attaching it, since RecyclerView adds the view to the parent
         * itself.
         */
        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.cars_list_item, parent, false);
            ItemViewHolder vh = new ItemViewHolder(item);
            return vh;
        }
    };

    /**
     * hasMoved turns true on the first move after pullItem; dragStartPosition keeps that first
     * move's source and dragCurrentPosition the latest target.
     */
    boolean hasMoved = false;
    int dragStartPosition = 0;
    int dragCurrentPosition = 0;
    /**
     * True from drag start to drop; while set, refreshUI2 leaves the list alone.
     */
    boolean isPulled = false;
    int pulledCarId = -1; //Lai veletak saglaba tur origigalo automashinu kura ir PULLED, ieleec reorderedCars un pec tam atjauno MainActivity.activeCarIndex no +-
    /**
     * Saves only when there are at least two cars, a move happened and the row ended away from its
     * start. For example, moves 0→1 then 1→2 give start 0 and current 2, so the order is saved;
     * moves 0→1 then 1→0 end at 0, so nothing is saved. On save, MainActivity.cars is replaced by
     * the reordered copy, the active index follows the car chosen before the drag, and settings
     * are written.
     */
    void onItemDrop() {
        DebugLog.logInfo(MainActivity.TAG, "CarsFragment onItemDrop()");
        isPulled = false;
        if(MainActivity.instance != null && MainActivity.cars != null && MainActivity.cars.size() > 1 && hasMoved && dragCurrentPosition != dragStartPosition )
        {
            DebugLog.logInfo(MainActivity.TAG, System.currentTimeMillis()+"CarsFragment onItemDrop() save new cars order");
            MainActivity.cars.clear();
            MainActivity.cars.addAll(reorderedCars);
            reorderedCars.clear();
            restoreSelection();
            pulledCarId = -1;
            Common.saveSettings(MainActivity.instance);
        }
    }

    private ItemTouchHelper itemTouchHelper;

    /**
     * Makes the tapped row the active car, saves it, and animates the title from the old car's
     * label to the new one; onClick calls it with a null adapterView and always gets true back.
     */
    public boolean onItemClick(AdapterView<?> adapterView, View v, int pos, long l) {
        String oldActiveVehicleLabel = HomeFragment.getActiveVehicleLabel();
        int oldCarIndex = MainActivity.activeCarIndex;
        MainActivity.activeCarIndex = pos;
        Common.saveSettings(getActivity());
        boolean isNewCarClicked = MainActivity.activeCarIndex != oldCarIndex;

        recyclerView.invalidate();
        if(MainActivity.instance != null)
            MainActivity.instance.refreshConnectionType();

        try {
            String newActiveVehicleLabel = HomeFragment.getActiveVehicleLabel();

            HomeFragment.animateVehicleNameChange(
                    activeCarView,
                    oldActiveVehicleLabel,
                    newActiveVehicleLabel
            );
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try {
            long currentTimeMillis = System.currentTimeMillis();
            long timeSinceLastClick = currentTimeMillis - lastClickTime;
            if(BleController.isBLEUse() && (BleController.isJokerFunction() || BleController.isPilotFunction())   )
            {
                boolean isPaired = BleController.getPairedIndexForVehicleID(MainActivity.instance, MainActivity.getActiveCarId()) >= 0;
                if(isPaired)
                {
                    BleController.checkBTAdapterOn(MainActivity.instance);
                }
            }

            if(isNewCarClicked)
                BleController.lastConnectSoundTime = System.currentTimeMillis();

            // The BLE work runs only when a different car is chosen or more than 3000 ms have
            // passed since the last run. For example, tapping the same car 2 s after a run skips
            // this block but still calls refreshUI2; tapping it again at 4 s runs it.
            if(isNewCarClicked || timeSinceLastClick > 3000) {
                try{
                    // For a new car, the old car's persistent connection is stopped using the id
                    // from oldCarIndex, and the broadcast receiver is unregistered before the new
                    // active car's BLE state is updated. The in-range and connected flags are then
                    // reset to false.
                    if(isNewCarClicked)
                    {
                        BleController.sendBLEPersistConnStop(MainActivity.instance,MainActivity.getCarId(oldCarIndex));
                        BleController.unregisterBroadcastReceiver();
                    }
                    if(BleController.isBLEUse() && (BleController.isJokerFunction() || BleController.isPilotFunction())   )
                    {
                        BleController.updateBLEStateForVehicleID(MainActivity.instance, MainActivity.getActiveCarId(), true);
                    }

                    if(isNewCarClicked)
                    {
                        BleController.deviceInRange = false;
                        BleController.connected = false;
                        recyclerView.invalidate();
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                    DebugLog.logWarning(MainActivity.TAG, "CarsFragment onItemClick() Exception:" +e.toString());
                }

                if(isNewCarClicked)
                {
                    try {
                                            }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                DebugLog.logInfo(MainActivity.TAG, "CarsFragment onItemClick() settingsSave");
                Common.saveSettings(MainActivity.instance);
                adapter.notifyDataSetChanged();

                // The list is rebound now and again after 1000 ms. The no-argument Handler uses
                // this thread's Looper, so the second pass also runs on the UI thread and lets
                // rows read BLE state again after a second.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            adapter.notifyDataSetChanged();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            DebugLog.logInfo(MainActivity.TAG, "CarsFragment onItemClick() postDelayed Exception:" +e.toString());
                        }
                    }
                }, 1000);

                // Updated only when the gated block ran, so the 3000 ms window counts from the
                // last full run, not from the last tap.
                lastClickTime = currentTimeMillis;
            }
            refreshUI2();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Opens the edit-car screen through Navigator with true; the row edit icon calls
     * MainActivity.openAddCar(false) instead.
     */
    void openAddCar()
    {
        Navigator.openEditCarFragment(MainActivity.instance, true);
    }

    /**
     * Cancelling here and creating a new timer in onResume keeps the clock ticking only while the
     * screen is in front.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        try{
            timer.cancel();
        }
        catch (Exception e)
        {

        }
    }

    /**
     * All three lists get the same swap so their indexes stay aligned: carItems for display,
     * reorderedCars for the copy applied on drop, and MainActivity.cars itself.
     */
    void moveItem(int oldPos, int newPos)
    {
        DebugLog.logInfo(MainActivity.TAG, "CarsFragment onItem_Move() fromPosition:"+oldPos+"   toPosition:"+newPos);
        try {
            if(!hasMoved)
                dragStartPosition = oldPos;
            dragCurrentPosition = newPos;

            hasMoved = true;

            Collections.swap(carItems,oldPos,newPos);
            Collections.swap(reorderedCars, oldPos, newPos);
            Collections.swap(MainActivity.cars, oldPos, newPos);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs when a drag starts. It clears hasMoved, records the id of the currently active car and
     * copies MainActivity.cars into reorderedCars; with no cars, the copy is left as it was.
     */
    void pullItem()
    {
        DebugLog.logInfo(MainActivity.TAG, "CarsFragment onItem_Pull()");
        isPulled = true;
        hasMoved = false;
        pulledCarId = MainActivity.getCarId(MainActivity.activeCarIndex);
        if(MainActivity.cars.size() > 0)
        {
            reorderedCars.clear();
            reorderedCars.addAll(MainActivity.cars);
        }

        DebugLog.logInfo(MainActivity.TAG, "CarsFragment onItemPull() pulledCarID: "+pulledCarId);
    }

    /**
     * Starts the clock with a 1000 ms delay and a 1000 ms period, then rebuilds the rows from
     * MainActivity.cars so changes made while the screen was away show.
     */
    @Override
    public void onResume()
    {
        DebugLog.logInfo(MainActivity.TAG, "CarsFragment onResume()");
        super.onResume();
        try {
            timer = new Timer();
            timer.schedule(new RefreshTimerTask(), 1000, 1000);
            carItems.clear();
            reloadCarItems();
            recyclerView.invalidate();
            adapter.notifyDataSetChanged();
            updateActiveCarTitle();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Timer tasks run on the timer's own thread, so the text update is posted to the UI thread;
     * nothing is posted while MainActivity.instance is null.
     */
    class RefreshTimerTask extends TimerTask
    {
        @Override
        public void run() {
            if (MainActivity.instance != null) {
                MainActivity.instance.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateCurrentTime();
                    }
                });
            }
        }
    }

    void updateCurrentTime()
    {
        if(currentTimeView != null)
            currentTimeView.setText(Common.getCurrentDate()+ " "+ Common.getCurrentTime());
    }


    /**
     * While a row is being dragged this does nothing, so the list is not reloaded and rebound
     * under the dragged row; otherwise the rows are rebuilt from MainActivity.cars and rebound.
     */
    void refreshUI2()// called on Bluetooth connect and on new car selected
    {
        DebugLog.logInfo(MainActivity.TAG, "CarsFragment refreshUI()");
        try {
            if (!isPulled) {
                DebugLog.logInfo(MainActivity.TAG, "CarsFragment refreshUI() call updateList() notifyDataSetChanged()");

                reloadCarItems();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Finds the car whose position field equals pulledCarId and makes its index active. For
     * example, if the car recorded as 7 sat at index 0 and was dragged to index 2, activeCarIndex
     * becomes 2. When no car matches, activeCarIndex and pulledCarId stay unchanged.
     */
    void restoreSelection(){
        try {
            if(MainActivity.cars.size() > 0)
            {
                for(int i = 0; i< MainActivity.cars.size(); i++)
                {
                    if(MainActivity.cars.get(i).position == pulledCarId)
                    {
                        MainActivity.activeCarIndex = i;
                        pulledCarId = -1;
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Posts refreshUI2 to the UI thread, so callers on any thread get the list rebuilt there;
     * nothing happens while MainActivity.instance is null.
     */
    @Override
    public void refresh() {
        if(MainActivity.instance != null)
        {
            MainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshUI2();
                }
            });
        }
    }

    @Override
    public void onPairResult(int newRangeIndex) {

    }

    /**
     * Views without a tag are ignored.
     */
    @Override
    public void onClick(View v) {
        if(v.getTag() == null)
            return;
        int lastTag = (int)v.getTag();
        // The tag is split back into row and action. For example, an edit icon bound at position 2
        // has tag 2<<8|1 = 513, so carIndex is 513>>8 = 2 and action is 513&0xff = 1. Actions 1
        // and 4 only act on the active car, and any other action value does nothing.
        int carIndex = lastTag >> 8;
        int action = lastTag & 0xff;
        DebugLog.logInfo(MainActivity.TAG, "CarsFragment onClick() tag: "+action );

        int i = action;
        switch (i) {
            case 1: //editCar
                if (carIndex == MainActivity.activeCarIndex) {
                    if(MainActivity.instance != null)
                        MainActivity.instance.openAddCar(false);
                }
                break;
            case 4: //BT

                if (carIndex == MainActivity.activeCarIndex) {
                    int carId = -1;

                    if (MainActivity.instance != null && MainActivity.activeCarIndex >= 0) {
                        String text = null;
                        try
                        {
                            carId = MainActivity.getCarId(carIndex);
                            boolean isPaired = BleController.getPairedIndexForVehicleID(MainActivity.instance,carId) >= 0;
                            // Without the Bluetooth adapter on or a pairing for this car, no toast
                            // appears. Otherwise the message depends on whether the pilot or joker
                            // function is on, then on whether BLE is in use, then on whether the
                            // device is in range, and #vehicleName# is replaced by the active
                            // car's name.
                            if(!BleController.checkBTAdapterOn(MainActivity.instance) || !isPaired)
                                return;
                            if(BleController.isPilotFunction() || BleController.isJokerFunction())
                            {
                                if(BleController.isBLEUse())
                                {
                                    if(BleController.deviceInRange)
                                        text = MainActivity.instance.getResources().getString(R.string.STR_CAR_EDIT_BLE_INFO_IN_RANGE);
                                    else
                                        text = MainActivity.instance.getResources().getString(R.string.STR_CAR_EDIT_BLE_INFO_NOT_IN_RANGE);
                                }
                                else
                                    text = MainActivity.instance.getResources().getString(R.string.STR_CAR_EDIT_BLE_INFO_USE_BT_OFF);
                            }
                            else
                                text = MainActivity.instance.getResources().getString(R.string.STR_CAR_EDIT_BLE_INFO_JOKERE_AND_PILOT_OFF);

                            if(text != null)
                            {
                                text = text.replace("#vehicleName#", MainActivity.getActiveCarName());
                                showToast(text);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                break;
            case 6:
                try {
                    onItemClick(null, v, carIndex, 0);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }

                break;
        }

    }


    @Override    //kad tiek sakrauts fragments
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers this fragment so BLE events reach refresh and the pair callbacks.
        BleController.uiListener = this;

        // Views are looked up in the activity's view tree, which holds this fragment's inflated
        // layout once it is attached.
        recyclerView = getActivity().findViewById(R.id.recyclerView_cars);

        currentTimeView = getActivity().findViewById(R.id.textView_cars_current_time);
        activeCarView = getActivity().findViewById(R.id.textView_cars_active_car);
        addCarButton = getActivity().findViewById(R.id.button_add_car);
        try {
            addCarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAddCar();
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Clamps a stale active index to the last car. For example, with 3 cars and index 5 the
        // index becomes 2 and is saved; with no cars it becomes -1.
        if(MainActivity.activeCarIndex > MainActivity.cars.size() -1) {
            MainActivity.activeCarIndex = MainActivity.cars.size() - 1;
            Common.saveSettings(MainActivity.instance);
        }

        setupView();
        updateCurrentTime();
    }

    /**
     * Static, so this drag copy is shared by every instance of the fragment and outlives it.
     */
    public static Vector<ButtonConfig> reorderedCars = new Vector<>();

    ArrayList<CarItem> carItems = new ArrayList<>();
    /**
     * Rebuilds carItems in the same order as MainActivity.cars, using each ButtonConfig's name for
     * the title and its text for the registration line.
     */
    void reloadCarItems()
    {
        try {
            carItems.clear();
            for (int i = 0; i < MainActivity.cars.size(); i++) {
                ButtonConfig b = MainActivity.cars.get(i);
                CarItem item = new CarItem();
                item.carName = b.name;
                item.registrationNumber = b.text;
                carItems.add(item);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows the active car's label, or a fixed string when there are no cars; an exception, such
     * as a view not yet found, is printed and the title is left as it was.
     */
    void updateActiveCarTitle()
    {
        try {
            String title ="";
            if (MainActivity.cars.size() > 0) {
                title = HomeFragment.getActiveVehicleLabel();
            } else
                title = MainActivity.instance.getString(R.string.STR_ACTIVE_CAR_TITLE_WHEN_NO_CARS);
            activeCarView.setText(title);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
