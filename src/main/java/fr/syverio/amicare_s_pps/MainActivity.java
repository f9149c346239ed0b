/*
 * Builds the home screen shown after sign-in. onCreate fixes the language, starts a version check
 * and picks a raw button file by the stored profile type; Preferences turns that file into the
 * BoutonCust list. onResume lays those buttons out in up to three rows of three, runs the Sync
 * downloads and a Wamp connection, and stops the chat service; onPause undoes each of these steps.
 * Once Wamp reports a connection, WampConnected subscribes this activity to conversations,
 * messages and contact requests, whose callbacks post notifications and mark the chat button
 * through ajoute_mark_notif. When the server version differs, Version_Dial offers a download that
 * DlVersionTask saves to external storage and that is installed only if meme_signature matches.
 */
package fr.syverio.amicare_s_pps;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import controller.BoutonCust;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Constants;
import tools.Data;
import tools.Misc;
import tools.Preferences;
import tools.Reseau;
import tools.Sync;
import tools.Version;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Classe représentant la page principale de l'application après authentification
 * Elle contient les boutons de choix des fonctionnalités
 */
public class MainActivity extends Activity implements Version.VerifVersionResponse, Sync.WampConnected, Sync.WampRecupListConv, Sync.WampRecupDerMsg, Sync.WampEcouteMsg, Sync.WampEcouteNouvDem, Sync.WampEcouteRepDem, Sync.WampEcouteFermCnx {

    /**
     * Built in verif_gcm only when Reseau.verif_co reports a connection; registered in onResume
     * and unregistered in onPause under the "registrationComplete" action.
     */
    private BroadcastReceiver br_gcm_rec;
    /**
     * Profile type read once in onCreate from PREFS_CNX, empty when never stored; onResume uses it
     * to choose which Sync downloads run.
     */
    private String type;
    /**
     * mark_notif is the overlay image that ajoute_mark_notif adds to the chat button; the chat
     * button's click removes it and sets it back to null.
     */
    private ImageView mark_notif, mark_msg;
    /**
     * Container of the "chat" button, set by prepare_boutons only when that button is shown; while
     * it is null, ajoute_mark_notif does nothing.
     */
    private RelativeLayout rl_chat;

    /**
     * Set from the language preference by fixe_langue, or from the default language by verif_lang;
     * verif_lang compares it with Locale.getDefault to decide whether to restart.
     */
    private Locale locale = null;

    /**
     * Created by init_dl_version before DlVersionTask starts, since the task shows it in
     * onPreExecute, updates it and dismisses it in onPostExecute.
     */
    private ProgressDialog prog_dial = null;

    /**
     * Created in onCreate; its instance methods run the data downloads, while every Wamp call here
     * goes through static methods of Sync.
     */
    private Sync sync = null;

    /**
     * Gère la création de la page principale
     * @param savedInstanceState   Données sur l'état de l'activité si besoin
     */
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        // Runs before super.onCreate and setContentView, so the layout and strings loaded below
        // already use the chosen locale.
        fixe_langue();

        super.onCreate(savedInstanceState);

        // requestWindowFeature must be called before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_main);

        TextView tv_nom_app = (TextView) findViewById(R.id.tv_accueil_1);
        // Clicks on this title feed the demo-mode counter in tv_nom_app_listener.
        tv_nom_app.setOnClickListener(tv_nom_app_listener);

        Button btn_param = (Button) findViewById(R.id.bt_config);
        btn_param.setOnClickListener(btn_param_listener);

        // Asynchronous: the answer comes back later through finish_verifVersionResponse.
        verif_version();
        verif_gcm();

        // On prépare les boutons selon les préférences
        //recupère le type de profil, si non défini, boutons du profil médecin
        SharedPreferences prefs = getSharedPreferences(Constants.PREFS_CNX, Context.MODE_PRIVATE);
        type = prefs.getString("type", "");
        int fichier_btns;

        switch (type)
        {
            case Constants.TYPE_BRANC: {
                fichier_btns = R.raw.prefs_btns_branc;
                break;
            }
            case Constants.TYPE_BIOM: {
                fichier_btns = R.raw.prefs_btns_biom;
                break;
            }
            case Constants.TYPE_MED: {
                fichier_btns = R.raw.prefs_btns_med;
                break;
            }
            default: {
                fichier_btns = R.raw.prefs_btns_med;
            }
        }

        // Preferences is a single shared instance: the button list it builds here is the one
        // prepare_boutons reads on every onResume.
        Preferences.recup_instance().prep_btn_pref(Preferences.ouvre_pref(fichier_btns, getApplicationContext()), type);

        sync = new Sync();
        // infos_util runs for every profile; hosp_med runs only for TYPE_MED, and infos_alertes
        // only when the profile is TYPE_MED and Misc.est_chine is also true.
        sync.infos_util(this);
        if(type.equals(Constants.TYPE_MED)){
            sync.hosp_med(this);
            if(Misc.est_chine(this)){
                sync.infos_alertes(this);
            }
        }
    }

    /**
     * Reads pref_syncLangue, which defaults to "fr", and for any non-empty value sets both the JVM
     * default locale and the base resources' configuration; an empty value leaves locale null, so
     * verif_lang later adopts the default language instead.
     */
    public void fixe_langue(){
        // Langue choisie dans les préférences
        SharedPreferences def_prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String langue = def_prefs.getString("pref_syncLangue", "fr");

        if(!langue.equals("")) {
            locale = new Locale(langue);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, null);
        }
    }

    /**
     * Déclenche la vérification de la version de l'appli
     */
    private void verif_version ()
    {
        // delegate receives the result through finish_verifVersionResponse; cont gives the task a
        // Context.
        Version.VerifVersionTask task = new Version.VerifVersionTask();
        task.delegate = this;
        task.cont = this;

        // Since Honeycomb, plain execute runs tasks one after another on a single thread; the
        // thread pool lets this check run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            task.execute();
        }
    }

    /**
     * Prépare la réception des messages du GCM si une connexion est disponible
     */
    private void verif_gcm ()
    {
        // The receiver does nothing but log whether the sentTokenToServer flag was stored.
        if (Reseau.verif_co(this))
        {
            ////////////////////////////
            // BroadcastReceiver de messages du GCM
            ////////////////////////////
            br_gcm_rec = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    boolean sentToken = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sentTokenToServer", false);

                    if (sentToken)
                    {
                        Log.i("gcm test", "OK");
                    }
                    else
                    {
                        Log.i("gcm test", "NOK");
                    }
                }
            };
        }
    }

    /**
     * Gère la reprise de la page principale : affichage, boutons et synchronisation
     */
    @Override
    protected void onResume ()
    {
        super.onResume();

        // On supprime le badge de l'icône
        ShortcutBadger.removeCount(this);

        // Paired with unregisterReceiver in onPause, so the receiver is only active while this
        // screen is in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(br_gcm_rec, new IntentFilter("registrationComplete"));

        Constants.fixe_pays(this);
        choix_fond();
        // verif_lang may start a new copy of this activity and finish this one; the remaining
        // steps of this onResume still run on this instance.
        verif_lang();
        //on affiche les prénom et nom utilisateur
        aff_bienv();
        // Rebuilt on each resume, so button preferences changed while the screen was hidden take
        // effect.
        prepare_boutons();

        // Synchronisation et connexion Wamp si connectivité
        if (Reseau.verif_co(this))
        {
            // Example: TYPE_MED downloads appointments and events, plus forms when Misc.est_chine
            // is true; TYPE_BIOM downloads forms only when Misc.est_chine is true; TYPE_BRANC
            // downloads nothing here.
            if(type.equals(Constants.TYPE_MED)){
                sync.rdv_med(this);
                sync.event_med(this);
                if(Misc.est_chine(this)){
                    sync.form_med(this);
                    sync.form_type(this);
                }
            }
            else if(type.equals(Constants.TYPE_BIOM) && Misc.est_chine(this)){
                sync.form_med(this);
                sync.form_type(this);
            }

            // This activity is passed as the WampConnected callback; the subscriptions are made
            // there once the connection is reported.
            Sync.connect_wamp(this, this);
        }

        //On arrête le service de chat tant que la page est affichée
        MainApp.getInstance().stopChatService();
        // Works from the cached chat files, so the unread mark can appear even without a
        // connection.
        verif_nvx_tchat();
    }

    @Override
    public void WampConnected(){
        // Subscriptions are cleared before being made again, since every onResume reconnects and
        // ends up back here.
        Sync.wamp_unsub();

        Sync.wamp_recup_list_conv(this, this);
        Sync.wamp_ecoute_msg(this, this, this);

        //DEMANDES
        Sync.wamp_recup_list_cnx(this, null);
        Sync.wamp_ecoute_nouv_dem(this, this, this);
        Sync.wamp_ecoute_rep_dem(this, this, this);
        Sync.wamp_ecoute_ferm_cnx(this, this, this);
    }

    @Override
    public void WampRecupListConv (){
        // Chained on the conversation list: the last messages are requested only after the list
        // has arrived.
        Sync.wamp_recup_der_msg(this, this);
    }

    @Override
    public void WampRecupDerMsg (){
    }

    /**
     * For each cached dialogue that has a message file, only the last message is examined; the
     * first one that is unread and sent by another account adds the mark and stops the scan.
     */
    private void verif_nvx_tchat(){
        //on regarde si les données ont été synchronisés auparavant
        if (Data.existe(Constants.FILE_CHAT_DIAL, this)) {
            try {
                JSONArray l_dial = new JSONArray(Data.lire(Constants.FILE_CHAT_DIAL, this));
                if(l_dial.length()>0){
                    SharedPreferences prefs = getSharedPreferences(Constants.PREFS_CNX, Context.MODE_PRIVATE);
                    // Falls back to 0 when no account id was stored.
                    int id_compte = prefs.getInt("id_compte",0);
                    for(int i =0;i<l_dial.length();i++){
                        JSONObject dial = l_dial.getJSONObject(i);
                        // The message file name is FILE_CHAT_MSG formatted with the dialogue's
                        // suc_ser.
                        if (Data.existe(String.format(Constants.FILE_CHAT_MSG,dial.getInt("suc_ser")), this)) {
                            JSONArray l_messages = new JSONArray(Data.lire(String.format(Constants.FILE_CHAT_MSG,dial.getInt("suc_ser")), this));
                            // An empty message array makes getJSONObject(-1) throw a
                            // JSONException, which the catch below logs, so no later dialogue is
                            // examined.
                            JSONObject der_mess = l_messages.getJSONObject(l_messages.length()-1);
                            int exp = der_mess.getInt("sda_util_exp");
                            // Example: id_compte 7 and a last message with sda_lu "N" and
                            // sda_util_exp 12 add the mark; the same message with sda_util_exp 7
                            // is skipped.
                            if(der_mess.getString("sda_lu").equals("N") && exp!=id_compte){
                                ajoute_mark_notif();
                                return;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Affiche les prénom et nom utilisateur
     */
    public void aff_bienv ()
    {
        if (Data.existe(Constants.FILE_UTIL_INFOS, this))
        {
            try
            {
                // The names come from the "compte" object of the cached user file.
                JSONObject util_compte = new JSONObject(Data.lire(Constants.FILE_UTIL_INFOS, this)).getJSONObject("compte");
                TextView tv_accueil = (TextView) findViewById(R.id.tv_accueil_message);
                String texte = getResources().getString(R.string.TR_BIENVENUE);

                texte = texte + " " + util_compte.getString("cnu_pnom") + " " + util_compte.getString("cnu_nom");
                // Set once with the welcome line alone, so it still shows if reading the form list
                // below throws.
                tv_accueil.setText(texte);

                SharedPreferences def_prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // Kept as a string and parsed with Integer.valueOf at each comparison; "0" is used
                // when the preference is unset.
                String def_prefs_str = def_prefs.getString("pref_syncHosp", "0");

                JSONArray l_form = new JSONArray(Data.lire(Constants.FILE_FORM_TYPE, this));
                // With one entry or none, no hospital line is added. Example: pref_syncHosp "3"
                // and an entry with sfo_ser 3 append its shp_nom in brackets on a second line.
                if(l_form.length()>1) {
                    for (int i = 0; i < l_form.length(); i++) {
                        JSONObject form = l_form.getJSONObject(i);
                        if(form.getInt("sfo_ser") == Integer.valueOf(def_prefs_str))
                            texte = texte + "\n(" + form.getString("shp_nom")+ ")";
                    }
                }

                tv_accueil.setText(texte);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fonction créant les boutons selon les préférences et le type de profil
     */
    private void prepare_boutons ()
    {
        ArrayList<BoutonCust> boutons_array = new ArrayList<>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int j = 0;

        // Keeps, in the order of the Preferences list, each button whose boolean preference
        // nom_pref is true, with val_def as the default.
        for (int i = 0; i < Preferences.recup_instance().getBtnCust().size(); i ++)
        {
            BoutonCust but = Preferences.recup_instance().getBtnCust().get(i);

            if (prefs.getBoolean(but.nom_pref, but.val_def))
            {
                boutons_array.add(but);
                j++;
            }
        }

        //prépare les layouts conteneurs
        for (int i = 0; i <= boutons_array.size() / 3; i++)
        {
            LinearLayout layout;
            if (i == 0)
            {
                layout = (LinearLayout) findViewById(R.id.ll_line_1);
            }
            else if (i == 1)
            {
                layout = (LinearLayout) findViewById(R.id.ll_line_2);
            }
            else
            {
                // Every index from 2 upward maps to the third row.
                layout = (LinearLayout) findViewById(R.id.ll_line_3);
            }

            assert layout != null;
            layout.removeAllViews();

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            // Sizes are in pixels: row 2 gets a 20 px bottom margin and row 3 none, while row 1
            // keeps its margin from the layout.
            if(i == 1)
            {
                lp.setMargins(0, 0, 0, 20);
            }
            else if (i != 0)
            {
                lp.setMargins(0, 0, 0, 0);
            }

            layout.setPadding(25, 0, 20, 0);
        }

        //création des layout pour chaque bouton
        for (int i = 0; i < boutons_array.size(); i++)
        {
            //conteneur du bouton
            final RelativeLayout relLayout = new RelativeLayout(this);
            // Width 0 with weight 1 splits each row into equal shares among its children, whether
            // visible or invisible.
            TableLayout.LayoutParams lp = new TableLayout.LayoutParams(0, WRAP_CONTENT, 1);
            lp.setMargins(0, 0, 10, 0);
            // Container ids run from 0 up; image ids are offset by 190 so the text rules below can
            // point at the image.
            relLayout.setId(i);

            LinearLayout layout;
            if (i < 3)
            {
                layout = (LinearLayout) findViewById(R.id.ll_line_1);
            }
            else if (i < 6)
            {
                layout = (LinearLayout) findViewById(R.id.ll_line_2);
            }
            else
            {
                layout = (LinearLayout) findViewById(R.id.ll_line_3);
            }

            assert layout != null;
            layout.addView(relLayout, lp);

            // Ajoute l'image
            ImageView imgView = new ImageView(this);
            LinearLayout.LayoutParams lp_img = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            imgView.setId(i + 190);

            // Ajout du texte
            TextView textView = new TextView(this);
            RelativeLayout.LayoutParams lp_text = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);

            // Aligning the text to all four edges of the image lays it over the image; the bottom
            // gravity then puts the label at the image's foot.
            lp_text.addRule(RelativeLayout.ALIGN_BOTTOM, imgView.getId());
            lp_text.addRule(RelativeLayout.ALIGN_TOP, imgView.getId());
            lp_text.addRule(RelativeLayout.ALIGN_RIGHT, imgView.getId());
            lp_text.addRule(RelativeLayout.ALIGN_LEFT, imgView.getId());


            lp_text.setMargins(1, 1, 1, 1);
            textView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            textView.setTextColor(ContextCompat.getColor(this, R.color.blanc));
            textView.setTextSize(15);

            BoutonCust but = boutons_array.get(i);

            // Images alternate by position: indices 0, 2, 4 use image_1, indices 1, 3, 5 use
            // image_2.
            if (i % 2 == 0)
            {
                // The drawable and, below, the string are looked up by name; getIdentifier returns
                // 0 for an unknown name.
                imgView.setImageResource(getResources().getIdentifier(but.image_1, "drawable", getPackageName()));
            }
            else
            {
                imgView.setImageResource(getResources().getIdentifier(but.image_2, "drawable", getPackageName()));
            }

            textView.setText(getResources().getIdentifier(but.texte, "string", getPackageName()));

            // but.nom decides which activity the click opens.
            imgView.setOnClickListener(new BtnClickListener(but.nom));
            imgView.setAdjustViewBounds(true);

            relLayout.addView(imgView, lp_img);
            relLayout.addView(textView, lp_text);

            if(but.nom.contentEquals("chat")){
                // Kept so ajoute_mark_notif can place the unread mark on this button.
                rl_chat = relLayout;
            }
        }

        // Ajout de boutons vides pour le positionnement si le nombre de boutons n'est pas un multiple de 3
        if (boutons_array.size() % 3 != 0)
        {
            if (boutons_array.size() <= 1)
            {
                ajout_bouton_vide(R.id.ll_line_1);
            }
            if (boutons_array.size() <= 2)
            {
                ajout_bouton_vide(R.id.ll_line_1);
            }
            if (boutons_array.size() <= 4)
            {
                ajout_bouton_vide(R.id.ll_line_2);
            }
            if (boutons_array.size() <= 5)
            {
                ajout_bouton_vide(R.id.ll_line_2);
            }
            if (boutons_array.size() <= 7)
            {
                ajout_bouton_vide(R.id.ll_line_3);
            }
            if (boutons_array.size() <= 8)
            {
                ajout_bouton_vide(R.id.ll_line_3);
            }
        }
    }

    /**
     * Ajout d'un bouton vide dans le layout donné
     *
     * @param id_layout  Id du layout dans lequel il faut ajouter le bouton vide
     */
    private void ajout_bouton_vide (int id_layout)
    {
        RelativeLayout relLayout;
        relLayout = new RelativeLayout(this);
        TableLayout.LayoutParams lp = new TableLayout.LayoutParams(0, WRAP_CONTENT, 1);
        lp.setMargins(0, 0, 10, 0);

        // INVISIBLE, unlike GONE, still takes its weighted share of the row, so visible buttons
        // keep the width they have in a full row.
        relLayout.setVisibility(View.INVISIBLE);

        //ajout de l'image
        ImageView imgView = new ImageView(this);
        LinearLayout.LayoutParams lp_img = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);

        LinearLayout layout = (LinearLayout) findViewById(id_layout);
        assert layout != null;
        layout.addView(relLayout, lp);
        relLayout.addView(imgView, lp_img);
    }

    /**
     * Gère la mise en pause de l'activité
     */
    @Override
    protected void onPause ()
    {
        super.onPause();
        // Undoes onResume: unregisters the receiver, drops the Wamp subscriptions and restarts the
        // chat service stopped there.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(br_gcm_rec);
        Sync.wamp_unsub();
        //on relance le service de chat
        MainApp.getInstance().startChatService();
    }

    /**
     * Fonction choisissant le fond selon le serveur
     */
    private void choix_fond ()
    {

        SharedPreferences sp_cnx = getSharedPreferences(Constants.PREFS_CNX, Context.MODE_PRIVATE);
        // The Chinese server has its own background; any other keeps the layout's background.
        int serveur = sp_cnx.getInt("serveur", Constants.CODE_CHINA);

        if (serveur == Constants.CODE_CHINA)
        {
            RelativeLayout rl_accueil = (RelativeLayout) findViewById(R.id.rl_accueil);
            rl_accueil.setBackgroundResource(R.drawable.fond_carepps);
        }
    }

    /**
     * Vérifie que la langue spécifiée est la même que celle du téléphone
     */
    private void verif_lang(){
        // Example: fixe_langue set "fr" and the default language is now "en", so locale becomes
        // "en", the resources are updated and the screen restarts; a null locale takes the default
        // language without a restart.
        if(locale != null) {
            if (!locale.getLanguage().equals(Locale.getDefault().getLanguage())) {
                Configuration config = new Configuration();
                locale = new Locale(Locale.getDefault().getLanguage());
                Locale.setDefault(locale);
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config, null);
                restartActivity();
            }
        }
        else{
            locale = new Locale(Locale.getDefault().getLanguage());
        }
    }

    //Relance la page
    private void restartActivity() {
        // Relaunching with the same intent and finishing this instance runs onCreate again, which
        // reapplies fixe_langue.
        Intent intent = getIntent();
        startActivity(intent);
        finish();
    }

    //Nouvelle demande émise, on doit afficher la notification sur l'appareil
    @Override
    public void WampEcouteNouvDem(JSONObject msg) {
        // A notification is skipped when a cached dialogue links the two users in either order and
        // its suc_ddem_rep is longer than one character.
        Log.i("AMICARE", "demande recue main");

        try {
            boolean aff_notif = true;
            if (Data.existe(Constants.FILE_CHAT_DIAL, this)) {
                try {
                    JSONArray l_dial = new JSONArray(Data.lire(Constants.FILE_CHAT_DIAL, this));
                    if (l_dial.length() > 0) {
                        for (int i = 0; i < l_dial.length(); i++) {
                            JSONObject dial = l_dial.getJSONObject(i);
                            // Example: id_util 5 and id_util_inv 9 match a dialogue with suc_ref 9
                            // and suc_ref_autre 5 in the swapped order.
                            if(((dial.getInt("suc_ref")==msg.getInt("id_util") &&
                                    dial.getInt("suc_ref_autre")==msg.getInt("id_util_inv")) ||
                                    (dial.getInt("suc_ref")==msg.getInt("id_util_inv") &&
                                            dial.getInt("suc_ref_autre")==msg.getInt("id_util"))) &&
                                    dial.getString("suc_ddem_rep").length()>1){
                                aff_notif = false;
                            }
                        }
                    }
                } catch (JSONException e) {
                    // If the dialogue file cannot be parsed, aff_notif keeps the value it had and
                    // the notification can still be posted.
                    e.printStackTrace();
                }
            }
            if(aff_notif) {

                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(this)
                                .setAutoCancel(true)
                                .setSmallIcon(R.drawable.ic_launcher_notif)
                                .setContentTitle(getResources().getString(R.string.TR_LISTE_CHAT_12));
                Intent intent = new Intent(this, ChatActivity.class);
                // The "contact" extra set to true tells ChatActivity it was opened from a contact
                // request.
                intent.putExtra("contact", true);
                // Intents that differ only in their extras match the same PendingIntent: request
                // code 0 is the contact requests' own, WampEcouteRepDem uses 1.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingIntent);
                //identifiant de notification décalé
                int notif_id = msg.getInt("id_util") + 11;
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.notify(notif_id, builder.build());

                ajoute_mark_notif();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void WampEcouteFermCnx(JSONObject msg){
        Log.i("AMICARE", "fermeture de conversation. Silencieuse ici donc.");
    }

    @Override
    public void WampEcouteRepDem(JSONObject msg){
        // Every answer is notified, with no check against the cached dialogues.
        Log.i("AMICARE", "reponse recue main");
        try{
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this)
                            .setAutoCancel(true)
                            .setSmallIcon(R.drawable.ic_launcher_notif)
                            .setContentTitle(getResources().getString(R.string.TR_LISTE_CHAT_6));
            Intent intent = new Intent(this, ChatActivity.class);
            // Request code 1 keeps it apart from the contact requests' one, which has the
            // "contact" extra.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            //identifiant de notification décalé
            int notif_id = msg.getInt("id_conv") + 11;
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(notif_id, builder.build());

            ajoute_mark_notif();


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the cached dialogue whose suc_ser equals the message's sda_suc, the last match
     * winning, and posts a notification with the sender's pseudo and text that opens
     * DetailsChatActivity on that dialogue as JSON.
     */
    public void aff_tchat(JSONObject msg){
        try {
            JSONArray l_dial = new JSONArray(Data.lire(Constants.FILE_CHAT_DIAL, this));
            JSONObject nv_dial=null;
            for(int i=0;i<l_dial.length();i++){
                if(l_dial.getJSONObject(i).getInt("suc_ser")==msg.getInt("sda_suc"))
                    nv_dial = l_dial.getJSONObject(i);
            }

            // With no matching dialogue, no notification is posted, though the mark below is still
            // added.
            if(nv_dial!=null) {
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(this)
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
                // The dialogue id is the notification id, so each new message in a dialogue
                // replaces that dialogue's previous notification.
                int notif_id = msg.getInt("sda_suc");
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.notify(notif_id, builder.build());
            }

            ajoute_mark_notif();

        } catch (JSONException e){
            // A parse error in the dialogue file or message skips both the notification and the
            // mark.
            e.printStackTrace();
        }
    }

    //Nouveau message à afficher sur l'appareil
    @Override
    public void WampEcouteMsg(JSONObject msg) {
        aff_tchat(msg);
    }

    /**
     * Adds the unread mark to the chat button, if that button is shown.
     */
    protected void ajoute_mark_notif()
    {
        if(rl_chat!=null) {
            // Wamp callbacks can arrive outside the UI thread, so the mark is checked and added
            // through runOnUiThread, one callback after the other.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The container holds the image and the text; the mark becomes the third
                    // child, so repeated calls add at most one mark.
                    if(rl_chat.getChildCount()<=2) {
                        mark_notif = new ImageView(MainActivity.this);
                        LinearLayout.LayoutParams lp_img = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                        mark_notif.setImageResource(R.drawable.mask_notif);
                        mark_notif.setAdjustViewBounds(true);
                        rl_chat.addView(mark_notif, lp_img);
                    }
                }
            });
        }
    }

    /**
     * Callback appelé par l'AsyncTask VerifVersionTask, traite le JSON de réponse pour la vérification de version
     * Propose le téléchargement de la nouvelle version si besoin
     * @param result  Json sous la forme d'une chaine de caractères contenant les informations de version
     */
    @Override
    public void finish_verifVersionResponse(String result)
    {
        // Si la réponse est non null et non vide
        if (result != null && !result.isEmpty() && !result.trim().contentEquals("false"))
        {
            try
            {
                // Plain string equality with the installed versionName: any difference, older or
                // newer, counts as a new version. Example: "2.1" and "2.1.0" differ.
                String json_version = new JSONObject(result).getString("svm_version");
                String cour_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

                if (!json_version.equals(cour_version))
                {
                    SharedPreferences prefs = getSharedPreferences(Constants.PREFS_VER, Context.MODE_PRIVATE);
                    boolean deja_notif = prefs.getBoolean("deja_notif", false);

                    // deja_notif, set by the dialog's checkbox, hides the dialog until a verified
                    // download sets it back to false.
                    if (!deja_notif)
                    {
                        Version_Dial ver_dial = new Version_Dial(MainActivity.this);
                        ver_dial.setTitle(R.string.TR_VERSION_4);
                        ver_dial.show();
                    }
                }
            }
            catch (JSONException | PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, @NonNull String permissions[], @NonNull int[] results) {
        // Code 1 is the one used by Version_Dial's request; only the first result,
        // READ_EXTERNAL_STORAGE in that request's order, is checked, then the write permission is
        // checked again before downloading.
        switch (reqCode) {
            case 1 : {
                // If request is accepted
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    {
                        init_dl_version();
                    }
                }
            }
        }
    }

    protected void init_dl_version()
    {
        // Built before the task starts, since DlVersionTask.onPreExecute shows it.
        prog_dial = new ProgressDialog(this);
        prog_dial.setMessage(getResources().getString(R.string.TR_VERSION_5));
        prog_dial.setIndeterminate(false);
        prog_dial.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        // Lancement du téléchargement
        DlVersionTask dlTask = new DlVersionTask(this);
        // The file is fetched from Constants.HOST followed by "/" and NOM_BIN.
        dlTask.execute(Constants.HOST + "/" + Constants.NOM_BIN);
    }

    /**
     * Vérifie que l'archive téléchargée est bien une version de cette appli signée avec le même certificat
     * @param apk  Fichier de l'archive téléchargée
     * @return     true si le nom de paquet et les signatures correspondent à l'appli installée
     */
    private boolean meme_signature(File apk)
    {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // Rejects an archive that cannot be parsed, one with no signature, or one whose package
        // name differs from the installed one.
        if (archive == null || archive.signatures == null || archive.signatures.length == 0 || !getPackageName().equals(archive.packageName))
        {
            return false;
        }
        try
        {
            PackageInfo installe = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the two Signature arrays element by element, so the count,
            // order and bytes of every signature must match.
            return installe.signatures != null && Arrays.equals(installe.signatures, archive.signatures);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Tâche asynchrone téléchargeant la nouvelle version de l'appli dans un fichier
     *
     */
    private class DlVersionTask extends AsyncTask<String, Integer, String>
    {
        /**
         * Used for the wake lock and for the FileProvider URI.
         */
        private Context context;

        public DlVersionTask(Context l_context)
        {
            context = l_context;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            prog_dial.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            super.onProgressUpdate(progress);
            prog_dial.setIndeterminate(false);
            // Progress values are percentages from 0 to 100, computed in doInBackground.
            prog_dial.setMax(100);
            prog_dial.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result)
        {
            prog_dial.dismiss();
            // null means the download finished; any other value is error text, and then only the
            // dialog is dismissed. Example: a 404 reply yields "404 Not Found" and nothing is
            // installed.
            if (result == null)
            {
                // Must be the same path doInBackground writes: external storage, then /AmiCare/,
                // then NOM_BIN.
                File apk = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AmiCare/" + Constants.NOM_BIN);
                if (!meme_signature(apk))
                {
                    // An archive that fails the check is deleted and never offered for install.
                    apk.delete();
                    return;
                }

                SharedPreferences prefs = getSharedPreferences(Constants.PREFS_VER, Context.MODE_PRIVATE);
                SharedPreferences.Editor edt = prefs.edit();
                // Reset so a later different version shows the dialog again, even if it had been
                // hidden.
                edt.putBoolean("deja_notif", false);
                edt.apply();

                Intent intent;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AmiCare/" + Constants.NOM_BIN);
                    Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
                    intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                            .setDataAndType(uri, "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                else {
                    // Before N, a plain file URI with ACTION_VIEW hands the archive to the package
                    // installer.
                    String strg_dest = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AmiCare/";
                    strg_dest+=Constants.NOM_BIN;
                    Uri uri = Uri.parse("file://" + strg_dest);

                    intent = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                MainActivity.this.startActivity(intent);
            }
        }

        @Override
        protected String doInBackground(String... sUrl)
        {
            InputStream input;
            OutputStream output;
            HttpURLConnection connec = null;
            PowerManager powManag = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running during the download even with the screen
            // off; the finally block releases it on every return path, the early ones included.
            PowerManager.WakeLock wl = powManag.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());

            wl.acquire();

            try
            {
                URL url = new URL(sUrl[0]);
                connec = (HttpURLConnection) url.openConnection();
                connec.connect();

                // Code différent de 200 : on ne peut pas télécharger le fichier
                if (connec.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    // Any status other than 200 returns "code message", which onPostExecute treats
                    // as a failure.
                    return connec.getResponseCode() + " " + connec.getResponseMessage();
                }

                // -1 when the server sends no length; no progress is then published.
                int length = connec.getContentLength();

                // Flux en entrée
                input = connec.getInputStream();

                File amc_dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AmiCare/");
                Boolean dir = true;
                if (!amc_dir.exists())
                {
                    dir = amc_dir.mkdirs();
                }

                if (dir)
                {
                    File outputFile = new File(amc_dir, Constants.NOM_BIN);

                    output = new FileOutputStream(outputFile);

                    byte data[] = new byte[4096];
                    long total = 0;
                    int count;

                    // Reads 4096 bytes at a time; total is a long, so total * 100 is computed in
                    // long before the cast. Example: 500000 bytes of 2000000 publish 25.
                    while ((count = input.read(data)) != -1)
                    {
                        // Annulation du téléchargement externe
                        if (isCancelled())
                        {
                            input.close();
                            return null;
                        }

                        total += count;

                        //Mise à jour
                        if (length > 0)
                        {
                            publishProgress((int) (total * 100 / length));
                        }

                        output.write(data, 0, count);
                    }
                    output.close();
                }
                input.close();
            }
            catch (IOException e)
            {
                // The exception text becomes the result, taking onPostExecute's failure path.
                return e.toString();
            }
            finally
            {
                if (connec != null)
                    connec.disconnect();
                wl.release();
            }

            return null;
        }
    }

    /**
     * Gestion du clic sur les boutons
     */
    public class BtnClickListener implements View.OnClickListener
    {
        /**
         * Name from the BoutonCust that picks the activity to open; an unknown name does nothing.
         */
        String nom;
        public BtnClickListener (String l_nom)
        {
            nom = l_nom;
        }

        @Override
        public void onClick (View v)
        {
            if (nom.contentEquals("rdv"))
            {
                Intent intent = new Intent(MainActivity.this, AgendaActivity.class);
                startActivity(intent);
            }
            else if (nom.contentEquals("chat"))
            {
                // The mark is removed before the chat list opens, so it shows again only when a
                // new unread message or request arrives.
                if (mark_notif != null)
                {
                    rl_chat.removeView(mark_notif);
                    mark_notif = null;
                }
                Intent intent = new Intent(MainActivity.this, ChatActivity.class);
                startActivity(intent);
            }
            else if (nom.equals("beacons"))
            {
                Intent intent = new Intent(MainActivity.this, LitPatActivity.class);
                startActivity(intent);
            }
            else if (nom.equals("photoid"))
            {
                Intent intent = new Intent(MainActivity.this, PhotoIDActivity.class);
                startActivity(intent);
            }
            else if (nom.equals("photodp"))
            {
                Intent intent = new Intent(MainActivity.this, PhotoDPActivity.class);
                startActivity(intent);
            }
            else if (nom.equals("videos"))
            {
                Intent intent = new Intent(MainActivity.this, VideosActivity.class);
                startActivity(intent);
            }
            else if (nom.equals("alertes"))
            {
                Intent intent = new Intent(MainActivity.this, AlertesActivity.class);
                startActivity(intent);
            }
            else if (nom.equals("formulaires"))
            {
                Intent intent = new Intent(MainActivity.this, ListeFormActivity.class);
                startActivity(intent);
            }
            else if (nom.contentEquals("branc_task"))
            {
                Intent intent = new Intent(MainActivity.this, BrancTaskActivity.class);
                startActivity(intent);
            }
            else if (nom.contentEquals("branc_pool"))
            {
                Intent intent = new Intent(MainActivity.this, BrancPoolActivity.class);
                startActivity(intent);
            }
            else if (nom.contentEquals("qrcode"))
            {
                Intent intent = new Intent(MainActivity.this, QRCodeReaderActivity.class);
                startActivity(intent);
            }
        }
    }

    private int nb_click_nom_app = 0;
    // Cinq clics sur le nom de l'appli basculent le mode démo
    private View.OnClickListener tv_nom_app_listener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            // The count lives on this instance and resets only at the fifth click, so recreating
            // the screen starts it again from 0.
            nb_click_nom_app ++;

            if (nb_click_nom_app == 5)
            {
                // Constants.DEMO is static, so the switch holds for every screen; TR_MAIN_2 is
                // shown when demo mode ends, TR_MAIN_1 when it starts.
                if (Constants.DEMO)
                {
                    Toast.makeText(MainActivity.this, R.string.TR_MAIN_2, Toast.LENGTH_LONG).show();
                    Constants.DEMO = false;
                    nb_click_nom_app = 0;
                }
                else
                {
                    Toast.makeText(MainActivity.this, R.string.TR_MAIN_1, Toast.LENGTH_LONG).show();
                    Constants.DEMO = true;
                    nb_click_nom_app = 0;
                }
            }
        }
    };

    /**
     * Lance la page Paramètres
     */
    private View.OnClickListener btn_param_listener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent(MainActivity.this, ParamActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Version prompt with a download button that may ask for storage permission before
     * downloading, and an OK button that can hide the prompt for later checks.
     */
    public class Version_Dial extends Dialog implements View.OnClickListener
    {
        Context context;
        public Version_Dial (Context l_context)
        {
            super(l_context);
            context = l_context;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            MainActivity.this.setTheme(R.style.AppTheme);
            View v_dial = View.inflate(context, R.layout.version_dial, null);
            setContentView(v_dial);

            Button btn_download = (Button) findViewById(R.id.bt_download);

            btn_download.setOnClickListener(this);

            Button btn_ok = (Button) findViewById(R.id.bt_ok);
            btn_ok.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId())
            {
                case R.id.bt_download: {
                    // Dismissed first, so the permission prompt or the progress dialog appears
                    // without it.
                    this.dismiss();

                    // Only the write permission is checked; the request asks for read and write
                    // with code 1, whose answer comes back in onRequestPermissionsResult.
                    if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    {
                        final String[] PERMISSION_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        ActivityCompat.requestPermissions(MainActivity.this, PERMISSION_STORAGE, 1);

                        // Permission is not granted
                        ActivityCompat.requestPermissions(MainActivity.this, PERMISSION_STORAGE, 1);
                    } else {
                        init_dl_version();
                    }

                    break;
                }
                case R.id.bt_ok: {
                    CheckBox cb_notshow = (CheckBox) findViewById(R.id.cb_notshow);

                    // Checking the box stores deja_notif = true, which stops
                    // finish_verifVersionResponse from showing this dialog until a verified
                    // download resets it.
                    if (cb_notshow.isChecked())
                    {
                        SharedPreferences prefs = getSharedPreferences(Constants.PREFS_VER, Context.MODE_PRIVATE);
                        SharedPreferences.Editor edt = prefs.edit();
                        edt.putBoolean("deja_notif", true);
                        edt.apply();
                    }

                    this.dismiss();

                    break;
                }
            }
        }
    }
}
