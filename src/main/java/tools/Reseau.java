/*
 * Two network checks. One delegates to Misc.verifie_reseau; the other asks ConnectivityManager
 * whether the active network is a connected Wi-Fi or Ethernet link.
 */
package tools;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Vérifications de la connexion réseau
 */
public class Reseau {

    /**
     * Une connexion réseau est active (les appelants passent leur activité)
     */
    public static boolean verif_co(Context context) {
        // The context must be an Activity, or the cast throws ClassCastException.
        return Misc.verifie_reseau((Activity) context);
    }

    /**
     * Connecté par le réseau local : Wi-Fi ou Ethernet
     */
    public static boolean verif_lan(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netinfo = cm.getActiveNetworkInfo();

        // No active network gives null and therefore false; a connected mobile data network also
        // gives false.
        return netinfo != null && netinfo.isConnected()
                && (netinfo.getType() == ConnectivityManager.TYPE_WIFI || netinfo.getType() == ConnectivityManager.TYPE_ETHERNET);
    }
}
