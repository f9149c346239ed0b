/*
 * Shows one appointment received as a JSON string in the intent extra "rdv", and lets the user
 * cancel it or, once it is cancelled, archive it. Whether the "rvc_date_ann" key is present
 * decides the case. modif_interf uses it to pick the live button, and choix_dial tests it again to
 * pick the task. Both buttons pass a connectivity check and a yes/no confirmation, then start an
 * AsyncTask that POSTs to a web service built from "rvc_ser". The activity closes when the
 * response body contains "true". The tasks and their UI-thread callbacks share the prog_dial and
 * cust_dial fields.
 */
package fr.syverio.amicare_s_pps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Constants;
import tools.Cust_Dial;
import tools.Format;
import tools.Reseau;
import tools.Sync;

public class DetailsRDVActivity extends AppCompatActivity {

    /**
     * Parsed once in onCreate; every later method reads it and assumes it is set.
     */
    public JSONObject rdv;
    /**
     * Each task assigns it in onPreExecute, and both the error runnables and onPostExecute dismiss
     * it, so the same dialog may be dismissed twice.
     */
    public Dialog prog_dial;
    public Format format;
    public Cust_Dial cust_dial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_rdv);

        // Ajout de la barre d'outils avec flèche d'action
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        format = new Format();
        cust_dial = new Cust_Dial();
        Intent intent = getIntent();
        try{
            // The extra must hold a JSON object string. A parse failure skips both calls below, so
            // no button gets a listener and the views keep their layout defaults.
            rdv = new JSONObject(intent.getStringExtra("rdv"));
            modif_interf();
            affiche_rdv();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Only one of the two buttons gets a listener, which is why choix_dial can rely on the same
     * "rvc_date_ann" test to know which action was confirmed.
     */
    public void modif_interf() {
        Button bt_annule = (Button) findViewById(R.id.bt_annule);
        TextView tv_rdv_status = (TextView) findViewById(R.id.tv_rdv_status);

        // On ne montre le bouton archiver que si rdv est annulé
        if(rdv.has("rvc_date_ann")) {
            // INVISIBLE hides the cancel button but keeps its layout space, unlike GONE.
            bt_annule.setVisibility(View.INVISIBLE);
            Button bt_archive = (Button) findViewById(R.id.bt_archive);
            bt_archive.setVisibility(View.VISIBLE);
            bt_archive.setOnClickListener(bt_archive_listener);

            TextView tv_date_annule = (TextView) findViewById(R.id.tv_date_annule);
            tv_date_annule.setVisibility(View.VISIBLE);

            // Status RDV déjà annulé
            tv_rdv_status.setText(R.string.TR_DET_RDV_4);
        }
        else {
            // Status RDV déjà prévu
            tv_rdv_status.setText(R.string.TR_DET_RDV_3);
            bt_annule.setOnClickListener(bt_annule_listener);
        }
    }

    /**
     * All reads share one try block, and getString throws on a missing key. If "pai_nom" is
     * absent, the patient and comment views stay at their layout defaults.
     */
    public void affiche_rdv(){
        try {
            if (rdv.has("rvc_date_ann")) {
                TextView tv_date_annule = (TextView) findViewById(R.id.tv_date_annule);
                // The cancellation date is prefixed by a label string and a space before it is
                // shown.
                String date_annule = getResources().getString(R.string.TR_LISTE_RDV_ANN_3) + " " + format.format_isodatetime(rdv.getString("rvc_date_ann"));
                tv_date_annule.setText(date_annule);
            }

            TextView tv_date_confirme = (TextView) findViewById(R.id.tv_date_confirme);
            tv_date_confirme.setText(format.format_isodatetime(rdv.getString("rvc_date_deb")));

            TextView tv_date_prise = (TextView) findViewById(R.id.tv_date_prise);
            String date_prise = getResources().getString(R.string.TR_DET_RDV_5) + " " + format.format_isodatetime(rdv.getString("rvc_date"));
            tv_date_prise.setText(date_prise);

            TextView tv_patient = (TextView) findViewById(R.id.tv_patient);
            String patient = rdv.getString("pai_nom") + " " + rdv.getString("pai_pnom");
            tv_patient.setText(patient);

            TextView tv_comment = (TextView) findViewById(R.id.tv_commentaire);
            // An empty comment string shows a placeholder text instead of a blank view.
            if (rdv.getString("rvc_comm").length() <= 0)
                tv_comment.setText(R.string.TR_DET_RDV_6);
            else
                tv_comment.setText(rdv.getString("rvc_comm"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_details_rdv, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // CLEAR_TOP brings back an existing MainActivity by removing the activities above it. This
        // activity is also finished explicitly.
        if (id == R.id.menu_accueil){
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        else if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // gestion du boutton archiver
    private View.OnClickListener bt_archive_listener = new View.OnClickListener(){

        @Override
        public void onClick(View arg0) {
            // Connectivity is checked before asking for confirmation; without a connection an
            // information dialog explains that archiving needs the network.
            if (Reseau.verif_co(DetailsRDVActivity.this)) {
                // Demande confirmation
                AlertDialog.Builder builder = new AlertDialog.Builder(DetailsRDVActivity.this);
                builder.setMessage(getResources().getString(R.string.TR_DET_RDV_8)).setNegativeButton(R.string.TR_NON, choix_dial)
                        .setPositiveButton(R.string.TR_OUI, choix_dial).show();
            }
            else{
                cust_dial.aff_dial(DetailsRDVActivity.this, R.string.TR_LAUNCH_6, R.string.TR_DET_RDV_12, R.string.TR_OK);
            }
        }
    };

    // gestion du boutton annuler
    private View.OnClickListener bt_annule_listener = new View.OnClickListener(){

        @Override
        public void onClick(View arg0) {
            // Same flow as archiving, but with the cancel confirmation text and its own no-network
            // message.
            if (Reseau.verif_co(DetailsRDVActivity.this)) {
                // Demande confirmation
                AlertDialog.Builder builder = new AlertDialog.Builder(DetailsRDVActivity.this);
                builder.setMessage(getResources().getString(R.string.TR_DET_RDV_7)).setNegativeButton(R.string.TR_NON, choix_dial)
                        .setPositiveButton(R.string.TR_OUI, choix_dial).show();
            }
            else{
                cust_dial.aff_dial(DetailsRDVActivity.this, R.string.TR_LAUNCH_6, R.string.TR_DET_RDV_11,  R.string.TR_OK);
            }
        }
    };

    // Gestion du choix de l'action à réaliser (annuler ou archiver)
    private DialogInterface.OnClickListener choix_dial = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // BUTTON_POSITIVE and BUTTON_NEGATIVE are the framework constants passed for the "yes"
            // and "no" buttons set by both click listeners.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:// Confirme
                    try {
                        // Dèja annulé : on peut archiver
                        if (rdv.has("rvc_date_ann")){
                            ArchiveTask archive_rdv = new ArchiveTask();
                            // getInt throws if "rvc_ser" is missing or not numeric; the catch
                            // below then prevents any request from being sent.
                            archive_rdv.id_rdv = rdv.getInt("rvc_ser");
                            archive_rdv.execute();
                        }
                        // En attente : on peut annuler
                        else{
                            // Only the cancel path replaces cust_dial with a new instance before
                            // the task; the archive path keeps the one created in onCreate.
                            cust_dial = new Cust_Dial();
                            AnnuleTask annule_rdv = new AnnuleTask();
                            annule_rdv.id_rdv = rdv.getInt("rvc_ser");
                            annule_rdv.execute();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:// Annule
                    // The "no" choice just closes the confirmation; the appointment is left
                    // unchanged.
                    dialog.dismiss();
                    break;
            }
        }
    };

    // ========================================================================
    // REQUETES HTTP

    class ArchiveTask extends AsyncTask<URL, Integer, String> {
        /**
         * Must be set by the caller before execute(); doInBackground formats it into the request
         * URL.
         */
        public int id_rdv;

        @Override
        protected void onPreExecute(){
            // Progress dialog
            prog_dial = cust_dial.aff_prog_dial(DetailsRDVActivity.this, R.string.TR_DET_RDV_10);
            // Disabling the button blocks repeated taps while the request is running;
            // onPostExecute enables it again.
            Button bt_archive = (Button) findViewById(R.id.bt_archive);
            bt_archive.setEnabled(false);
        }

        @Override
        protected String doInBackground(URL... urls) {
            String rep = null;
            try {

                // The WS_RDV_ARCH template's format placeholder receives id_rdv, and the result is
                // appended to Constants.HOST.
                URL url = new URL(Constants.HOST + String.format(Constants.WS_RDV_ARCH, id_rdv));
                HttpURLConnection cnx = (HttpURLConnection) url.openConnection();
                // The authorization header value comes from Sync.creer_auth for this context.
                cnx.setRequestProperty("Authorization", Sync.creer_auth(DetailsRDVActivity.this));
                cnx.setRequestMethod("POST");
                cnx.setDoInput(true);
                cnx.setDoOutput(true);
                // The POST is sent with no body; the appointment is identified only by the URL.
                cnx.connect();

                int responseCode = cnx.getResponseCode();
                // Only a 200 response reads the body. Lines are joined without separators, so a
                // body split over several lines becomes one string.
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    rep = "";
                    String ligne;
                    BufferedReader br = new BufferedReader(new InputStreamReader(cnx.getInputStream()));
                    while ((ligne = br.readLine()) != null) {
                        rep += ligne;
                    }
                    br.close();
                }
                else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) { // Token expiré ou invalide
                    // A 401 dismisses the progress dialog on the UI thread and then calls
                    // Sync.reinit_app. rep stays null, so onPostExecute only dismisses again and
                    // re-enables the button.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Erreur
                            prog_dial.dismiss();
                            Sync.reinit_app(DetailsRDVActivity.this);
                        }
                    });
                }
                else{ // autre erreur
                    // Any other status only closes the progress dialog; no message is shown and
                    // the screen stays open.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Erreur
                            prog_dial.dismiss();
                        }
                    });
                }

            } catch (IOException e) {
                // An I/O failure before the 200 branch leaves rep null. A failure while reading
                // leaves it holding the lines read so far.
                e.printStackTrace();
            }
            return rep;
        }

        @Override
        protected void onPostExecute(String rep) {
            // Runs after every outcome, including the error paths that already dismissed the
            // dialog.
            prog_dial.dismiss();
            Button bt_archive = (Button) findViewById(R.id.bt_archive);
            bt_archive.setEnabled(true);
            if(rep != null) {
                // This is a plain substring test on the raw text, not JSON parsing: any body
                // containing "true" anywhere closes the activity. Otherwise the user stays here
                // with the button enabled.
                if (rep.contains("true")) {// true dans la réponse
                    DetailsRDVActivity.this.finish();// fermeture de l'activité courante
                }
            }
        }
    }

    class AnnuleTask extends AsyncTask<URL, Integer, String> {
        /**
         * Same contract as ArchiveTask.id_rdv: set before execute() and formatted into the
         * cancellation URL.
         */
        public int id_rdv;

        @Override
        protected void onPreExecute(){
            // Progress dialog
            prog_dial = cust_dial.aff_prog_dial(DetailsRDVActivity.this, R.string.TR_DET_RDV_9);
            // The cancel button is disabled for the duration of the request and re-enabled in
            // onPostExecute.
            Button bt_annule = (Button) findViewById(R.id.bt_annule);
            bt_annule.setEnabled(false);
        }

        @Override
        protected String doInBackground(URL... urls) {
            String rep = null;
            try {

                // Same request shape as archiving, but built from the WS_RDV_ANN template.
                URL url = new URL(Constants.HOST + String.format(Constants.WS_RDV_ANN, id_rdv));
                HttpURLConnection cnx = (HttpURLConnection) url.openConnection();
                cnx.setRequestProperty("Authorization", Sync.creer_auth(DetailsRDVActivity.this));
                cnx.setRequestMethod("POST");
                cnx.setDoInput(true);
                cnx.setDoOutput(true);
                cnx.connect();

                int responseCode = cnx.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    rep = "";
                    String ligne;
                    BufferedReader br = new BufferedReader(new InputStreamReader(cnx.getInputStream()));
                    while ((ligne = br.readLine()) != null) {
                        rep += ligne;
                    }
                    br.close();
                }
                else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) { // Token expiré ou invalide
                    // As for archiving, a 401 response closes the dialog and calls Sync.reinit_app
                    // on the UI thread, with rep left null.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Erreur
                            prog_dial.dismiss();
                            Sync.reinit_app(DetailsRDVActivity.this);
                        }
                    });
                }
                else{ // autre erreur
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Erreur
                            prog_dial.dismiss();
                        }
                    });
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return rep;
        }

        @Override
        protected void onPostExecute(String rep) {
            // Closes the progress dialog and restores the button whether or not the cancellation
            // succeeded.
            prog_dial.dismiss();
            Button bt_annule = (Button) findViewById(R.id.bt_annule);
            bt_annule.setEnabled(true);
            if(rep != null) {
                // Success is detected by the substring "true"; on success the activity closes and
                // the user returns to the previous screen.
                if (rep.contains("true")) {// true dans la réponse
                    DetailsRDVActivity.this.finish();// fermeture de l'activité courante
                }
            }
        }
    }
}
