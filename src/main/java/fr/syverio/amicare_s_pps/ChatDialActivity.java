/*
 * Lists the user's conversations from a local file, sorted on suc_date_dch in SENS_DESC order, as
 * a fragment that implements the Sync callbacks it passes itself to. Each row shows the last entry
 * from that conversation's own message file, in bold when it is unread and from the other user.
 * onResume connects when the status is not "Connected", otherwise it refetches. Connection,
 * message, reply and closure callbacks either refetch or redraw. A tapped row opens
 * DetailsChatActivity with the conversation's JSON as the "dialogue" extra.
 */
package fr.syverio.amicare_s_pps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import java.util.Comparator;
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

public class ChatDialActivity extends Fragment implements Sync.WampConnected, Sync.WampRecupListConv, Sync.WampEcouteMsg,
        Sync.WampEcouteRepDem, Sync.WampEcouteFermCnx {

    private ListView listView;
    /**
     * Account id from PREFS_CNX, 0 if absent; compared with each last message's sender to prefix
     * and un-bold the user's own messages.
     */
    int id_util = 0;
    public BroadcastReceiver receiver;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chat_dial, container, false);
        SharedPreferences settings = getContext().getSharedPreferences(Constants.PREFS_CNX, Context.MODE_PRIVATE);
        id_util = settings.getInt("id_compte", 0);
        listView = (ListView) rootView.findViewById(R.id.list_chat);
        enregistre_broadcast();
        return rootView;
    }

    /**
     * Same reconnect-on-network-change receiver as the request list, bound to this fragment's
     * callbacks.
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
                        Sync.connect_wamp(getContext(), ChatDialActivity.this);
                    } catch (Exception e) {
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
        // The connection state is judged by the Sync.statut text: any value other than "Connected"
        // leads to a new connection.
        if (Sync.statut.contentEquals("Connected") == false) {
            Sync.connect_wamp(getContext(), this);
        } else {
            Sync.wamp_recup_list_conv(getContext(), this);
        }
        aff_list_conv();
    }

    public void WampConnected() {
        // Old subscriptions are dropped before the list is fetched and the message, reply and
        // closure subscriptions are set up again.
        Sync.wamp_unsub();
        Sync.wamp_recup_list_conv(getContext(), this);
        Sync.wamp_ecoute_msg(this, this, getContext());
        Sync.wamp_ecoute_rep_dem(this, this, getContext());
        Sync.wamp_ecoute_ferm_cnx(this, this, getContext());
    }

    public void WampRecupListConv() {
        aff_list_conv();
    }

    /**
     * Both an answered request and a closed contact change the conversation set, so both refetch
     * it.
     */
    public void WampEcouteRepDem(JSONObject rep) {
        Sync.wamp_recup_list_conv(getContext(), this);
    }

    public void WampEcouteFermCnx(JSONObject rep) {
        Sync.wamp_recup_list_conv(getContext(), this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * Redraws from FILE_CHAT_DIAL; with no file the current adapter stays, and an empty array
     * gives a placeholder row with TR_LISTE_CHAT_1.
     */
    public void aff_list_conv() {
        if (Data.existe(Constants.FILE_CHAT_DIAL, getContext()) == true) {
            try {
                JSONArray l_dial = new JSONArray(Data.lire(Constants.FILE_CHAT_DIAL, getContext()));
                if (l_dial.length() > 0) {
                    // Retrier la liste
                    final List<JSONObject> liste_dial = tri_liste(l_dial);
                    // charger dans la liste
                    final DialAdapter dialAdapter = new DialAdapter(getContext(), R.layout.cust_liste_layout_3, liste_dial);
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            listView.setAdapter(dialAdapter);
                        }
                    });
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The position indexes the sorted list that this redraw gave to the
                            // adapter.
                            JSONObject dial = liste_dial.get(position);
                            if (dial != null) {
                                Intent intent = new Intent(getActivity(), DetailsChatActivity.class);
                                // Passes the conversation's JSON text, the same extra that the
                                // request list uses when an answer is accepted.
                                intent.putExtra("dialogue", dial.toString());
                                startActivity(intent);
                            }
                        }
                    });
                } else {
                    final ArrayList<String> liste_vide = new ArrayList<String>();
                    liste_vide.add(getResources().getString(R.string.TR_LISTE_CHAT_1));
                    final VideAdapter adapter = new VideAdapter(getContext(), R.layout.cust_liste_layout_vide, liste_vide);
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            listView.setAdapter(adapter);
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Copies the array into a list and sorts it with JSONComparator on suc_date_dch, SENS_DESC; if
     * anything throws, it returns the objects copied so far.
     */
    public List<JSONObject> tri_liste(JSONArray liste_source) {
        final List<JSONObject> liste_json = new ArrayList<JSONObject>();
        try {
            int nb_article = 0;
            while (nb_article < liste_source.length()) {
                liste_json.add(liste_source.getJSONObject(nb_article));
                nb_article++;
            }
            // Trier la liste selon date du dernier message changée
            Collections.sort(liste_json, new JSONComparator("suc_date_dch", Constants.SENS_DESC));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return liste_json;
    }

    /**
     * Orders on suc_date_dch in reverse string order: o1 "12" against o2 "09" gives
     * -("12".compareTo("09")), a negative value, so o1 comes first. It gives -1 when either value
     * is the text "null" and 0 on a JSON error.
     */
    public static class DialComparator implements Comparator<JSONObject> {
        @Override
        public int compare(JSONObject o1, JSONObject o2) {
            int ordre = -1;
            try {
                if (o1.getString("suc_date_dch").equals("null") == false && o1.getString("suc_date_dch") != null
                        && o2.getString("suc_date_dch").equals("null") == false && o2.getString("suc_date_dch") != null) {
                    ordre = -o1.getString("suc_date_dch").compareTo(o2.getString("suc_date_dch"));
                }
                return ordre;
            } catch (JSONException e) {
                e.printStackTrace();
                ordre = 0;
            }
            return ordre;
        }
    }

    /**
     * A new message only redraws from the stored files, so a row's last message is read again from
     * its message file.
     */
    public void WampEcouteMsg(JSONObject msg) {
        aff_list_conv();
    }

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
                LayoutInflater inflater = ((AppCompatActivity) context).getLayoutInflater();
                rowView = inflater.inflate(id_layout, parent, false);
            } else {
                rowView = convertView;
            }
            // Remplir cust_liste
            try {
                if (dial.isNull("suc_ser") != true) {
                    // The pseudo is shown only when suc_pseudo_autre is non-empty and not "null".
                    // Otherwise the other user's chat id is shown.
                    String nom_aff = "";
                    // Pseudo
                    if (dial.getString("suc_pseudo_autre").length() > 0 && dial.getString("suc_pseudo_autre").equals("null") == false) {
                        nom_aff = dial.getString("suc_pseudo_autre");
                    } else {
                        nom_aff = dial.getString("suc_id_tchat_autre");
                    }
                    // Contenu
                    if (Data.existe(String.format(Constants.FILE_CHAT_MSG, dial.getInt("suc_ser")), getContext()) == true) {
                        JSONArray l_messages = new JSONArray(Data.lire(String.format(Constants.FILE_CHAT_MSG, dial.getInt("suc_ser")), getContext()));
                        // The array's last element is taken as the latest message; an empty array
                        // throws here, the exception is caught below and the row keeps its earlier
                        // text.
                        JSONObject der_mess = l_messages.getJSONObject(l_messages.length() - 1);
                        String message = der_mess.getString("sda_mess");
                        int exp = der_mess.getInt("sda_util_exp");
                        // The user's own messages get the TR_VOUS text and a space in front.
                        if (exp == id_util) {
                            message = getResources().getString(R.string.TR_VOUS) + " " + message;
                        }
                        TextView tv_contenu = (TextView) rowView.findViewById(R.id.tv_l1_contenu);
                        tv_contenu.setText(message);
                        // Gérer pour les nouveaux messages
                        if (der_mess.getString("sda_lu").equals("N") && exp != id_util) {
                            tv_contenu.setTypeface(Typeface.DEFAULT_BOLD);
                        } else {
                            tv_contenu.setTypeface(Typeface.DEFAULT);
                        }
                        // Dernier message date
                        if (dial.getString("suc_date_dch") != null && dial.getString("suc_date_dch").equals("null") == false) {
                            Format format = new Format();
                            TextView tv_date = (TextView) rowView.findViewById(R.id.tv_l2_date);
                            tv_date.setText(format.format_datechat(dial.getString("suc_date_dch")));
                        } else {
                            // A recycled row does not keep another conversation's date
                            ((TextView) rowView.findViewById(R.id.tv_l2_date)).setText("");
                        }
                    } else {
                        // Without a message file the text and the date are cleared, so a recycled
                        // row shows neither.
                        TextView tv_contenu = (TextView) rowView.findViewById(R.id.tv_l1_contenu);
                        tv_contenu.setText("");
                        TextView tv_date = (TextView) rowView.findViewById(R.id.tv_l2_date);
                        tv_date.setText("");
                    }

                    // Infos dialogue
                    TextView tv_titre = (TextView) rowView.findViewById(R.id.tv_l1_titre);
                    tv_titre.setText(nom_aff);
                    // Photo mini
                    ImageView iv_avatar = (ImageView) rowView.findViewById(R.id.iv_fl_avatar);
                    // Encoder le chemin : espaces en %20, les / sont conservés
                    String url = URLEncoder.encode(dial.getString("suc_photo_autre"), "utf-8");
                    url = url.replace("+", "%20");
                    url = url.replace("%2F", "/");
                    Picasso.with(getContext()).load(Constants.HOST + "/" + url).into(iv_avatar);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return rowView;
        }
    }
}
