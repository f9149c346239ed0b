/*
 * Shows a login screen, or skips it and opens MainActivity when the connection preferences already
 * hold an identifier and a password. The button listener checks both fields and network access,
 * then verif_login starts a LoginTask that posts HTTP Basic credentials to the connection service
 * on a worker thread. On a 200 reply, onPostExecute reads the account JSON. If the account differs
 * from the stored one, it wipes both preference files. It then saves the new login data and opens
 * MainActivity. Every failure ends in a Cust_Dial message shown on the UI thread.
 */
package fr.syverio.amicare_s_pps;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Constants;
import tools.Cust_Dial;
import tools.Cust_Enc;
import tools.Misc;
import tools.Reseau;

public class LaunchActivity extends Activity {

    /**
     * Shared by the click listener and LoginTask to show message and progress dialogs; it is
     * created in onCreate, before any click can reach it.
     */
    private Cust_Dial cust_dial=null;
    /**
     * Set in onPreExecute and dismissed by the error runnables or by onPostExecute, so it always
     * exists before any code that closes it runs.
     */
    private Dialog prog_dial=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        // Ecouteurs
        Button btn_connec  = findViewById(R.id.btn_connec);
        btn_connec.setOnClickListener(btn_connec_listener);

        // Boites customisees
        cust_dial = new Cust_Dial();

        // Both country calls run before the stored-login redirect, so they happen on every launch,
        // even when this screen is skipped at once.
        Constants.fixe_pays(getApplicationContext());

        if (Misc.est_https()){
        }

        Constants.choix_pays(getApplicationContext());

        // Si l'utilisateur est connecte passe au MainActivity
        if (verif_connec()){
            Intent intent = new Intent(LaunchActivity.this, MainActivity.class);
            startActivity(intent);
            // Finishing removes the login screen from the back stack, so Back from MainActivity
            // does not return here.
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Counts the user as connected when both keys exist in PREFS_CNX, whatever their values;
     * nothing is checked with the server. Only LoginTask.onPostExecute writes them, so any
     * completed login keeps this true.
     */
    public boolean verif_connec(){
        boolean ret=false;
        // Chargement des preferences de connexion
        SharedPreferences prefs=getSharedPreferences(Constants.PREFS_CNX,MODE_PRIVATE);
        String id=prefs.getString("identifiant", null);
        String mdp=prefs.getString("mdp", null);
        if ((id!=null) && (mdp!=null)) {
            ret=true;
        }
        return ret;
    }

    /**
     * An empty field and a missing network each show their own dialog; a network login starts only
     * when both fields are filled and Reseau.verif_co succeeds.
     */
    private View.OnClickListener btn_connec_listener =new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EditText et_id= findViewById(R.id.et_connec_id);
            EditText et_mdp= findViewById(R.id.et_connec_mdp);
            String id=et_id.getText().toString();
            String mdp=et_mdp.getText().toString();

            if (id.isEmpty() || mdp.isEmpty()){
                cust_dial.aff_dial(LaunchActivity.this, R.string.TR_LAUNCH_4, R.string.TR_LAUNCH_5, R.string.TR_OK);
            } else {
                if (Reseau.verif_co(LaunchActivity.this)) {
                    verif_login(id,mdp);
                } else {
                    cust_dial.aff_dial(LaunchActivity.this, R.string.TR_LAUNCH_6, R.string.TR_LAUNCH_7, R.string.TR_OK);
                }
            }
        }
    };

    /**
     * The fields are set before execute because doInBackground reads them on the worker thread; a
     * new task is built per attempt since an AsyncTask runs only once.
     */
    public void verif_login(String id,String mdp){
        LoginTask loginTask=new LoginTask();
        loginTask.id=id;
        loginTask.mdp=mdp;
        loginTask.execute();
    }

    class LoginTask extends AsyncTask<URL, Integer, String> {
        public String id;
        public String mdp;

        protected void onPreExecute() {
            prog_dial = cust_dial.aff_prog_dial(LaunchActivity.this,R.string.TR_LAUNCH_8);
        }

        /**
         * Returns the joined response body only for HTTP 200; on 401, any other status or an
         * IOException it queues an error dialog and returns null, so onPostExecute only closes the
         * progress dialog. Example: id "a" and password "b" give "Basic " followed by the Base64
         * of "a:b".
         */
        protected String doInBackground(URL... urls) {
            String rep=null;
            try {
                URL url = new URL(Constants.HOST+Constants.WS_UTIL_CONNEC);
                String id_mdp=id+":"+mdp;
                // NO_WRAP keeps the encoded credentials on one line, since a line break inside a
                // header value would break the request.
                String encode="Basic " + new String(Base64.encode(id_mdp.getBytes(), Base64.NO_WRAP));

                HttpURLConnection cnx=(HttpURLConnection) url.openConnection();
                cnx.setRequestProperty("Authorization", encode);
                cnx.setRequestMethod("POST");
                cnx.setDoInput(true);
                cnx.setDoOutput(true);
                cnx.connect();

                int responseCode = cnx.getResponseCode();
                if(responseCode == HttpURLConnection.HTTP_OK) {
                    // Starting from an empty string marks success even for an empty body; readLine
                    // drops line breaks, so a multi-line reply is joined without them.
                    rep="";
                    BufferedReader br = new BufferedReader(new InputStreamReader(cnx.getInputStream()));
                    String sortie;
                    while ((sortie = br.readLine()) != null) {
                        rep+=sortie;
                    }
                    br.close();
                } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED){
                    runOnUiThread(new Runnable() {
                        public void run() {
                            prog_dial.dismiss();
                            cust_dial.aff_dial(LaunchActivity.this, R.string.TR_LAUNCH_9, R.string.TR_LAUNCH_10, R.string.TR_OK);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            prog_dial.dismiss();
                            cust_dial.aff_dial(LaunchActivity.this, R.string.TR_ERREUR, R.string.TR_ERR_MSG, R.string.TR_OK);
                        }
                    });
                }
                cnx.disconnect();

            } catch (IOException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    public void run() {
                        cust_dial.aff_dial(LaunchActivity.this, R.string.TR_ERREUR, R.string.TR_ERR_MSG, R.string.TR_OK);
                    }
                });
            }
            return rep;
        }

        /**
         * Parsing is reached only on success; a reply missing id_compte, id_util or type throws
         * JSONException, which is only logged and leaves the user on this screen.
         */
        protected void onPostExecute(String rep) {
            prog_dial.dismiss();
            if (rep!=null) {
                try {
                    JSONObject json_rep = new JSONObject(rep);
                    int id_compte=json_rep.getInt("id_compte");
                    int id_util=json_rep.getInt("id_util");
                    String type=json_rep.getString("type");

                    int id_compte_prec;
                    // Enregistre les preferences de connexion et lancement de l'activite principale
                    SharedPreferences prefs=getSharedPreferences(Constants.PREFS_CNX,MODE_PRIVATE);
                    SharedPreferences.Editor edt=prefs.edit();
                    // recherche de l'existence du prefs pour id_compte
                    id_compte_prec=prefs.getInt("id_compte_prec",id_compte);
                    // Si mauvais id_compte effacer le prefs_cnx et le prefs
                    if (id_compte_prec!=id_compte){
                        id_compte_prec=id_compte;
                        Log.d("DEBUG_onPostExecute ","SharedPreferences effacées");
                        // The clear is applied before the puts below, so after this login the
                        // connection file holds only the values written next.
                        edt.clear().apply();
                        PreferenceManager.getDefaultSharedPreferences(LaunchActivity.this).edit().clear().apply();
                    }
                    edt.putString("identifiant",id);
                    // Only an MD5 hash from Cust_Enc.md5 is stored, and verif_connec checks only
                    // that the key exists.
                    edt.putString("mdp", Cust_Enc.md5(mdp));
                    edt.putString("type",type);
                    edt.putInt("id_compte",id_compte);
                    edt.putInt("id_compte_prec",id_compte_prec);
                    edt.putInt("id_util",id_util);
                    edt.putBoolean("lance_init", true);
                    edt.apply();

                    Intent intent = new Intent(LaunchActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_launch, menu);
        return true;
    }
}
