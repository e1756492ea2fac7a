package receivers;

import android.content.BroadcastReceiver;

/** Base of the receivers that the alarm wakes. */
public abstract class WakefulReceiverBase extends BroadcastReceiver {
}
