/*
 * Shows a single chat conversation and sends messages in it, over a websocket link managed by
 * `Sync` and by HTTP uploads for attachments. `onCreate` reads the conversation JSON from the
 * `dialogue` intent extra and wires the buttons. It then loads the stored message list and draws
 * one bubble per message. Sending a text goes straight to `Sync.wamp_env_mess`; sending with an
 * attachment first runs `EnvFichChat`, which posts the file as multipart and then sends the
 * websocket message. Incoming messages reach `aff_mess` through the `Sync` callbacks: they are
 * shown here, or raised as a notification when they belong to another conversation. `onResume` and
 * `onPause` hand the websocket subscription back and forth with the app's background chat service.
 */
package fr.syverio.amicare_s_pps;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Constants;
import tools.Data;
import tools.Format;
import tools.Misc;
import tools.Sync;

/**
 * Implements every `Sync` callback interface so that `Sync` calls can pass `this` as the listener
 * for connection, incoming messages, history fetch, sending and closing.
 */
public class DetailsChatActivity extends AppCompatActivity implements Sync.WampConnected, Sync.WampEcouteMsg, Sync.WampRecupDerMsg, Sync.WampEcouteFermCnx, Sync.WampFermCnx, Sync.WampEnvMsg {

    /**
     * Conversation record parsed from the intent extra; its `suc_ser` value identifies the
     * conversation for the file name, the topic, the notification id and the close request.
     */
    public JSONObject dial;
    /**
     * In-memory copy of the conversation's messages, in display order; sent and received messages
     * are appended, and `noter_lu` writes it back to the file.
     */
    public JSONArray messages;
    public LayoutInflater inflater;
    public LinearLayout det_chat, det_chat_pj;
    public ScrollView sv_chat;
    public ImageView iv_pj, iv_suppr_pj;
    public Button bt_env;
    public TextView tv_chat_pj;
    public DownloadManager downloadManager;

    /**
     * Account ids of this user (read from preferences) and of the other participant (read from
     * `dial`).
     */
    public int id_util, id_util_autre;
    /**
     * Chat ids of both participants; `afficher` and `aff_mess` compare a message's
     * `sda_id_tchat_exp` with these to decide who sent it.
     */
    public String id_tchat, id_tchat_autre;
    /**
     * `pseudo` is the name sent with outgoing messages; `type` and `type_autre` are the sender and
     * recipient types put in the payload.
     */
    public String pseudo = "", type, type_autre;

    /**
     * Request code that matches the file picker result in `onActivityResult`.
     */
    private static final int SELECT_FICHIER = 1;
    /**
     * Content Uri of the file picked for the next message; null means the next send is text only.
     */
    public Uri cour_doc_path = null;

    /**
     * Connectivity listener built in `enregistre_broadcast`, registered in `onResume` and
     * unregistered in `onPause`.
     */
    public BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_chat);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Recuperation de l'id user qd on se connecte
        SharedPreferences sp_cnx = getSharedPreferences(Constants.PREFS_CNX, MODE_PRIVATE);
        // Falls back to 0 when no account id has been stored at login.
        id_util = sp_cnx.getInt("id_compte", 0);
        // This screen always sends as type "U".
        type = "U";

        det_chat_pj = (LinearLayout) findViewById(R.id.ll_detchat_3);
        tv_chat_pj = (TextView) findViewById(R.id.tv_chat_pj);
        iv_suppr_pj = (ImageView) findViewById(R.id.iv_suppr_pj);

        // Removing the attachment clears both the displayed name and `cour_doc_path`, so the next
        // send takes the text-only branch.
        iv_suppr_pj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tv_chat_pj.setText("");
                cour_doc_path = null;
                det_chat_pj.setVisibility(View.GONE);
            }
        });

        iv_pj = (ImageView) findViewById(R.id.iv_pj);
        iv_pj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens any content picker for files of every MIME type; the chosen Uri comes back
                // in `onActivityResult` with `SELECT_FICHIER`.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                startActivityForResult(intent, SELECT_FICHIER);
            }
        });

        bt_env = (Button) findViewById(R.id.bt_envoi);
        bt_env.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView tv_nv_msg = (TextView) findViewById(R.id.tv_det_chat);

                try {
                    // Builds the websocket payload from the typed text, both participants' ids and
                    // the conversation record; `EnvFichChat` later adds the file fields to this
                    // same map.
                    final Map<String, String> payload = new HashMap<String, String>();
                    payload.put("message", tv_nv_msg.getText().toString());
                    payload.put("pseudo", pseudo);
                    payload.put("util", String.valueOf(id_util));
                    payload.put("util_tchat", id_tchat);
                    payload.put("util_type", type);
                    payload.put("dest", String.valueOf(id_util_autre));
                    payload.put("dest_type", type_autre);
                    payload.put("dest_tchat", id_tchat_autre);
                    // The conversation serial is used both as the conversation id and as the
                    // websocket topic name.
                    payload.put("id_conv", String.valueOf(dial.getInt("suc_ser")));
                    payload.put("topic", String.valueOf(dial.getInt("suc_ser")));
                    payload.put("photo", dial.getString("suc_photo"));
                    payload.put("date_aff", date_courante_aff());
                    payload.put("date_mess", date_courante());

                    // Text-only messages go out at once; with an attachment, the websocket message
                    // is sent only after the upload succeeds, in `EnvFichChat.onPostExecute`.
                    if (cour_doc_path == null) {
                        // Starts a connection when none exists before sending, so that
                        // `wamp_env_mess` has a client to work with.
                        if (Sync.wampclient == null) {
                            Sync.connect_wamp(DetailsChatActivity.this, DetailsChatActivity.this);
                        }
                        // Envoi message
                        Sync.wamp_env_mess(DetailsChatActivity.this, payload, DetailsChatActivity.this);
                    } else {
                        // The task reads the attachment name from the label, so the server-side
                        // file name matches what the user saw.
                        EnvFichChat task = new EnvFichChat();
                        task.context = DetailsChatActivity.this;
                        task.uri = cour_doc_path;
                        task.filename = tv_chat_pj.getText().toString();
                        task.id_conv = dial.getInt("suc_ser");
                        task.message = tv_nv_msg.getText().toString();
                        task.payload = payload;
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    // Ajout dans la liste des messages
                    JSONObject msg = new JSONObject();
                    // The local copy is appended and drawn at once, before any server reply,
                    // marked unread (`N`) and with `sda_suc` 0.
                    msg.put("sda_ser", dial.getInt("suc_ser"));
                    msg.put("sda_util_dest", id_util_autre);
                    msg.put("sda_type_dest", type_autre);
                    msg.put("sda_id_tchat_dest", id_tchat_autre);
                    msg.put("sda_date_mess", payload.get("date_mess"));
                    msg.put("sda_pseudo", pseudo);
                    msg.put("sda_util_exp", id_util);
                    msg.put("sda_type_exp", type);
                    msg.put("sda_id_tchat_exp", id_tchat);
                    msg.put("sda_suc", 0);
                    msg.put("sda_lu", "N");
                    msg.put("sda_mess", tv_nv_msg.getText().toString());
                    msg.put("sda_date", payload.get("date_mess"));

                    messages.put(msg);
                    tv_nv_msg.setText("");

                    // `loading` true adds a spinner tagged with this message's `date_mess`;
                    // `aff_mess` removes it when the server echoes the message back.
                    afficher(msg, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Recuperation des infos de l'autre utilisateur
        Intent intent = getIntent();
        try {
            // Everything below depends on `dial`; the title, ids and `pseudo` are set only if
            // every key read here exists.
            dial = new JSONObject(intent.getStringExtra("dialogue"));
            id_util_autre = dial.getInt("suc_ref_autre");
            type_autre = dial.getString("suc_type_autre");
            id_tchat_autre = dial.getString("suc_id_tchat_autre");

            // Decide d'utiliser le pseudo ou le tiers
            String nom_aff;
            // The literal `"null"` covers a JSON null, which `getString` returns as that text; in
            // that case the chat id is shown instead of a pseudo.
            if (dial.getString("suc_pseudo_autre").length() <= 0 || dial.getString("suc_pseudo_autre").equals("null")) {
                nom_aff = dial.getString("suc_id_tchat_autre");
            } else {
                nom_aff = dial.getString("suc_pseudo_autre");
            }
            // Decide d'utiliser le pseudo ou le tiers
            if (dial.getString("suc_pseudo").length() <= 0 || dial.getString("suc_pseudo").equals("null")) {
                pseudo = dial.getString("suc_id_tchat");
            } else {
                pseudo = dial.getString("suc_pseudo");
            }
            // This user's chat id, compared with `sda_id_tchat_exp` to recognise one's own
            // messages.
            id_tchat = dial.getString("suc_id_tchat");

            // Nom dans le title bar
            getSupportActionBar().setTitle(nom_aff);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // `det_chat` and `inflater` must be set before `aff_messages` below adds bubbles to the
        // container.
        det_chat = (LinearLayout) findViewById(R.id.ll_detchat_2);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Supprime la notification a l'ouverture du dialogue
        supprime_notif();

        // Enregistre brodcast
        enregistre_broadcast();

        // Definition des callback de ScollView
        gere_scrollview();

        // Recupere les messages du dialogue
        recup_messages();

        // Affiche les messages recuperes
        aff_messages();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        switch(requestCode) { 
            case SELECT_FICHIER:
                if(resultCode == RESULT_OK){
                    Uri fichier_url = imageReturnedIntent.getData();
                    // Stored before the permission check so that `onRequestPermissionsResult` can
                    // still read the name from it once access is granted.
                    cour_doc_path = fichier_url;
                    try {
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            det_chat_pj.setVisibility(View.VISIBLE);
                            tv_chat_pj.setText(Misc.recup_fich_nom(this, fichier_url));
                        } else {
                            String[] PERMISSION_READ = {Manifest.permission.READ_EXTERNAL_STORAGE};
                            // Request code 2 is the one handled in `onRequestPermissionsResult`;
                            // if permission is refused, the Uri stays set but the attachment bar
                            // stays hidden.
                            ActivityCompat.requestPermissions(this, PERMISSION_READ,2);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
        }
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, @NonNull String[] perms, @NonNull int[] result) {
        // Only the first grant result is checked, as only one permission is requested.
        if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED) {
            switch (reqCode) {
                case 2:
                    det_chat_pj.setVisibility(View.VISIBLE);
                    tv_chat_pj.setText(Misc.recup_fich_nom(this, cour_doc_path));
                    break;
            }
        }
    }

    public void supprime_notif() {
        try {
            NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels the notification whose id is the conversation serial, the same id `aff_mess`
            // uses (`sda_suc`) when notifying for this conversation.
            mgr.cancel(dial.getInt("suc_ser"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // A la reprise souscription au topic, verifie reseau
    @Override
    public void onResume() {
        super.onResume();
        // While this screen is visible it receives messages itself, so the background chat service
        // is stopped here and restarted in `onPause`.
        MainApp.getInstance().stopChatService();

        // With no client, `connect_wamp` leads to `WampConnected`, which subscribes; with a
        // client, the subscriptions are made at once.
        if (Sync.wampclient == null) {
            // Connexion au serveur de websocket
            Sync.connect_wamp(this, this);
        } else {
            Sync.wamp_ecoute_msg(this, this, this);
            Sync.wamp_ecoute_ferm_cnx(this, this, this);
        }

        // Enregistre l'ecoute des changements de connectivite
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Si la connexion n'est pas etablie et qu'il n'y a pas de progressdialog d'affichee, creation du progressdialog
        if (!Sync.statut.contentEquals("Connected") && Sync.cnx_diag == null) {
            // `Sync.cnx_diag` is shared with the connectivity receiver; the null check keeps a
            // single "connecting" dialog on screen.
            Sync.cnx_diag = ProgressDialog.show(this, "", this.getResources().getString(R.string.TR_LISTE_CHAT_13), true);
        }
    }

    // On desinscrit de l'ecoute de l'evenement de on rend la main a l'ecran d'accueil
    @Override
    public void onPause() {
        super.onPause();
        // Must match the `registerReceiver` in `onResume`, and the subscriptions are dropped so
        // the restarted service takes over.
        unregisterReceiver(receiver);
        Sync.wamp_unsub();
        MainApp.getInstance().startChatService();
    }

    public void enregistre_broadcast() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo active_ntwrk = cm.getActiveNetworkInfo();

                // With no active network nothing is done; each broadcast that finds a network
                // triggers a fresh `connect_wamp`.
                boolean is_connect = (active_ntwrk != null);
                if (is_connect) {
                    try {
                        if (!Sync.statut.contentEquals("Connected") && Sync.cnx_diag == null) {
                            Sync.cnx_diag = ProgressDialog.show(DetailsChatActivity.this, "", DetailsChatActivity.this.getResources().getString(R.string.TR_LISTE_CHAT_13), true);
                        }
                        Sync.connect_wamp(DetailsChatActivity.this, DetailsChatActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    public void gere_scrollview() {
        sv_chat = (ScrollView) findViewById(R.id.sv_detchat);

        //Fonction de scroll list
        sv_chat.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Posted so the scroll runs after the current layout pass, when the new content
                // height is known.
                sv_chat.post(new Runnable() {
                    public void run() {
                        sv_chat.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        });
    }

    // Callbacks de Sync
    @Override
    public void WampEnvMsg() {

    }

    @Override
    public void WampConnected() {
        // Drops old subscriptions first, then asks for recent messages and subscribes to new
        // messages and to conversation closing.
        Sync.wamp_unsub();
        Sync.wamp_recup_der_msg(this, this);
        Sync.wamp_ecoute_msg(this, this, this);
        Sync.wamp_ecoute_ferm_cnx(this, this, this);
    }
    @Override
    public void WampRecupDerMsg() {
        // Reloads the list from the stored file and redraws every bubble.
        recup_messages();
        aff_messages();
    }
    // A la reception d'une fermeture de connexion
    @Override
    public void WampEcouteFermCnx(JSONObject rep) {
        Log.i("recoi ferm cnx", rep.toString());
        try {
            // Only a closing notice for this conversation's serial ends the screen; notices for
            // other conversations are ignored.
            if (rep.getInt("id_conv") == dial.getInt("suc_ser")) {
                // Ferme l'ecran de la conversation
                this.finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void WampFermCnx() {
        Log.i("reponse ferm cnx", "reponse ferm cnx");
        // Reply to this user's own close request sent from `choix_dial`.
        this.finish();
    }
    // Fonction appeler lors de la reception d'un message
    // soit on l'utilise si on est sur le chat ad hoc
    // sinon on affiche une notification
    public void aff_mess(JSONObject msg) {
        try {
            // Verifie si le message arrive n'est pas pour le chat courant (autrement on affiche une notification)
            if (msg.getString("sda_id_tchat_exp").equals(id_tchat_autre) ||  msg.getString("sda_id_tchat_exp").equals(id_tchat)) {
                // Messages from the other participant are stored and drawn; this user's own
                // messages were already drawn at send time, so their echo only adds the file
                // bubble and removes the spinner.
                if (msg.getString("sda_id_tchat_exp").equals(id_tchat_autre)) {
                    // Ajoute le message au local
                    messages.put(msg);
                    // Affiche le message
                    afficher(msg, false);
                } else {
                    // Affiche le message
                    if (msg.has("sda_fich_src") && msg.getString("sda_fich_src").length() > 1 && !msg.getString("sda_fich_src").equals("null")) {
                        aff_fichier(msg);
                    }
                    // The spinner was tagged with the message's `sda_date_mess` in `afficher`, so
                    // the echo finds it by that same date string.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                ProgressBar pb;
                                if ((pb = (ProgressBar) det_chat.findViewWithTag(msg.getString("sda_date_mess"))) != null) {
                                    det_chat.removeView(pb);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                // Etablis le message comme lu
                Sync.wamp_env_message_lu(DetailsChatActivity.this, msg.getInt("sda_ser"), msg.getInt("sda_suc"));
            } else {
                // Recupere le dialogue correspondant
                JSONArray l_dial = new JSONArray(Data.lire(Constants.FILE_CHAT_DIAL, DetailsChatActivity.this));
                // Looks up the conversation record whose serial equals the message's `sda_suc`; if
                // several match, the last one wins.
                JSONObject nv_dial = null;
                for (int i = 0; i < l_dial.length(); i++) {
                    if (l_dial.getJSONObject(i).getInt("suc_ser") == msg.getInt("sda_suc")) {
                        nv_dial = l_dial.getJSONObject(i);
                    }
                }
                // Without a matching record in the stored conversation list, no notification is
                // shown.
                if (nv_dial != null) {
                    // Instancie un builder de notification
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setAutoCancel(true).setSmallIcon(R.drawable.ic_launcher_notif).setContentTitle(msg.getString("sda_pseudo")).setContentText(msg.getString("sda_mess"));

                    // Creer le PendingIntent associe au message
                    Intent notif_intent = new Intent(this, DetailsChatActivity.class);
                    notif_intent.putExtra("dialogue", nv_dial.toString());
                    // Intents that differ only in extras count as the same `PendingIntent`, so
                    // with request code 0 and `FLAG_UPDATE_CURRENT` each new notification replaces
                    // the extras of that shared `PendingIntent`.
                    PendingIntent notif_pending_intent = PendingIntent.getActivity(this, 0, notif_intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.setContentIntent(notif_pending_intent);

                    // Affiche la notification
                    int notif_id = msg.getInt("sda_suc");
                    // Uses the conversation serial as the id, so a later message in the same
                    // conversation replaces its notification, and `supprime_notif` can cancel it.
                    NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotifyMgr.notify(notif_id, mBuilder.build());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void WampEcouteMsg(JSONObject msg) {
        aff_mess(msg);
    }

    public void recup_messages() {
        // Starts empty, so a missing file or unreadable JSON leaves an empty conversation rather
        // than the previous list.
        messages = new JSONArray();
        try {
            if (Data.existe(String.format(Constants.FILE_CHAT_MSG, dial.getInt("suc_ser")), DetailsChatActivity.this)) {
                messages = new JSONArray(Data.lire(String.format(Constants.FILE_CHAT_MSG, dial.getInt("suc_ser")), DetailsChatActivity.this));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void aff_messages() {
        runOnUiThread(new Runnable() {
            public void run() {
                // The clear is posted before the adds made by `afficher`, so on the UI thread's
                // queue the old bubbles are removed before the new ones appear.
                det_chat.removeAllViews();
            }
        });
        // Affiche les messages
        for (int i = 0; i < messages.length(); i++) {
            // A bad entry is skipped and the remaining messages are still drawn.
            try {
                afficher(messages.getJSONObject(i), false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // Fonction qui cree une bulle de message avec le message passe en parametre
    public void afficher(JSONObject msg, boolean loading) {
        // Builds a text bubble and then, in this order, adds a file bubble when `sda_fich_src` is
        // set, marks unread incoming messages as read, and adds a spinner for pending own
        // messages.
        try {
            View view;
            // Determine le layout de bulle de chat en fonction du destinaire ou de la source
            if (msg.getString("sda_id_tchat_exp").equals(id_tchat)) {
                // Layout 1 is used for this user's own messages and layout 2 for the other
                // participant's.
                view = View.inflate(this, R.layout.bulle_chat_layout_1, null);
            } else {
                view = View.inflate(this, R.layout.bulle_chat_layout_2, null);
            }

            // Definis le texte de la bulle comme etant le message
            TextView tv_message = (TextView)  view.findViewById(R.id.tv_chat_message);
            tv_message.setText(msg.getString("sda_mess"));


            // Formate la date
            Format format = new Format();
            // Converts the stored `sda_date_mess` string into the text shown under the bubble.
            String date = format.format_datechat(msg.getString("sda_date_mess"));

            TextView tv_info = (TextView)  view.findViewById(R.id.tv_chat_info);
            tv_info.setText(date);
            // Alignment is set on the parent of the content block: own messages to the end, others
            // to the start.
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.ll_chat_content).getParent();
            // Definis l'alignement droite/gauche en fonction de la provenance du message
            if (msg.getString("sda_id_tchat_exp").equals(id_tchat)) {
                layout.setGravity(Gravity.END);
                tv_info.setGravity(Gravity.END);
            } else {
                layout.setGravity(Gravity.START);
                tv_info.setGravity(Gravity.START);
            }
            // The view is added through `runOnUiThread` so this method can be called from the
            // `Sync` callbacks too.
            runOnUiThread(new Runnable() {
                public void run() {
                    // Ajoute le message au layout deja affiche
                    det_chat.addView(view);
                }
            });

            // An attachment is shown only when the source name is longer than one character and is
            // not the text `"null"`.
            if (msg.has("sda_fich_src") && msg.getString("sda_fich_src").length() > 1 && !msg.getString("sda_fich_src").equals("null")) {
                aff_fichier(msg);
            }

            // Si le message recu est non lu, on l'etablis comme lu et on envoi l'info au serveur
            if (msg.getString("sda_lu").equals("N") && msg.getString("sda_id_tchat_exp").equals(id_tchat_autre)) {
                // Each unread message from the other participant triggers `noter_lu`, which
                // rewrites the file and notifies the server once per message.
                noter_lu(msg.getInt("sda_ser"));
            }
            // Only messages sent from this screen (`loading` true) and authored by this user get a
            // spinner; its tag is the send date used as a key in `aff_mess`.
            if (loading && msg.getString("sda_id_tchat_exp").equals(id_tchat)) {
                ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
                pb.setTag(msg.getString("sda_date_mess"));
                det_chat.addView(pb);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a bubble for a message's attachment: known image extensions get a thumbnail loaded from
     * the server, and any other file gets a clickable name. Tapping either one downloads the file
     * through `telecharge_fichier`.
     */
    public void aff_fichier(JSONObject msg) {
        try {
            // Fichier sans extension : traite comme un document
            int pos_ext = msg.getString("sda_fich_src").lastIndexOf(".");
            // Takes the text from the last dot: `"scan.v2.jpeg"` gives `".jpeg"`, and `"notes"`
            // has no dot and gives `""`.
            String ext = pos_ext >= 0 ? msg.getString("sda_fich_src").substring(pos_ext) : "";
            // The comparison is case-sensitive, so `".JPG"` falls to the document branch.
            switch (ext) {
                case ".png":
                case ".jpg":
                case ".jpeg":
                case ".gif": {
                    View view_fich;
                    // Determine le layout de bulle de chat en fonction du destinaire ou de la source
                    if (msg.getString("sda_id_tchat_exp").equals(id_tchat)) {
                        view_fich = View.inflate(this, R.layout.bulle_chat_layout_1_img, null);
                    } else {
                        view_fich = View.inflate(this, R.layout.bulle_chat_layout_2_img, null);
                    }

                    final LinearLayout iv_layout = (LinearLayout) view_fich.findViewById(R.id.ll_chat_content).getParent();
                    // Definis l'alignement droite/gauche en fonction de la provenance du message
                    if (msg.getString("sda_id_tchat_exp").equals(id_tchat)) {
                        iv_layout.setGravity(Gravity.END);
                    } else {
                        iv_layout.setGravity(Gravity.START);
                    }
                    final ImageView iv = (ImageView) view_fich.findViewById(R.id.iv_chat_message);
                    iv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                telecharge_fichier(msg.getString("sda_fich_src"), msg.getString("sda_fich_nom"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                // The thumbnail is fetched from the same server path
                                // `telecharge_fichier` uses and is scaled to fit within 250 by 100
                                // pixels.
                                Picasso.with(DetailsChatActivity.this.getBaseContext())
                                        .load(Constants.HOST + "/images/tchat/" + URLEncoder.encode(msg.getString("sda_fich_src"), "utf-8"))
                                        .resize(250, 100)
                                        .centerInside()
                                        .into(iv);
                                // The bubble is added right after the load is requested; Picasso
                                // fills the image view once the download completes.
                                det_chat.addView(view_fich);
                            } catch (UnsupportedEncodingException | JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    break;
                }
                // Any other extension, or none, is shown as the file name, using the document
                // bubble layouts.
                default: {
                    View view_fich;
                    // Determine le layout de bulle de chat en fonction du destinaire ou de la source
                    if (msg.getString("sda_id_tchat_exp").equals(id_tchat)) {
                        view_fich = View.inflate(this, R.layout.bulle_chat_layout_1_doc, null);
                    } else {
                        view_fich = View.inflate(this, R.layout.bulle_chat_layout_2_doc, null);
                    }
                    LinearLayout doc_layout = (LinearLayout) view_fich.findViewById(R.id.ll_chat_content).getParent();
                    // Definis l'alignement droite/gauche en fonction de la provenance du message
                    if (msg.getString("sda_id_tchat_exp").equals(id_tchat)) {
                        doc_layout.setGravity(Gravity.END);
                    } else {
                        doc_layout.setGravity(Gravity.START);
                    }
                    final TextView doc = (TextView) view_fich.findViewById(R.id.tv_chat_doc);

                    doc.setText(msg.getString("sda_fich_nom"));
                    doc.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                telecharge_fichier(msg.getString("sda_fich_src"), msg.getString("sda_fich_nom"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    runOnUiThread(new Runnable() {
                        public void run() {
                            det_chat.addView(view_fich);
                        }
                    });
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues a system download of a chat file from the server's `images/tchat` path into this
     * app's external Downloads folder, under the sanitised display name.
     */
    public void telecharge_fichier(String fichier, String fich_nom) {
        try {
            Uri path = Uri.parse(Constants.HOST + "/images/tchat/" + URLEncoder.encode(fichier, "utf-8"));
            downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(path);
            request.setTitle(fich_nom);
            // `nom_fichier_local` strips any directory part so the file lands directly in the
            // app's Downloads folder.
            request.setDestinationInExternalFilesDir(DetailsChatActivity.this, Environment.DIRECTORY_DOWNLOADS, nom_fichier_local(fich_nom));
            // The system notification stays visible while downloading and after completion.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            downloadManager.enqueue(request);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    // Ne garde que le nom du fichier, sans aucun repertoire
    private static String nom_fichier_local(String nom) {
        // Keeps what follows the last slash or backslash: `"a/b\\c.pdf"` has its last separators
        // at positions 1 and 3, so the result is the text from index 4, `"c.pdf"`.
        String base = nom.substring(Math.max(nom.lastIndexOf('/'), nom.lastIndexOf('\\')) + 1);
        // An empty name, `"."` or `".."` gets a leading underscore: `""` becomes `"_"`, and `".."`
        // becomes `"_.."`.
        if (base.isEmpty() || base.equals(".") || base.equals("..")) {
            base = "_" + base;
        }
        return base;
    }

    // Fonction qui marque le message en parametre comme lu
    public void noter_lu(int id_msg) {
        // Sets `sda_lu` to `"O"` on every entry with this serial, then rewrites the whole list to
        // the conversation file before telling the server.
        try {
            for (int i = 0; i < messages.length(); i++) {
                if (messages.getJSONObject(i).getInt("sda_ser") == id_msg) {
                    messages.getJSONObject(i).put("sda_lu", "O");
                }
            }
            // Ecriture du json dans le dossier "files" de l'APP
            FileOutputStream fos = openFileOutput(String.format(Constants.FILE_CHAT_MSG, dial.getInt("suc_ser")), Context.MODE_PRIVATE);
            // The file is rewritten in full from the in-memory list, so messages appended locally
            // since loading are saved too.
            Writer out = new OutputStreamWriter(fos, "UTF-8");
            out.write(messages.toString());
            out.close();

            // Envoi via Websocket
            Sync.wamp_env_message_lu(this,id_msg, dial.getInt("suc_ser"));
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    // Recuperation de la date courante pour ca valeur du champ "date_aff" du message
    public String date_courante_aff() {
        // Display form of the current time for the payload's `date_aff`, in the pattern set by
        // `FORMAT_DATE_AFF_4`.
        SimpleDateFormat sdf = new SimpleDateFormat(Constants.FORMAT_DATE_AFF_4, Locale.FRENCH);
        Date date = new Date();
        return sdf.format(date);
    }

    // Recuperation de la date courante pour ca valeur du champ "date_mess" du message
    public String date_courante() {
        // Current time in the `FORMAT_DATE_ISODATETIME` pattern; besides being the message date,
        // it serves as the spinner tag in `afficher`.
        SimpleDateFormat sdf = new SimpleDateFormat(Constants.FORMAT_DATE_ISODATETIME, Locale.FRENCH);
        Date date = new Date();
        return sdf.format(date);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_chat_det, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean ret = true;
        int id = item.getItemId();
        // Each handled item returns true; anything unknown is passed to the superclass.
        if (id == R.id.menu_accueil) {
            // Renvoyer vers l'activity "MainActivity"
            Intent app = new Intent(Intent.ACTION_MAIN);
            app.setClass(this, MainActivity.class);
            // `CLEAR_TOP` brings back an existing `MainActivity` by removing activities above it,
            // and this screen finishes too.
            app.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(app);
            this.finish();
        } else if (id == R.id.menu_suppr) {
            AlertDialog.Builder dial_box = new AlertDialog.Builder(this);
            // Asks for confirmation before closing the conversation; both buttons go to
            // `choix_dial`.
            dial_box.setMessage(this.getResources().getString(R.string.TR_LISTE_CHAT_14)).setNegativeButton(R.string.TR_NON, choix_dial).setPositiveButton(R.string.TR_OUI, choix_dial).show();
        } else if (id == android.R.id.home) {
            this.finish();
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * Confirming sends a close request for this conversation; the screen ends when `Sync` answers
     * through `WampFermCnx`.
     */
    private DialogInterface.OnClickListener choix_dial = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {
            switch (item) {
                case DialogInterface.BUTTON_POSITIVE:
                    try {
                        Sync.wamp_env_ferm_cnx(DetailsChatActivity.this, dial.getInt("suc_ser"), id_util, id_util_autre, type_autre, DetailsChatActivity.this);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                break;
                // Falls through to `default`, which only breaks.
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                default:
                break;
            }
        }
    };

    /**
     * Uploads the attached file as multipart form data to the conversation's upload endpoint on a
     * background thread. On success it clears the attachment and sends the websocket message with
     * the file fields added. The public fields must all be set before `executeOnExecutor`.
     */
    class EnvFichChat extends AsyncTask<URL, Integer, String> {
        public Context context;
        public Uri uri;
        public String filename;
        public int id_conv;
        public String message;
        public Map<String, String> payload;

        @Override
        protected String doInBackground(URL... urls) {
            String ret = null;
            try {
                String LINE_FEED = "\r\n";
                // Construction de l'url
                URL url = new URL(Constants.HOST + String.format(Constants.WS_CHAT_FICHIER, id_conv));
                // The same charset is used for the multipart header text written through `writer`.
                String charset = "UTF-8";

                // The boundary is built from the current time, for example
                // `"===1700000000000==="`, and must match between the `Content-Type` header and
                // the separators written below.
                String boundary = "===" + System.currentTimeMillis() + "===";

                // Ouverture de la connection
                HttpURLConnection cnx = (HttpURLConnection) url.openConnection();
                cnx.setUseCaches(false);
                cnx.setDoInput(true);
                cnx.setDoOutput(true);

                cnx.setRequestMethod("POST");
                // Entete d'authentification
                String userpass = Sync.creer_auth(context);
                // Authorization header value produced by `Sync.creer_auth`.
                cnx.setRequestProperty("Authorization", userpass);

                cnx.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                // Header text goes through `writer` and the file bytes go straight to `stream`, so
                // `writer` must be flushed before each switch to keep the parts in order.
                OutputStream stream = cnx.getOutputStream();
                PrintWriter writer = new PrintWriter(new OutputStreamWriter(stream, charset));

                writer.append("--" + boundary).append(LINE_FEED);
                writer.append("Content-Disposition: form-data; name=\"image\"; filename=\"" + filename + "\"").append(LINE_FEED);
                writer.append("Content-Type: " + "*/*").append(LINE_FEED);
                writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
                writer.append(LINE_FEED);
                // Without this flush, the part headers buffered in `writer` would reach the server
                // after the file bytes.
                writer.flush();

                // Fichier sans extension : envoye tel quel
                int pos_ext = filename.lastIndexOf(".");
                // Same extension rule as `aff_fichier`: `"photo.png"` is treated as an image,
                // `"data"` is sent as raw bytes.
                String ext = pos_ext >= 0 ? filename.substring(pos_ext) : "";
                ContentResolver cr = context.getContentResolver();
                // Opened through the content resolver so that any Uri the picker returned can be
                // read.
                InputStream istr = cr.openInputStream(uri);
                byte[] buffer = new byte[4096];

                switch (ext) {
                    case ".jpeg":
                    case ".png":
                    case ".jpg":
                    case ".gif":
                        MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Decodes at one eighth of the width and height, so a 4000×3000 photo
                        // becomes about 500×375 before upload.
                        options.inSampleSize = 8;
                        Bitmap bmp = BitmapFactory.decodeStream(istr, null, options);
                        // Images are re-encoded as PNG; PNG is lossless, so the quality argument 0
                        // has no effect.
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // Compression du bitmap en png
                        bmp.compress(Bitmap.CompressFormat.PNG, 0, bos);
                        // Generation du Byte Array du bitmap compresse
                        byte[] data = bos.toByteArray();
                        // Copies the compressed bytes to the connection in 4096-byte chunks.
                        ByteArrayInputStream bs = new ByteArrayInputStream(data);
                        int bitmap_read;
                        while ((bitmap_read = bs.read(buffer)) != -1) {
                            stream.write(buffer, 0, bitmap_read);
                        }
                        stream.flush();
                        bs.close();
                        istr.close();
                        break;
                    default:
                        // Non-image files are copied unchanged in 4096-byte chunks.
                        int read;
                        while ((read = istr.read(buffer)) != -1) {
                            stream.write(buffer, 0, read);
                        }
                        stream.flush();
                        istr.close();
                        break;
                }
                // CRLF ending the file part before the closing boundary.
                writer.append(LINE_FEED);
                writer.flush();

                List<String> response = new ArrayList<String>();
                writer.append(LINE_FEED).flush();
                // The trailing `--` marks the end of the multipart body.
                writer.append("--" + boundary + "--").append(LINE_FEED);
                // Closing `writer` also closes the connection's output stream.
                writer.close();
                // getResponseCode completes the request. Any status other than 200 throws and is
                // caught below, leaving ret null.
                int status = cnx.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    // Reads the reply line by line into `response`.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(cnx.getInputStream()));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        response.add(line);
                    }
                    reader.close();
                    cnx.disconnect();
                } else {
                    throw new IOException("Server returned non-OK status: " + status);
                }
                // `List.toString` joins the lines, so a one-line reply `ok` becomes `"[ok]"`.
                ret = response.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return ret;
        }

        @Override
        protected void onPostExecute(String rep) {
            // doInBackground returns null when the upload fails: the message is not sent, and the
            // file stays attached for another try.
            if (rep == null) {
                Toast.makeText(DetailsChatActivity.this, R.string.TR_ERR_MSG, Toast.LENGTH_LONG).show();
                return;
            }
            Log.i("data sortie", rep);
            // Clears the attachment only after a successful upload, the same way the remove icon
            // does.
            tv_chat_pj.setText("");
            cour_doc_path = null;
            det_chat_pj.setVisibility(View.GONE);

            // Adds the file fields; for conversation 42 and `"rapport.pdf"`, `fichier` becomes
            // `"42_rapport.pdf"`.
            payload.put("fich_nom", filename);
            payload.put("fichier", id_conv + "_" + filename);

            // Opens a connection when none exists before sending the message that announces the
            // file.
            if (Sync.wampclient == null) {
                Sync.connect_wamp(DetailsChatActivity.this, DetailsChatActivity.this);
            }
            // Envoi du message via Websocket
            Sync.wamp_env_mess(DetailsChatActivity.this, payload, DetailsChatActivity.this);
        }
    }
}
