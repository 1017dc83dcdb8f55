/*
 * Handles a broadcast carrying a key event by showing the event's action code in a long toast,
 * then aborting the broadcast.
 */
package elija.android.hebrew.voice.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Toast;

/**
 * Responsible of catching the Bluetooth button of the headset.
 */
public class BlueTooth_Receiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        Toast.makeText(context, "" + event.getAction(), Toast.LENGTH_LONG).show();
        // This only takes effect for an ordered broadcast, where it keeps receivers of lower
        // priority from getting the event.
        this.abortBroadcast();
    }
}
