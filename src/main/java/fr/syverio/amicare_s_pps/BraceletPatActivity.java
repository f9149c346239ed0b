/*
 * Fetches a patient's bracelet information from the AmiCare server and shows it as a list, or
 * shows an error message with retry and home buttons. Each resume runs lance_process, which checks
 * the three ids and the network. In demo mode it parses a built-in reply. Otherwise it makes sure
 * Sync has a WAMP connection (WampConnected is the callback after connect_wamp), registers a reply
 * listener and starts BraceletPatTask, which POSTs the ids over HTTP. The patient data itself
 * comes back through the WAMP callback WampEcouteRetBraceletPat into aff_info_patient, which sets
 * ret_ok. The task's 30-second check reads ret_ok to decide whether the reply never came.
 */
package fr.syverio.amicare_s_pps;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Constants;
import tools.Sync;

/**
 * Implements both Sync callbacks: one fires once the WAMP connection is up, the other delivers the
 * server's reply to the bracelet request.
 */
public class BraceletPatActivity extends AppCompatActivity implements Sync.WampConnected, Sync.WampEcouteRetBraceletPat {
    // Constantes
    private static final long DELAY_RET_AMICARE = 30000L; // 30 secondes

    // Debug
    protected static final String TAG = "DEBUG_BRACELET_PAT";

    // Variables globales
    String type;
    /**
     * Static; a reply without non-null "infos" empties it.
     */
    private static JSONArray infos;
    /**
     * Set to true by aff_info_patient once a reply body is parsed, and reset to false at each
     * lance_process; it blocks duplicate requests on reconnect and cancels the timeout message.
     */
    boolean ret_ok = false;
    /**
     * The three ids default to 0, and lance_process refuses to run unless all are above zero.
     */
    int id_util = 0;
    int id_ambu = 0;
    int id_site = 0;

    // Messages de demo
    private JSONObject json_demo;
    /**
     * A canned reply with code_rep 200 and a list of lib/val pairs, parsed in demo mode exactly
     * like a server reply.
     */
    private final String msg_demo = "{\"body\":{\"code_rep\":200,\"mess_err\":\"\",\"infos\":[{\"lib\":\"Identité\",\"val\":\"TEST Amicare\"},{\"lib\":\"Age\",\"val\":\"22 ans\"},{\"lib\":\"N° séjour\",\"val\":\"123456789\"},{\"lib\":\"Service\",\"val\":\"Ambulatoire\"},{\"lib\":\"Lit\",\"val\":\"Ambulat 4001 L\"},{\"lib\":\"Doc resp.\",\"val\":\"Jean MARTIN\"},{\"lib\":\"Salle op.\",\"val\":\"Salle ortho 20\"},{\"lib\":\"Geste op.\",\"val\":\"Glaucome oeil droit\"},{\"lib\":\"GIR\",\"val\":\"GIRAMBU 2\"}]}}";

    // Widgets
    private ImageView iv_icone;
    private ListView lv_infos;
    private TextView tv_msg_err;
    private Button b_retry;
    private Button b_home;
    /**
     * Replaced by a new dialog on every aff_progress call; each dismiss call targets the latest
     * one.
     */
    protected ProgressDialog prog_dial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bracelet_pat);
        Intent intent = getIntent();

        // Ajout de la toolbar et activation du bouton retour
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Recup des parametres Intent
        SharedPreferences prefs = getSharedPreferences(
                Constants.PREFS_CNX, MODE_PRIVATE);
        id_util = prefs.getInt("id_util", 0);
        type = prefs.getString("type", "");
        // Extras that are absent leave the id at 0, which later routes lance_process to the
        // TR_BRACELET_PAT_5 message.
        if (intent.hasExtra("id_ambu")) { id_ambu = intent.getIntExtra("id_ambu", 0); }
        if (intent.hasExtra("id_site")) { id_site = intent.getIntExtra("id_site", 0); }

        // Recuperation des widgets
        iv_icone = (ImageView) findViewById(R.id.iv_icone);
        assert iv_icone != null;
        tv_msg_err = (TextView) findViewById(R.id.tv_msg_err);
        lv_infos = (ListView) findViewById(R.id.lv_taches);
        b_retry = (Button) findViewById(R.id.b_retry);
        assert b_retry != null;
        b_retry.setOnClickListener(push_retry);
        b_home = (Button) findViewById(R.id.b_home);
        assert b_home != null;
        b_home.setOnClickListener(push_home);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bracelet_pat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        int id = item.getItemId();

        if (id == R.id.menu_accueil) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else if (id == android.R.id.home) {
            finish();
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // The request is re-run on every resume, not only on first creation, so returning to this
        // screen fetches the data again.
        super.onResume();
        lance_process();
    }

    /*
    Authentification aupres de la base AmiCare
    en tenant compte de la connexion au reseau et/ou du mode DEMO
    */
    private void lance_process()  {
        Log.d("DEBUG_STEP 01", "lance_process");
        aff_progress(getString(R.string.TR_BRACELET_PAT_1));

        // Example: id_util=5, id_ambu=0, id_site=2 fails here and shows TR_BRACELET_PAT_5 without
        // touching the network.
        if ((id_util > 0) && (id_ambu > 0) && (id_site > 0)) {
            ConnectivityManager cm = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // A null active network means no connection at all, so the retry message is shown
            // instead of a request.
            if (ni != null) {
                try {
                    ret_ok = false;
                    // Mode reseau hors mode demo
                    if (!Constants.DEMO) {
                        // WAMP deja connecte
                        if (Sync.wampclient != null) {
                            Log.d("DEBUG_STEP 01.5", "### WAMP deja connecté ###");
                            // Listener d ecoute de retours
                            Sync.wamp_ecoute_ret_braceletPat(BraceletPatActivity.this,
                                    BraceletPatActivity.this,
                                    this.getApplicationContext());
                            // Lancement de la tache de demande d informations
                            lance_task_bracelet_pat();
                        // Connexion
                        } else {
                            Log.d("DEBUG_STEP 01.5", "### connect_wamp ###");
                            // No request is sent here; it is launched from WampConnected once Sync
                            // reports the connection.
                            Sync.connect_wamp(BraceletPatActivity.this,
                                    BraceletPatActivity.this);
                        }
                    // Mode demo etablissement
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                prog_dial.dismiss();
                                b_retry.setVisibility(View.GONE);
                            }
                        });
                        // Retour des informations du patient
                        json_demo = new JSONObject(msg_demo);
                        // Demo mode skips both the HTTP task and WAMP, so ret_ok is set by this
                        // call and no timeout is scheduled.
                        aff_info_patient(json_demo);
                    }
                } catch (Exception e) { e.printStackTrace(); }
            } else {
                aff_retry(getString(R.string.TR_BRACELET_PAT_4));
            }
        } else {
            aff_retry(getString(R.string.TR_BRACELET_PAT_5));
        }
    }

    // Affiche popup d'attente
    private void aff_progress(String msg) {
        // Cancelable, so the user can dismiss the wait popup while the reply is still pending.
        prog_dial = new ProgressDialog(BraceletPatActivity.this);
        prog_dial.setMessage(msg);
        prog_dial.setCancelable(true);
        prog_dial.show();
    }

    @Override
    public void WampConnected() {
        Log.d("DEBUG_STEP 02", "WampConnected");
        // If a reply was already parsed, a later reconnect does not register the listener again or
        // resend the request.
        if (!ret_ok) {
            // The listener is registered before the task starts so the WAMP reply has a receiver
            // when it arrives.
            Sync.wamp_ecoute_ret_braceletPat(
                    BraceletPatActivity.this,
                    BraceletPatActivity.this,
                    this.getApplicationContext()
            );
            // Lancement de la tache de demande d informations
            lance_task_bracelet_pat();
        }
    }

    // Lance la task
    private void lance_task_bracelet_pat() {
        Log.d("DEBUG_STEP 03", "lance_task_bracelet_pat");
        // The activity's ids and type are copied into the task's fields because doInBackground
        // ignores its URL arguments.
        BraceletPatTask appel = new BraceletPatTask();
        appel.id_util = this.id_util;
        appel.id_ambu = this.id_ambu;
        appel.id_site = this.id_site;
        appel.type = this.type;
        // The thread pool lets the request start without waiting behind other AsyncTasks on the
        // serial executor.
        appel.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void WampEcouteRetBraceletPat(JSONObject msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                prog_dial.dismiss();
                b_retry.setVisibility(View.GONE);
            }
        });
        Log.d("DEBUG_STEP 05", "WampEcouteRetBraceletPat");
        aff_info_patient(msg);
    }

    // Affiche les informations recues de la base AmiCare
    public void aff_info_patient(JSONObject msg) {
        Log.d("DEBUG_STEP 06", "JSON = " + msg.toString());
        // Parametres recus
        int code_rep;
        String mess_err;
        try {
            // A missing body, code_rep or mess_err throws JSONException, which is caught below. In
            // that case ret_ok stays false and, after a 200 POST, the 30-second check shows
            // TR_BRACELET_PAT_9.
            JSONObject body = msg.getJSONObject("body");
            code_rep = body.getInt("code_rep");
            mess_err = body.getString("mess_err");
            if (!body.isNull("infos")) {
                infos = body.getJSONArray("infos");
            } else {
                infos = new JSONArray();    // nothing of a previous patient's
            }

            // Traitement en fonction du code retour
            ret_ok = true;
            if (code_rep == 200) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the static infos when the runnable runs on the UI thread, not when
                        // it was posted.
                        List<JSONObject> liste_infos = parse_liste(infos);
                        // Peuplage du ListView
                        InfosAdapter infosAdapter = new InfosAdapter(BraceletPatActivity.this,
                                R.layout.cust_liste_layout_6,
                                liste_infos);
                        lv_infos.setAdapter(infosAdapter);
                    }
                });
            } else if (code_rep == 400) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        aff_retry(getString(R.string.TR_BRACELET_PAT_6));
                    }
                });
            } else if (code_rep == 404) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        aff_retry(getString(R.string.TR_BRACELET_PAT_7));
                    }
                });
            } else {
                // Example: code_rep 500 is logged with its mess_err, then 500 is formatted into
                // TR_BRACELET_PAT_8.
                Log.w(TAG, String.format("code_rep = %d | mess_err = %s",
                        code_rep, mess_err));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        aff_retry(String.format(getString(R.string.TR_BRACELET_PAT_8), code_rep));
                    }
                });
            }
        } catch (JSONException e) { e.printStackTrace(); }
    }

    // Affiche le message d'erreur et le bouton 'Ressayer'
    private void aff_retry(String reason) {
        // Affiche l'icone 'Retry'
        iv_icone.setVisibility(View.VISIBLE);
        // Affiche explication retour
        tv_msg_err.setVisibility(View.VISIBLE);
        // Must run on the UI thread; callers reach it from onResume, runOnUiThread or a Handler
        // created on the UI thread.
        tv_msg_err.setText(reason);
        // Affiche le bouton 'Ressayer'
        b_retry.setVisibility(View.VISIBLE);
        // Suppression popup attente
        prog_dial.dismiss();
    }

    /**
     * Retry does not resend the request: it starts QRCodeReaderActivity and closes this screen.
     */
    private final View.OnClickListener push_retry = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(BraceletPatActivity.this, QRCodeReaderActivity.class);
            startActivity(intent);
            finish();
        }
    };

    private final View.OnClickListener push_home = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(BraceletPatActivity.this, MainActivity.class);
            // CLEAR_TOP brings an existing MainActivity forward and removes the activities stacked
            // above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    };

    // Transforme le JSONArray en liste classique
    public List<JSONObject> parse_liste(JSONArray liste_source) {
        // Stops at the first element that is not an object and returns those read before it. A
        // null source throws inside the try and yields an empty list.
        List<JSONObject> liste_json = new ArrayList<>();
        try {
            for (int cpt=0;cpt<liste_source.length();cpt++) {
                liste_json.add(liste_source.getJSONObject(cpt));
            }
        } catch (Exception e) { e.printStackTrace(); }
        return liste_json;
    }

    // ************************************************************************
    // Task
    // Envoie la demande d'informations au serveur AmiCare
    // ************************************************************************
    class BraceletPatTask extends AsyncTask<URL, Integer, String> {
        // Debug
        static final String TAG = "DEBUG_BRACELET_TASK";

        // Parametres recus
        int id_util;
        int id_ambu;
        int id_site;
        String type;

        @Override
        protected String doInBackground(URL... urls) {
            // Null means the POST got a 200 response. Otherwise this holds the HTTP code as text,
            // or "0" when an IOException or JSONException left no answer.
            String rep_connexion = null;
            try {
                // The endpoint is built from Constants; the URL arguments passed to execute are
                // not used.
                URL url = new URL(Constants.HOST + Constants.WS_BRACELET_PAT);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // The Authorization header value comes from Sync.creer_auth for this activity.
                urlConnection.setRequestProperty("Authorization", Sync.creer_auth(BraceletPatActivity.this));
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                // Preparation parametres
                JSONObject param = new JSONObject();
                param.put("id_util", id_util);
                param.put("id_ambu", id_ambu);
                param.put("id_site", id_site);
                param.put("type", type);

                // Connexion et envoie des donnees
                urlConnection.connect();
                OutputStream os = urlConnection.getOutputStream();
                os.write(param.toString().getBytes("UTF-8"));
                os.close();

                // Lecture reponse serveur
                int responseCode = urlConnection.getResponseCode();
                // A 401 also resets the application through Sync.reinit_app, and its code is still
                // returned for display.
                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // Réinitialisation de l'application si non auth
                    Sync.reinit_app(BraceletPatActivity.this);
                    rep_connexion = String.valueOf(responseCode);
                } else if (responseCode != HttpURLConnection.HTTP_OK) {
                    rep_connexion = String.valueOf(responseCode);
                }
                // Reached only when no exception was thrown; a 200 leaves rep_connexion null.
                urlConnection.disconnect();
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                rep_connexion = "0";    // no answer
            }
            return rep_connexion;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("DEBUG_STEP 04", "onPostExecute");
            if (result != null) {
                Log.i(TAG, result);
            }

            if (result != null) {
                Log.w(TAG, String.format("Erreur lors de l'envoi " +
                        "au serveur AmiCare : %s", result));
                // Affiche les boutons d'action
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        b_retry.setVisibility(View.VISIBLE);
                        b_home.setVisibility(View.VISIBLE);
                        // result is always a numeric string here, either an HTTP code or "0", so
                        // parseInt cannot fail. Example: "503" becomes 503 in TR_BRACELET_PAT_8.
                        aff_retry(String.format(getString(R.string.TR_BRACELET_PAT_8), Integer.parseInt(result)));
                    }
                });
            } else {
                // The POST only asks for the data; the answer comes over WAMP. Example: POST
                // accepted at t=0, WAMP reply at t=5 s sets ret_ok, so nothing is shown at t=30 s.
                // Without the reply, TR_BRACELET_PAT_9 appears.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (!ret_ok) {
                            aff_retry(getString(R.string.TR_BRACELET_PAT_9));
                        }
                    }
                }, DELAY_RET_AMICARE);
            }
        }
    }
    // ************************************************************************
    // Adaptateurs pour listview
    // **********************************************************************

    // Informations patient
    private class InfosAdapter extends ArrayAdapter<JSONObject> {
        Context context;
        int id_layout;

        /**
         * The context is kept to reach the activity's LayoutInflater; this adapter is only created
         * with BraceletPatActivity.this.
         */
        InfosAdapter(Context l_context, int l_id_layout, List<JSONObject> liste) {
            super(l_context, l_id_layout, liste);
            context = l_context;
            id_layout = l_id_layout;
        }

        public View getView(int pos, View convert_view, ViewGroup parent) {
            View view = convert_view;
            JSONObject info = this.getItem(pos);

            // A recycled row view is reused as is, and its text is overwritten below.
            if (convert_view == null) {
                // Pas encore de vue, on l'instancie
                LayoutInflater inflater = ((AppCompatActivity) context).getLayoutInflater();
                view = inflater.inflate(id_layout, parent, false);
            }

            assert info != null;
            // A null or missing "val" clears the row's text. A missing "lib" throws, is caught,
            // and leaves it unchanged.
            if (!info.isNull("val")) {
                try {
                    TextView tv_contenu = (TextView) view.findViewById(R.id.tv_l1_contenu);
                    // Example: {"lib":"Age","val":"22 ans"} becomes "Age : 22 ans".
                    String str_info = info.getString("lib") + " : " + info.getString("val");
                    tv_contenu.setText(str_info);
                } catch (Exception e) { e.printStackTrace(); }
            } else {
                ((TextView) view.findViewById(R.id.tv_l1_contenu)).setText("");
            }
            return view;
        }
    }
}
