/*
 * Keeps up to 50 history entries in the static entries vector, newest at index 0, and persists
 * them in SharedPreferences as a ring of 50 numbered slots. Slot i stores the keys id, ack, dat,
 * tim, code and carName with i appended, and idx records the slot last written. The constructor
 * sets the static instance and calls load, which rebuilds entries from the slots and sets index to
 * the next slot to write. addEntry stamps the current date and time and calls insertEntry, which
 * stores entry 0 in slot index via save and then moves index on. getAckText and getCommandText
 * turn ack and event codes into localized strings from MainActivity's resources.
 */
package com.obtera.ds.tytanbt;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import app.screens.DebugLog;
import app.screens.PackageNames;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class HistoryManager {

    /**
     * A non-static inner class, so each entry is created through a HistoryManager, as addEntry
     * does with instance.
     */
    public class HistoryEntry
    {
        public int      eventId = 0;
        /**
         * Defaults to -1, the value HistoryFragment treats as having no ack.
         */
        public int      ack = -1;
        public String   date = "";
        public String   time = "";
        public String   code = "";
        public String   carName = "";

        HistoryEntry(int eventId_, int ack_, String date_, String time_, String code_, String carName_)
        {
            eventId = eventId_;
            ack = ack_;
            date = date_;
            time = time_;
            code = code_;
            carName = carName_;
        }
    }

    public static HistoryManager instance = null;
    /**
     * The initial capacity of 50 matches the slot limit; HistoryFragment reads this list directly.
     */
    public static Vector<HistoryEntry> entries = new Vector<HistoryEntry>(50);

    HistoryManager(Context c)
    {
        // Registers itself as the static instance, then replaces the contents of entries with the
        // stored history.
        instance = this;
        load(c);
    }

    /**
     * The next storage slot to write, kept in 0 to 49 by wrapping after 49.
     */
    public static int  index = 0;

    public void addEntry(Context context, int eventId, int ack, String carName)
    {
        // The date is formatted as yyyy-MM-dd and the time as HH:mm:ss, in the default locale and
        // time zone; the code field is left empty.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        final Calendar calendar = Calendar.getInstance();
        final Date date = new Date();
        calendar.setTime( date );

        // Uses the static instance, so a HistoryManager must have been constructed first.
        HistoryEntry  entry = instance.new HistoryEntry( eventId, ack, dateFormat.format(date), timeFormat.format(date), "", carName );
        insertEntry( context, entry );
    }

    public String getAckText(int ack)
    {
        int resId = 0;
        // Only ack values 1 to 13 map to a string; any other value, including -1, gives an empty
        // string without touching resources.
        switch( ack )
        {
            case 1: resId = R.string.STR_HISTORY_SMS_ACK_01; break;
            case 2: resId = R.string.STR_HISTORY_SMS_ACK_02; break;
            case 3: resId = R.string.STR_HISTORY_SMS_ACK_03; break;
            case 4: resId = R.string.STR_HISTORY_SMS_ACK_04; break;
            case 5: resId = R.string.STR_HISTORY_SMS_ACK_05; break;
            case 6: resId = R.string.STR_HISTORY_SMS_ACK_06; break;
            case 7: resId = R.string.STR_HISTORY_SMS_ACK_07; break;
            case 8: resId = R.string.STR_HISTORY_SMS_ACK_08; break;
            case 9: resId = R.string.STR_HISTORY_SMS_ACK_09; break;
            case 10: resId = R.string.STR_HISTORY_SMS_ACK_10; break;
            case 11: resId = R.string.STR_HISTORY_SMS_ACK_11; break;
            case 12: resId = R.string.STR_HISTORY_SMS_ACK_12; break;
            case 13: resId = R.string.STR_HISTORY_SMS_ACK_13; break;
        }
        if (resId == 0) return "";
        return getStringFromResources( resId );
    }

    public String getCommandText(int command)
    {
        int resId = 0;
        // Codes 5 and 16 share one string, as do 6 and 17; codes 1000 to 1012 use the SMS strings,
        // and any code not listed returns "?" without a resource lookup.
        switch( command )
        {
            case 1: resId = R.string.STR_HISTORY_COMMAND_NAME_CAR_STOP; break;
            case 2: resId = R.string.STR_HISTORY_COMMAND_NAME_CAR_STOP_END; break;
            case 3: resId = R.string.STR_HISTORY_COMMAND_NAME_GPS; break;
            case 4: resId = R.string.STR_HISTORY_COMMAND_NAME_STATUS; break;
            case 5: case 16: resId = R.string.STR_HISTORY_COMMAND_NAME_LOCK; break;
            case 6: case 17: resId = R.string.STR_HISTORY_COMMAND_NAME_UNLOCK; break;
            case 7: resId = R.string.STR_HISTORY_COMMAND_NAME_SERVICE; break;
            case 8: resId = R.string.STR_HISTORY_COMMAND_NAME_SERVICE_OFF; break;
            case 9: resId = R.string.STR_HISTORY_COMMAND_NAME_MEMORY; break;
            case 10: resId = R.string.STR_HISTORY_COMMAND_NAME_MEMORY_CLEAR; break;
            case 11: resId = R.string.STR_HISTORY_COMMAND_NAME_AUX_ON; break;
            case 12: resId = R.string.STR_HISTORY_COMMAND_NAME_AUX_OFF; break;
            case 13: resId = R.string.STR_HISTORY_COMMAND_NAME_SOFTWARE_VERSION; break;
            case 14: resId = R.string.STR_HISTORY_COMMAND_NAME_CONFIG_READ_GSM; break;
            case 15: resId = R.string.STR_HISTORY_COMMAND_NAME_CONFIG_WRITE_GSM; break;
            case 18: resId = R.string.STR_HISTORY_COMMAND_NAME_JOKER; break;

            case 1000: resId = R.string.STR_HISTORY_SMS_ACCUMULATOR_VOLTAGE; break;
            case 1001: resId = R.string.STR_HISTORY_SMS_ALARM; break;
            case 1002: resId = R.string.STR_HISTORY_SMS_CAR_STATUS; break;
            case 1003: resId = R.string.STR_HISTORY_SMS_POZYCJA; break;
            case 1004: resId = R.string.STR_HISTORY_SMS_SOFTWARE_VERSION; break;
            case 1005: resId = R.string.STR_HISTORY_SMS_LAST_GPS_POSITION; break;
            case 1006: resId = R.string.STR_HISTORY_SMS_MEMORY; break;
            case 1007: resId = R.string.STR_HISTORY_SMS_CONFIG_CONFIRMATION; break;
            case 1008: resId = R.string.STR_HISTORY_SMS_INFO; break;
            case 1009: resId = R.string.STR_HISTORY_SMS_CONFIG_READ; break;
            case 1010: resId = R.string.STR_HISTORY_SMS_OTHER; break;
            case 1011: resId = R.string.STR_HISTORY_SMS_IMMO_ALARM; break;
            case 1012: resId = R.string.STR_HISTORY_SMS_IMMO; break;

            default: return "?";
        }
        return getStringFromResources( resId );
    }

    String getStringFromResources(int resId)
    {
        // Stays empty when MainActivity has no instance or the lookup throws, so a missing string
        // shows as blank text.
        String ret_value = "";
        try {
            if ( MainActivity.instance != null ) {
                Resources resources = MainActivity.instance.getResources();
                ret_value = resources.getString(resId);
            }
        } catch (Exception e ) {
            DebugLog.logInfo(MainActivity.TAG, "getStringFromResources Exception");
        }
        return ret_value;
    }

    public void load(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PackageNames.HISTORY_PACKAGE, Context.MODE_PRIVATE);
        entries.clear();
        int id = 0;
        for (int i = 0; i<50; i++)
        {
            // Slots are read from 0 upward and reading stops at the first slot with no id, so the
            // first gap ends the history.
            id = prefs.getInt("id" + i, -1);
            int ack = prefs.getInt("ack" + i, -1);
            if (id < 0) break;

            String date = prefs.getString("dat" + i, "?");
            String time = prefs.getString("tim" + i, "?");
            String code = prefs.getString("code" + i, "?");
            String carName = prefs.getString("carName" + i, "?");
            HistoryEntry entry = new HistoryEntry(id, ack, date, time, code, carName);
            // Each entry is inserted at the front, so after the loop the highest slot read comes
            // first and slot 0 comes last.
            entries.insertElementAt(entry, 0);
        }
        // idx is the slot written last, so the next write goes to the slot after it, wrapping 49
        // to 0; with no entries index stays at idx, which is 0 by default.
        index = prefs.getInt("idx", 0);
        if (entries.size() > 0)
        {
            index ++;
            if (index >= 50) index = 0;
        }
        // With fewer than 50 entries the slots were filled in order from 0, so the front-insertion
        // order is already newest first.
        if (entries.size() < 50) return;

        // All slots are used: rotate so the most recently written entry comes first
        for (int i=0; i < index; i++)
        {
            // E.g. idx 4 gives index 5; the loaded order is slots 49 down to 0, and moving the
            // last entry to the front five times gives 4, 3, 2, 1, 0, 49 down to 5, newest first.
            HistoryEntry entry = entries.lastElement();
            entries.remove(entries.size() - 1);
            entries.insertElementAt(entry, 0);
        }
    }

    public void save(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PackageNames.HISTORY_PACKAGE, Context.MODE_PRIVATE);
        // Writes only the newest entry, entries.get(0), into slot index and records that slot as
        // idx, so entries must not be empty and the entry must already be inserted; each key is
        // committed on its own and synchronously.
        HistoryEntry e = entries.get(0);
        prefs.edit().putInt("id" + index, e.eventId).commit();
        prefs.edit().putInt("ack" + index, e.ack).commit();
        prefs.edit().putString("dat" + index, e.date).commit();
        prefs.edit().putString("tim" + index, e.time).commit();
        prefs.edit().putString("code" + index, e.code).commit();
        prefs.edit().putString("carName" + index, e.carName).commit();
        prefs.edit().putInt("idx", index).commit();
    }

    void insertEntry(Context context, HistoryEntry entry)
    {
        // Drops the oldest (last) entry when 50 are held, so the list stays at most 50 long.
        if (entries.size() >= 50)
        {
            entries.remove(entries.lastElement());
        }
        entries.insertElementAt(entry, 0);

        // Saved into the current slot before index moves on; once the ring is full that slot holds
        // the oldest stored entry, which is overwritten.
        save(context);

        index += 1;
        if (index >= 50) index = 0;
    }

}
