/*
 * Keeps a WAMP chat connection open in an Android service and turns incoming chat traffic into
 * status-bar notifications. onStartCommand stores this instance and its base context in static
 * fields and asks Sync to connect. Once Sync reports the connection through WampConnected, the
 * service subscribes to messages, replies to chat requests, new requests and connection closing.
 * The static WampSubRepDem and WampSubNouvDem act through those fields, so before onStartCommand
 * has run they pass nulls to Sync. Message notifications are built from the dialogue list stored
 * in FILE_CHAT_DIAL.
 */
package tools;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import fr.syverio.amicare_s_pps.ChatActivity;
import fr.syverio.amicare_s_pps.DetailsChatActivity;
import fr.syverio.amicare_s_pps.R;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatService extends Service implements Sync.WampConnected, Sync.WampEcouteMsg, Sync.WampEcouteRepDem, Sync.WampEcouteNouvDem, Sync.WampEcouteFermCnx {
	/**
	 * Static so the static subscribe methods can reach the running service; each start command
	 * overwrites them with the current instance.
	 */
	private static Sync.WampConnected delegate_wampconnected = null;
	private static Sync.WampEcouteMsg delegate_wampecoutemsg = null;
	private static Sync.WampEcouteRepDem delegate_wampecouterepdem = null;
	private static Sync.WampEcouteNouvDem delegate_wampecoutenouvdem = null;
	private static Sync.WampEcouteFermCnx delegate_wampecoutefermcnx = null;
	private static Context base_context = null;

	/**
	 * No binding is offered; the service is only started.
	 */
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("TCHAT", "onStartCommand -- DEBUT");

		delegate_wampconnected = this;
		delegate_wampecoutemsg = this;
		delegate_wampecouterepdem = this;
		delegate_wampecoutenouvdem = this;
		delegate_wampecoutefermcnx = this;

		base_context = getBaseContext();

		Sync.connect_wamp(base_context, this);

		// If the system kills the process, the service is not recreated until something starts it
		// again.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Unsubscribes from messages and from chat requests through Sync; it needs none of the static
	 * fields.
	 */
	public static void WampUnsub(){
		Log.i("TCHAT", "WampUnsub -- Chat Service -- DEBUT");

		Sync.wamp_unsub();

		Sync.wamp_unsub_dem();
	}

	@Override
	public void WampConnected(){
		Log.i("TCHAT", "WampConnected -- Chat Service -- DEBUT");

		Sync.wamp_ecoute_msg(this, this, getBaseContext());
		Sync.wamp_ecoute_rep_dem(this, this, getBaseContext());
		// The last two subscriptions pass the static fields rather than this; after onStartCommand
		// both name the same instance.
		Sync.wamp_ecoute_nouv_dem(delegate_wampecoutenouvdem, delegate_wampconnected, base_context);
		Sync.wamp_ecoute_ferm_cnx(delegate_wampecoutefermcnx, delegate_wampconnected, base_context);
	}

	public static void WampSubRepDem(){
		Log.i("TCHAT", "WampSubRepDem -- Chat Service -- DEBUT");

		Sync.wamp_ecoute_rep_dem(delegate_wampecouterepdem, delegate_wampconnected, base_context);
	}

	public static void WampSubNouvDem(){
		Log.i("TCHAT", "WampSubNouvDem -- Chat Service -- DEBUT");

		Sync.wamp_ecoute_nouv_dem(delegate_wampecoutenouvdem, delegate_wampconnected, base_context);
	}

	public void aff_mess(JSONObject msg){
		try {

			// The stored dialogue list is reread for every message; if it can't be parsed, no
			// notification is shown.
			JSONArray l_dial = new JSONArray(Data.lire(Constants.FILE_CHAT_DIAL, this));

			JSONObject dial;

			JSONObject nv_dial = null;
			for (int i = 0; i < l_dial.length(); i++) {
				dial = l_dial.getJSONObject(i);

				// The last dialogue whose suc_ser equals the message's sda_suc is used; a message
				// for no stored dialogue shows nothing.
				if(dial.getInt("suc_ser") == msg.getInt("sda_suc"))
					nv_dial = l_dial.getJSONObject(i);
			}

			if(nv_dial != null) {
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
						.setAutoCancel(true)
						.setSmallIcon(R.drawable.ic_launcher_notif)
						.setContentTitle(msg.getString("sda_pseudo"))
						.setContentText(msg.getString("sda_mess"));

				Intent intent = new Intent(this, DetailsChatActivity.class);
				intent.putExtra("dialogue", nv_dial.toString());

				// The dialogue id is the request code, so each dialogue's notification keeps its
				// own "dialogue" extra.
				PendingIntent pendingIntent = PendingIntent.getActivity(this, msg.getInt("sda_suc"), intent, PendingIntent.FLAG_UPDATE_CURRENT);

				builder.setContentIntent(pendingIntent);

				int notif_id = msg.getInt("sda_suc");// marche que pour un chat 1:1

				NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

				// Reusing the dialogue id replaces that dialogue's earlier notification instead of
				// adding another.
				manager.notify(notif_id, builder.build());

				// The badge is set to 1, not incremented, however many messages arrive.
				ShortcutBadger.applyCount(getApplicationContext(), 1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*Wamp*/
	@Override// réception WAMP d'un message
	public void WampEcouteMsg(JSONObject msg) {
		Log.i("TCHAT", "WampEcouteMsg -- Chat Service -- DEBUT");
		aff_mess(msg);
	}

	@Override// réception WAMP d'une réponse à une demande de chat (notification)
	public void WampEcouteRepDem(JSONObject msg) {
		Log.i("TCHAT", "WampEcouteRepDem -- Chat Service -- DEBUT");

		try {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
					.setAutoCancel(true)
					.setSmallIcon(R.drawable.ic_launcher_notif)
					.setContentTitle(getResources().getString(R.string.TR_LISTE_CHAT_6));

			Intent intent = new Intent(this, ChatActivity.class);

			// Request code 1 keeps it apart from the contact requests' one (0, with the "contact" extra)
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			builder.setContentIntent(pendingIntent);

			// Offset by 11 from the conversation id, e.g. id_conv 4 posts notification 15.
			int notif_id = msg.getInt("id_conv") + 11;

			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			manager.notify(notif_id, builder.build());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override// réception WAMP d'une nouvelle demande de chat (notification sauf si déjà répondue)
	public void WampEcouteNouvDem(JSONObject msg) {
		Log.i("TCHAT", "WampEcouteNouvDem -- Chat Service -- DEBUT");
		try {

			boolean aff_notif = true;

			if(Data.existe(Constants.FILE_CHAT_DIAL, this)) {
				try {
					JSONArray l_dial = new JSONArray(Data.lire(Constants.FILE_CHAT_DIAL, ChatService.this));

					if (l_dial.length() > 0) {
						JSONObject dial;

						for (int i = 0; i < l_dial.length(); i++) {
							dial =  l_dial.getJSONObject(i);

							// The notification is dropped when a stored dialogue links the same
							// two chat ids, in either order, and its suc_ddem_rep holds more than
							// one character.
							if(((dial.getInt("suc_id_tchat") == msg.getInt("id_tchat") && dial.getInt("suc_id_tchat_autre") == msg.getInt("id_tchat_inv")) || (dial.getInt("suc_id_tchat") == msg.getInt("id_tchat_inv") && dial.getInt("suc_id_tchat_autre") == msg.getInt("id_tchat"))) && dial.getString("suc_ddem_rep").length() > 1)
								aff_notif = false;
						}
					}

				} catch (JSONException e) {
					// If the stored list can't be read, the notification is still shown.
					e.printStackTrace();
				}
			}

			if(aff_notif) {
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
						.setAutoCancel(true)
						.setSmallIcon(R.drawable.ic_launcher_notif)
						.setContentTitle(getResources().getString(R.string.TR_LISTE_CHAT_12));

				Intent intent = new Intent(this, ChatActivity.class);
				intent.putExtra("contact", true);

				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

				builder.setContentIntent(pendingIntent);

				int notif_id = msg.getInt("id_util") + 11;// unique pour cette demande

				NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

				manager.notify(notif_id, builder.build());

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void WampEcouteFermCnx(JSONObject msg) {
		// Connection closing is only logged; no resubscription happens here.
		Log.i("TCHAT", "WampEcouteFermCnx -- Chat Service -- DEBUT");
	}
}
