/*
 * Reacts to connectivity broadcasts by opening the WAMP chat connection through Sync when a
 * network is present and no client exists yet, passing itself as the callback target; the three
 * callbacks do nothing here.
 */
package tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ReseauReceiver extends BroadcastReceiver implements Sync.WampConnected, Sync.WampRecupListConv, Sync.WampRecupDerMsg {
    @Override
    public void onReceive(Context l_context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) l_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();

        // The wampclient null test keeps repeated broadcasts from opening a second connection; a
        // failure is only printed, and the next broadcast tries again.
        if (network != null && Sync.wampclient == null) {
            try {
                Sync.connect_wamp(l_context, this);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void WampConnected() {
    }

    @Override
    public void WampRecupListConv() {
    }

    @Override
    public void WampRecupDerMsg() {
    }
}
