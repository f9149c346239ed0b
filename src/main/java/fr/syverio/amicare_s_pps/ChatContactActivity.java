/*
 * Shows the contact requests kept in a local file and lets the user accept or refuse each one, as
 * a fragment that implements the Sync callbacks it passes itself to. onResume either connects or
 * fetches and re-subscribes at once, and each WampRecupListCnx callback redraws the list from the
 * stored file. Tapping a row stores it in cour_dial and asks yes or no, and dial_list sends the
 * answer. WampEnvRepDem then refetches both lists and, on "O", sends an agreement payload.
 * WampRecupListConv closes the progress dialog and opens the details screen for the entry matching
 * cour_dial.
 */
package fr.syverio.amicare_s_pps;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Constants;
import tools.Data;
import tools.Format;
import tools.JSONComparator;
import tools.Sync;
import tools.VideAdapter;

public class ChatContactActivity extends Fragment implements Sync.WampConnected, Sync.WampRecupListCnx, Sync.WampEnvRepDem,
        Sync.WampRecupListConv, Sync.WampEcouteRepDem, Sync.WampEcouteNouvDem {

    private ListView listView;
    /**
     * Account id read from the PREFS_CNX preferences, 0 when none is stored; sent as id_util_inv
     * in the agreement payload.
     */
    int id_util = 0;
    /**
     * Created only on a yes answer; closed by WampRecupListConv once the matching conversation is
     * found, or when reading the answer's id fails.
     */
    public ProgressDialog charge_dial;
    /**
     * Entry last tapped in the list; null until the first tap, then read by dial_list,
     * WampEnvRepDem and WampRecupListConv.
     */
    public JSONObject cour_dial = null;
    /**
     * Built in onCreateView, registered in onResume and unregistered in onPause, so it must exist
     * before the first resume.
     */
    public BroadcastReceiver receiver;
    /**
     * One listener serves both buttons of the yes/no dialog: yes shows a progress dialog and sends
     * "O", no sends "N" and closes the dialog at once.
     */
    DialogInterface.OnClickListener dial_list = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    try {
                        // The progress dialog is shown before the send so that it already exists
                        // when the reply callbacks look for it.
                        charge_dial = ProgressDialog.show(getContext(), "", getResources().getString(R.string.TR_LISTE_CHAT_5), true);
                        Sync.wamp_env_rep_demande(getContext(), cour_dial.getInt("suc_ser"), "O", ChatContactActivity.this);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // getInt throws after the progress dialog is up, so it is closed here or
                        // it would stay on screen.
                        charge_dial.dismiss();
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    try {
                        Sync.wamp_env_rep_demande(getContext(), cour_dial.getInt("suc_ser"), "N", ChatContactActivity.this);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                    break;
            }
        }
    };

    /**
     * Only builds the connectivity receiver here; registering it waits for onResume so that it
     * follows the resume/pause pairing.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chat_contact, container, false);
        SharedPreferences settings = getContext().getSharedPreferences(Constants.PREFS_CNX, Context.MODE_PRIVATE);
        id_util = settings.getInt("id_compte", 0);
        listView = (ListView) rootView.findViewById(R.id.list_contact);
        enregistre_broadcast();
        return rootView;
    }

    /**
     * Whenever connectivity changes and an active network exists, the WAMP connection is started
     * again with this fragment as callback.
     */
    public void enregistre_broadcast() {
        // Enregister broadcast de connection/deconnection Wifi ou 3G
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                // Si connecté, réinitialiser la connexion
                if (networkInfo != null) {
                    try {
                        Sync.connect_wamp(getContext(), ChatContactActivity.this);
                    } catch (Exception e) {
                        // Any failure while reconnecting is only printed, so a network change
                        // never crashes the fragment.
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(receiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // With no client yet, connecting is enough: WampConnected does the fetch and the
        // subscriptions once the link is up.
        if (Sync.wampclient == null) {
            Sync.connect_wamp(getContext(), this);
        } else {
            // Récuperer les invitations
            Sync.wamp_recup_list_cnx(getContext(), this);
            // Se réabonner aux réponses et nouvelles demandes
            Sync.wamp_unsub_dem();
            // Follows wamp_unsub_dem, so the two subscriptions are set up anew on every resume, as
            // WampConnected also does.
            Sync.wamp_ecoute_rep_dem(this, this, getContext());
            Sync.wamp_ecoute_nouv_dem(ChatContactActivity.this, this, getContext());
        }
        // Draws whatever list is already stored, without waiting for the fetch started above.
        aff_list_cnx();
    }

    /**
     * Any reply to a request only triggers a new fetch of the request list.
     */
    public void WampEcouteRepDem(JSONObject rep) {
        Sync.wamp_recup_list_cnx(getContext(), this);
    }

    /**
     * Refetches the requests, then posts a notification unless a stored dialogue already links the
     * same two chat ids and has an answer date.
     */
    public void WampEcouteNouvDem(JSONObject rep) {
        Sync.wamp_recup_list_cnx(getContext(), this);
        //Afficher notification (si une autre discussion n'est pas en cours avec cette personne)
        try {
            // Stays true when the dialogue file is missing, empty or unreadable, so the
            // notification is shown in those cases.
            boolean aff_notif = true; // Par défaut, on affiche la notification
            if (Data.existe(Constants.FILE_CHAT_DIAL, getContext()) == true) {
                try {
                    JSONArray l_dial = new JSONArray(Data.lire(Constants.FILE_CHAT_DIAL, getContext()));
                    if (l_dial.length() > 0) {
                        for (int i = 0; i < l_dial.length(); i++) {
                            JSONObject dial = l_dial.getJSONObject(i);
                            // The pair matches in either order: rep id_tchat 5 and id_tchat_inv 9
                            // match a dialogue with 5/9 or with 9/5, and the match also needs
                            // suc_ddem_rep longer than one character.
                            if (((dial.getInt("suc_id_tchat") == rep.getInt("id_tchat") && dial.getInt("suc_id_tchat_autre") == rep.getInt("id_tchat_inv"))
                                    || dial.getInt("suc_id_tchat") == rep.getInt("id_tchat_inv") && dial.getInt("suc_id_tchat_autre") == rep.getInt("id_tchat"))
                                    && (dial.getString("suc_ddem_rep").length() > 1)) {
                                aff_notif = false;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (aff_notif == true) {
                // The notification carries only an icon and a title and disappears when tapped.
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getContext()).setAutoCancel(true).setSmallIcon(R.drawable.ic_launcher_notif)
                        .setContentTitle(getResources().getString(R.string.TR_LISTE_CHAT_12));
                Intent resultIntent = new Intent(getContext(), ChatActivity.class);
                // With request code 0 and FLAG_UPDATE_CURRENT, every notification posted here
                // shares one PendingIntent that opens ChatActivity.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(getContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(resultPendingIntent);
                // The id is derived from the sender, so a second request from the same user
                // replaces the first one; id_util 4 gives id 15.
                int notif_id = rep.getInt("id_util") + 11;
                NotificationManager mNotificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(notif_id, mBuilder.build());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with registerReceiver in onResume; no network change reaches this fragment while
        // it is paused.
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * Redraws the request list from FILE_CHAT_CNX; when the file does not exist the current
     * adapter is left in place.
     */
    public void aff_list_cnx() {
        if (Data.existe(Constants.FILE_CHAT_CNX, getContext()) == true) {
            try {
                // Each element is one request object with the suc_ fields read by DialAdapter.
                JSONArray l_dial = new JSONArray(Data.lire(Constants.FILE_CHAT_CNX, getContext()));
                if (l_dial.length() > 0) {
                    // Retrier la liste
                    final List<JSONObject> liste_dial = tri_liste(l_dial);
                    // charger dans la liste
                    final DialAdapter dialAdapter = new DialAdapter(getContext(), R.layout.cust_liste_layout_3, liste_dial);
                    // runOnUiThread runs at once on the main thread and posts otherwise, so this
                    // method can also be called from the Sync callbacks.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            listView.setAdapter(dialAdapter);
                        }
                    });
                    // The click listener holds this redraw's sorted list, so a position indexes
                    // the same objects the adapter shows.
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            JSONObject dial = liste_dial.get(position);
                            if (dial != null) {
                                // Remembered for dial_list and for the reply callbacks that come
                                // after the answer is sent.
                                cour_dial = dial;
                                new AlertDialog.Builder(getContext()).setMessage(R.string.TR_LISTE_CHAT_4)
                                        .setPositiveButton(R.string.TR_OUI, dial_list).setNegativeButton(R.string.TR_NON, dial_list).show();
                            }
                        }
                    });
                } else {
                    // An empty array gives a single placeholder row carrying the TR_LISTE_CHAT_2
                    // text, with no click handling set here.
                    final ArrayList<String> liste_vide = new ArrayList<String>();
                    liste_vide.add(getResources().getString(R.string.TR_LISTE_CHAT_2));
                    final VideAdapter adapter = new VideAdapter(getContext(), R.layout.cust_liste_layout_vide, liste_vide);
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            listView.setAdapter(adapter);
                        }
                    });
                }
            } catch (JSONException e) {
                // Unparseable file content leaves the list as it was.
                e.printStackTrace();
            }
        }
    }

    /**
     * Refreshes both the request and the conversation lists; the conversation callback is what can
     * open the details screen.
     */
    public void WampEnvRepDem(String rep) {
        Sync.wamp_recup_list_cnx(getContext(), this);
        Sync.wamp_recup_list_conv(getContext(), this);
        try {
            // A chaque reponse oui à une demande, envoyer un message d'accord au demandeur
            if (rep.contentEquals("O")) {
                // All values are sent as strings: id_conv from suc_ser, id_util from suc_ref and
                // id_util_inv from this account's id.
                HashMap<String, String> payload = new HashMap<String, String>();
                payload.put("id_conv", String.valueOf(cour_dial.getInt("suc_ser")));
                payload.put("id_util", String.valueOf(cour_dial.getInt("suc_ref")));
                payload.put("id_util_inv", String.valueOf(id_util));
                Sync.wamp_env_rep_contact(getContext(), payload);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * This runs only after a reply was sent, so cour_dial is set. After a yes, whose progress
     * dialog is still up, the entry whose suc_ser matches dismisses it and opens the details
     * screen; after a no, nothing opens. With no match, the dialog stays up.
     */
    public void WampRecupListConv() {
        try {
            JSONArray l_dial = new JSONArray(Data.lire(Constants.FILE_CHAT_DIAL, getContext()));
            if (l_dial.length() > 0) {
                for (int i = 0; i < l_dial.length(); i++) {
                    JSONObject dial = l_dial.getJSONObject(i);
                    // The isShowing test lets only the first entry with the matching suc_ser close
                    // the dialog and start the details screen; a no answer shows no dialog, so it
                    // never passes.
                    if (charge_dial != null && charge_dial.isShowing() && dial.getInt("suc_ser") == cour_dial.getInt("suc_ser")) {
                        charge_dial.dismiss();
                        Intent intent = new Intent(getActivity(), DetailsChatActivity.class);
                        intent.putExtra("dialogue", dial.toString());
                        startActivity(intent);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A read failure closes the progress dialog so that it is not left up with nothing to
            // open.
            if (charge_dial != null)
                charge_dial.dismiss();
        }
    }

    /**
     * Copies the array into a list and sorts it with JSONComparator on suc_ddem_inv using
     * SENS_ASC; if anything throws, the objects copied so far come back unsorted.
     */
    public List<JSONObject> tri_liste(JSONArray liste_source) {
        final List<JSONObject> liste_json = new ArrayList<JSONObject>();
        try {
            int nb_article = 0;
            while (nb_article < liste_source.length()) {
                liste_json.add(liste_source.getJSONObject(nb_article));
                nb_article++;
            }
            // Trier la liste selon la date de la demande
            Collections.sort(liste_json, new JSONComparator("suc_ddem_inv", Constants.SENS_ASC));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return liste_json;
    }

    /**
     * Redraws the request list from the stored file.
     */
    public void WampRecupListCnx() {
        aff_list_cnx();
    }

    /**
     * Runs after a connection: fetch the requests, drop the old request subscriptions, then
     * subscribe again to replies and to new requests.
     */
    public void WampConnected() {
        Sync.wamp_recup_list_cnx(getContext(), this);
        Sync.wamp_unsub_dem();
        Sync.wamp_ecoute_rep_dem(this, this, getContext());
        Sync.wamp_ecoute_nouv_dem(this, this, getContext());
    }

    /**
     * Fills one row per request with the other user's name, the request text, its date and an
     * avatar.
     */
    private class DialAdapter extends ArrayAdapter<JSONObject> {
        Context context;
        int id_layout;

        public DialAdapter(Context l_context, int l_id_layout, List<JSONObject> liste) {
            super(l_context, l_id_layout, liste);
            context = l_context;
            id_layout = l_id_layout;
        }

        public View getView(int pos, View convertView, ViewGroup parent) {
            final JSONObject dial = getItem(pos);
            final View rowView;
            if (convertView == null) {
                // The cast requires the context given to the adapter, here the fragment's host, to
                // be an AppCompatActivity.
                LayoutInflater inflater = ((AppCompatActivity) context).getLayoutInflater();
                rowView = inflater.inflate(id_layout, parent, false);
            } else {
                rowView = convertView;
            }
            // Remplir cust_liste
            try {
                // isNull is true for a missing or JSON-null suc_ser, and such rows keep whatever
                // the inflated or recycled view holds.
                if (dial.isNull("suc_ser") != true) {
                    String nom_aff = "";
                    // Pseudo
                    if (dial.getString("suc_pseudo_autre").length() > 0) {
                        nom_aff = dial.getString("suc_pseudo_autre");
                    } else {
                        nom_aff = dial.getString("suc_id_tchat_autre");
                    }
                    // Contenu
                    TextView tv_contenu = (TextView) rowView.findViewById(R.id.tv_l1_contenu);
                    tv_contenu.setText(dial.getString("suc_text_inv"));
                    // Date de la demande
                    Format format = new Format();
                    TextView tv_date = (TextView) rowView.findViewById(R.id.tv_l2_date);
                    tv_date.setText(format.format_datechat(dial.getString("suc_ddem_inv")));
                    // Infos dialogue
                    TextView tv_titre = (TextView) rowView.findViewById(R.id.tv_l1_titre);
                    tv_titre.setText(nom_aff);
                    // Photo mini
                    ImageView iv_avatar = (ImageView) rowView.findViewById(R.id.iv_fl_avatar);
                    // Encoder le chemin : espaces en %20, les / sont conservés
                    String url = URLEncoder.encode(dial.getString("suc_photo_autre"), "utf-8");
                    url = url.replace("+", "%20");
                    url = url.replace("%2F", "/");
                    // The encoded path is appended to Constants.HOST after a slash and loaded into
                    // the avatar view.
                    Picasso.with(getContext()).load(Constants.HOST + "/" + url).into(iv_avatar);
                }
            } catch (Exception e) {
                // A failure on any field leaves the row partly filled but still returned.
                e.printStackTrace();
            }
            return rowView;
        }
    }
}
