/*
 * Shows a list of "label : value" lines that a server returns for one bed, found either by a short
 * BLE iBeacon scan or by ids passed in the intent. Each onResume runs lance_process, which needs a
 * stored user id and an active network. It first makes sure a WAMP listener is registered through
 * Sync, connecting first when no client exists, and only then sends the HTTP request with
 * BeaconDetecteTask or LitPatTask. The reply arrives over WAMP in WampEcouteRetLitPat, and
 * aff_info_lit sets ret_ok. A 30-second timer started after a successful send shows the retry
 * screen if ret_ok is still false. In demo mode, an embedded reply is shown with no request.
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
import android.support.annotation.NonNull;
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
import android.widget.Toast;

import com.kontakt.sdk.android.ble.configuration.ActivityCheckConfiguration;
import com.kontakt.sdk.android.ble.configuration.ScanPeriod;
import com.kontakt.sdk.android.ble.configuration.scan.ScanMode;
import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener;
import com.kontakt.sdk.android.ble.manager.ProximityManager;
import com.kontakt.sdk.android.ble.manager.ProximityManagerContract;
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.ble.manager.listeners.ScanStatusListener;
import com.kontakt.sdk.android.ble.manager.listeners.simple.SimpleIBeaconListener;
import com.kontakt.sdk.android.ble.manager.listeners.simple.SimpleScanStatusListener;
import com.kontakt.sdk.android.common.KontaktSDK;
import com.kontakt.sdk.android.common.log.LogLevel;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import models.MyBeacon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import task.BeaconDetecteTask;

import tools.Constants;
import tools.Sync;

/**
 * Implements three callbacks that share ret_ok, prog_dial and the views: WampConnected when Sync
 * finishes connecting, WampEcouteRetLitPat when the server pushes the bed reply, and
 * finish_beaconDetecteResponse when the beacon upload ends.
 */
public class LitPatActivity extends AppCompatActivity implements Sync.WampConnected, Sync.WampEcouteRetLitPat, BeaconDetecteTask.BeaconDetecteResponse {

    // Affichage des LOG de debug

    protected static final String TAG = "DEBUG_LIT_PAT";
    /**
     * Length of the scan window in ms: 2.5 s after startScanning, the delayed runnable counts the
     * beacons, stops scanning and sends them.
     */
    private static final long DELAY_SCAN_BEACON = 2500;
    /**
     * Time in ms allowed for the WAMP reply after a successful HTTP send; if ret_ok is still false
     * after 30 s, the retry screen is shown.
     */
    private static final long DELAY_RET_AMICARE = 30000;
    // Contrôles

    private TextView tv_msg_err;
    /**
     * Filled by InfosAdapter with one row for each entry of the reply's infos array.
     */
    private ListView lv_infos;
    /**
     * In beacon mode it rescans; otherwise it reopens the QR reader.
     */
    private Button b_retry;
    /**
     * Error icon, made visible together with tv_msg_err by aff_retry.
     */
    private ImageView iv_icone;
    private Button b_home;
    /**
     * Canned reply in the shape aff_info_lit reads: a body with code_rep 200, an empty mess_err
     * and an infos array of lib/val pairs. It is used only when Constants.DEMO is set.
     */
    private final String msg_demo = "{\"body\":{\"code_rep\":200,\"mess_err\":\"\",\"infos\":[{\"lib\":\"Identité\",\"val\":\"TEST Amicare\"},{\"lib\":\"Age\",\"val\":\"22 ans\"},{\"lib\":\"N° séjour\",\"val\":\"123456789\"},{\"lib\":\"Service\",\"val\":\"Ambulatoire\"},{\"lib\":\"Lit\",\"val\":\"Ambulat 4001 L\"},{\"lib\":\"Doc resp.\",\"val\":\"Jean DUPONT\"},{\"lib\":\"Salle op.\",\"val\":\"Salle ortho 20\"},{\"lib\":\"Geste op.\",\"val\":\"Glaucome oeil droit\"},{\"lib\":\"GIR\",\"val\":\"GIRAMBU 2\"}]}}";
    /**
     * Created once in onCreate and configured there; each scan start and stop reconnects to its
     * service before acting.
     */
    private ProximityManagerContract proximityManager;
    private JSONObject json_demo;
    /**
     * Beacons seen by the discovery listener; the HashSet drops an entry equal to one it already
     * holds, as judged by MyBeacon's equals and hashCode. The set itself is handed to
     * BeaconDetecteTask.
     */
    protected HashSet<MyBeacon> l_beacons = new HashSet<>();
    /**
     * Stays true unless the intent gives both id_lit and id_site above 0; lance_process,
     * WampConnected and push_retry all branch on it.
     */
    boolean mode_beacon = true;
    /**
     * Reset to false at each lance_process and set true by aff_info_lit once a reply parses. The
     * timeout runnables and WampConnected read it, so a later reconnection neither resends the
     * request nor shows a timeout error.
     */
    boolean ret_ok = false;

    // Données

    int id_util = 0;
    /**
     * Stays 0 when the intent lacks the extra.
     */
    int id_lit = 0;
    int id_site = 0;

    /**
     * Replaced by a new dialog on each aff_progress call; aff_retry and the reply handler dismiss
     * it.
     */
    protected ProgressDialog prog_dial;
    /**
     * User type from preferences, sent in both the beacon and the bed requests.
     */
    String type;
    /**
     * Static, so the array outlives this activity. A reply whose infos is null or absent empties
     * it.
     */
    private static JSONArray infos;

    /**
     * Only reads identity, picks the mode, binds views and prepares the Kontakt SDK; the scan or
     * request itself starts in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lit_pat);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Récupération des données utilisateur

        SharedPreferences preferences = this.getSharedPreferences(Constants.PREFS_CNX, Context.MODE_PRIVATE);
        // 0 when no user is stored, which makes lance_process show the TR_LIT_PAT_5 retry screen
        // and send nothing.
        id_util = preferences.getInt("id_util", 0);
        type = preferences.getString("type", "");

        // Récupération des données envoyées par l'activité appelante

        Intent intention = getIntent();
        if(intention.hasExtra("id_lit")) {
            id_lit = intention.getIntExtra("id_lit", 0);
        }

        if(intention.hasExtra("id_site")) {
            id_site = intention.getIntExtra("id_site", 0);
        }

        // Both ids must be positive for the QR path: id_lit 12 with id_site 3 skips the scan,
        // while id_lit 12 with no id_site still scans beacons.
        if(id_lit > 0 && id_site > 0) {
            mode_beacon = false;
        }

        // Liaison avec l'interface graphique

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

        // Création du gestionnaire de proximité pour Kontakt.io

        KontaktSDK.initialize("YOUR_KONTAKT_API_KEY")
                .setDebugLoggingEnabled(false)
                .setLogLevelEnabled(LogLevel.DEBUG, true);
        // The manager must exist before configuration and listeners are set, and the listeners
        // must be in place before any scan so that discoveries reach l_beacons.
        proximityManager = new ProximityManager(this);
        configureProximityManager();
        configureListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_lit_pat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        int id = item.getItemId();
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity forward and removes the
        // activities above it; finish closes this one too.
        if (id == (R.id.menu_accueil)) {
            Intent intention = new Intent(Intent.ACTION_MAIN);
            intention.setClass(this, MainActivity.class);
            intention.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intention);
            finish();
        } else if (id == android.R.id.home) {
            // The up arrow only closes this activity.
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
        super.onResume();
        // Runs on every resume, so coming back to this screen repeats the scan or the request.
        lance_process();
    }

    /**
     * Chooses between demo, beacon scan and QR request. With no user it shows TR_LIT_PAT_5, and
     * with no active network it shows TR_LIT_PAT_4. Exceptions thrown inside the attempt are only
     * printed.
     */
    private void lance_process() {
        Log.d("DEBUG_STEP 01", "lance_process");

        if(id_util > 0) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                try {
                    // Marks a new attempt, so the timeouts and WampConnected do not treat an
                    // earlier reply as this one.
                    ret_ok = false;
                    if(!Constants.DEMO) {

                        // Scan des beacons à l'ouverture de l'activité

                        if (mode_beacon) {
                            aff_progress(getString(R.string.TR_LIT_PAT_10));
                            startScanning();
                            // The runnable runs on the thread that called lance_process (onResume
                            // or a click), DELAY_SCAN_BEACON ms later.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Counted before stopScanning, so the toast gives the number
                                    // held in the set at the end of the window.
                                    int nb_beacons = l_beacons.size();
                                    stopScanning();
                                    showToast(String.format(getString(R.string.TR_LIT_PAT_11), nb_beacons));

                                    // Désactivation de la barre de progression

                                    prog_dial.dismiss();

                                    // The beacons seen are sent to the server, which answers over
                                    // WAMP, as the QR code branch does.
                                    if (Sync.wampclient != null) {
                                        // The listener is registered before the upload starts, so
                                        // the reply has a receiver. Without a client, connect_wamp
                                        // later calls WampConnected, which does both steps.
                                        Sync.wamp_ecoute_ret_litPat(LitPatActivity.this, LitPatActivity.this, getApplicationContext());
                                        lance_task_beacon_detecte();
                                    } else {
                                        Sync.connect_wamp(LitPatActivity.this, LitPatActivity.this);
                                    }
                                }
                            }, DELAY_SCAN_BEACON);
                        }

                        // Sinon mise à jour depuis le QRCode

                        else {
                            // QR path: the same order of listener registration, then request, as
                            // in the beacon branch.
                            aff_progress(getString(R.string.TR_LIT_PAT_1));

                            // Si connection WAMP déjà établie

                            if (Sync.wampclient != null) {
                                Log.d("DEBUG_STEP 01.5", "### WAMP deja connecté ###");
                                Sync.wamp_ecoute_ret_litPat(this, this, getApplicationContext());
                                lance_task_lit_pat();
                            }

                            // Sinon (re)connection à WAMP

                            else {
                                Log.d("DEBUG_STEP 01.5", "### connect_wamp ###");
                                Sync.connect_wamp(this, this);
                            }
                        }
                    } else {
                        // Demo path: hides retry and shows the canned reply straight away. It
                        // still requires a user id and a network. A JSONException from parsing
                        // lands in the outer catch.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (prog_dial != null) {
                                    prog_dial.dismiss();
                                }
                                b_retry.setVisibility(View.GONE);
                            }
                        });
                        json_demo = new JSONObject(msg_demo);
                        aff_info_lit(json_demo);
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }
            } else {
                aff_retry(getString(R.string.TR_LIT_PAT_4));
            }
        } else {
            aff_retry(getString(R.string.TR_LIT_PAT_5));
        }
    }

    /**
     * Each call creates a new dialog. It is cancelable, so the user can dismiss it with back while
     * the request goes on.
     */
    private void aff_progress(String msg) {
        prog_dial = new ProgressDialog(this);
        prog_dial.setMessage(msg);
        prog_dial.setCancelable(true);
        prog_dial.show();
    }

    // Méthode de l'interface WampConnected

    @Override
    public void WampConnected() {
        // Called by Sync after connect_wamp succeeds. It registers the reply listener and then
        // starts the request for the current mode, unless a reply has already been shown.
        Log.d("DEBUG_STEP 02", "WampConnected");

        if(!ret_ok) {
            Sync.wamp_ecoute_ret_litPat(this, this, getApplicationContext());
            if (mode_beacon) {
                lance_task_beacon_detecte();
            } else {
                lance_task_lit_pat();
            }
        }
    }

    /**
     * Passes the set itself, not a copy, along with the user data. The task reports back through
     * delegate to finish_beaconDetecteResponse.
     */
    private void lance_task_beacon_detecte() {
        Log.d("DEBUG_STEP 03", "lance_task_beacon");

        assert l_beacons != null;

        BeaconDetecteTask beaconDetecteTask = new BeaconDetecteTask();
        beaconDetecteTask.id_util = id_util;
        beaconDetecteTask.type = type;
        beaconDetecteTask.liste_beacons = l_beacons;

        // Affectation de la réponse et du contexte pour l'AsyncTask

        beaconDetecteTask.delegate = this;
        beaconDetecteTask.context = this;

        // Execute la tâche d'envoi des beacons détectés

        beaconDetecteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * THREAD_POOL_EXECUTOR lets the task run beside other AsyncTasks instead of queueing on the
     * serial default executor.
     */
    private void lance_task_lit_pat() {
        Log.d("DEBUG_STEP 03", "lance_task_lit_pat");

        LitPatTask litPatTask = new LitPatTask();
        litPatTask.id_util = id_util;
        litPatTask.type = type;
        litPatTask.id_lit = id_lit;
        litPatTask.id_site = id_site;

        // Execute la tâche de demande des informations du lit

        litPatTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Méthode de l'interface BeaconDetecteResponse

    @Override
    public void finish_beaconDetecteResponse(String result) {
        // A null result means the upload succeeded, and the 30 s wait for the WAMP reply starts.
        // Any other result is read as a numeric code and shown in TR_LIT_PAT_8.
        Log.d("DEBUG_STEP 04", "finish_beaconDetecteResponse");

        if (result != null) {
            String err = String.format("Erreur lors de l'envoi de beacons au serveur AmiCare : %s", result);
            Log.w(TAG, err);
            aff_retry(String.format(getString(R.string.TR_LIT_PAT_8), Integer.parseInt(result)));
        } else {
            // Mise en place d'un délai avant erreur si pas de résultat Amicare

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Still no reply after DELAY_RET_AMICARE, so TR_LIT_PAT_0 is shown.
                    if(!ret_ok) {
                        aff_retry(getString(R.string.TR_LIT_PAT_0));
                    }
                }
            }, DELAY_RET_AMICARE);
        }
    }

    // Méthode de l'interface WampEcouteRetLitPat

    @Override
    public void WampEcouteRetLitPat(JSONObject msg) {
        // View changes go through runOnUiThread, because this callback is not assumed to run on
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                prog_dial.dismiss();
                b_retry.setVisibility(View.GONE);
            }
        });
        Log.d("DEBUG_STEP 05", "WampEcouteRetLitPat");
        aff_info_lit(msg);
    }

    /**
     * Reads body.code_rep, body.mess_err and body.infos. A missing body, code_rep or mess_err
     * throws JSONException, which is printed and leaves ret_ok unchanged. The demo reply gives
     * code 200 and nine rows.
     */
    public void aff_info_lit(JSONObject msg) {

        Log.d("DEBUG_STEP 06", "JSON = " + msg.toString());
        try {
            JSONObject json_contenu = msg.getJSONObject("body");
            int code_rep = json_contenu.getInt("code_rep");
            String mess_err = json_contenu.getString("mess_err");
            if(!json_contenu.isNull("infos")) {
                infos = json_contenu.getJSONArray("infos");
            } else {
                infos = new JSONArray();    // nothing of a previous bed's
            }
            // Set for every parsed code, not just 200, so an error reply also stops the pending
            // timeout message.
            ret_ok = true;

            // 200 fills the list, 400 shows TR_LIT_PAT_6, 404 shows TR_LIT_PAT_7, and any other
            // code, for example 500, is logged and shown in TR_LIT_PAT_8.
            if (code_rep == 200) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the static infos when the runnable runs, not when it is posted.
                        List<JSONObject> liste_infos_list = parse_liste(infos);
                        InfosAdapter infosAdapter = new InfosAdapter(LitPatActivity.this, R.layout.cust_liste_layout_6, liste_infos_list);
                        lv_infos.setAdapter(infosAdapter);
                    }
                });
            } else if (code_rep == 400) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        aff_retry(getString(R.string.TR_LIT_PAT_6));
                    }
                });
            } else if (code_rep == 404) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        aff_retry(getString(R.string.TR_LIT_PAT_7));
                    }
                });
            } else {
                String err = String.format("code_rep = %d | mess_err = %s", code_rep, mess_err);
                Log.w(TAG, err);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        aff_retry(String.format(getString(R.string.TR_LIT_PAT_8), code_rep));
                    }
                });
            }
        } catch (JSONException err) {
            err.printStackTrace();
        }
    }

    /**
     * Touches views, so callers that may not be on the UI thread post it through runOnUiThread.
     */
    private void aff_retry(String msg) {
        iv_icone.setVisibility(View.VISIBLE);
        tv_msg_err.setVisibility(View.VISIBLE);
        tv_msg_err.setText(msg);
        b_retry.setVisibility(View.VISIBLE);
        if (prog_dial != null) {
            prog_dial.dismiss();
        }
    }

    /**
     * Beacon mode scans again in place; QR mode opens the reader to scan a new code and closes
     * this screen.
     */
    private View.OnClickListener push_retry = new View.OnClickListener(){
        @Override
        public void onClick (View v){
            if (mode_beacon) {
                lance_process();
            } else {
                Intent intention = new Intent(LitPatActivity.this, QRCodeReaderActivity.class);
                startActivity(intention);
                finish();
            }
        }
    };

    /**
     * Scanning starts only from the service-ready callback, after the manager's connection is up.
     */
    private void startScanning() {
        proximityManager.connect(new OnServiceReadyListener() {
            @Override
            public void onServiceReady() {
                proximityManager.startScanning();
            }
        });
    }

    /**
     * Same connect-then-act pattern as startScanning, so the stop waits for the service as well.
     */
    private void stopScanning() {
        proximityManager.connect(new OnServiceReadyListener() {
            @Override
            public void onServiceReady() {
                proximityManager.stopScanning();
            }
        });
    }

    /**
     * Low-latency scanning, with a scan period built from 10 000 ms and 20 000 ms.
     */
    private void configureProximityManager() {
        proximityManager.configuration()
                .scanMode(ScanMode.LOW_LATENCY)
                .scanPeriod(ScanPeriod.create(TimeUnit.SECONDS.toMillis(10), TimeUnit.SECONDS.toMillis(20)))
                .activityCheckConfiguration(ActivityCheckConfiguration.DEFAULT);
    }

    private void configureListeners() {
        proximityManager.setIBeaconListener(createIBeaconListener());
        proximityManager.setScanStatusListener(createScanStatusListener());
    }

    /**
     * Each discovery becomes a MyBeacon of unique id, name and distance; the log line is written
     * only when add returns true, meaning the set did not already hold an equal beacon.
     */
    private IBeaconListener createIBeaconListener() {
        return new SimpleIBeaconListener() {
            @Override
            public void onIBeaconDiscovered(IBeaconDevice ibeacon, IBeaconRegion region) {
                String result = "";
                String id = ibeacon.getUniqueId();
                String nom = ibeacon.getName();
                Double dist = ibeacon.getDistance();

                try {
                    if(l_beacons.add(new MyBeacon(id, nom, dist))) {
                        result = String.format("IBeacon découvert : %s | %s | %s", id, nom, dist);
                        Log.d(TAG, result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Both callbacks are empty; the listener is set only to satisfy the manager.
     */
    private ScanStatusListener createScanStatusListener() {
        return new SimpleScanStatusListener() {
            @Override
            public void onScanStart() {
            }

            @Override
            public void onScanStop() {
            }
        };
    }

    /**
     * Posts the toast to the UI thread, so it can be called from the scan callbacks or a handler.
     */
    private void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LitPatActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Copies the array's objects into a list for the adapter. The first element that is not an
     * object ends the loop, and the items gathered so far are returned: for example, [obj, obj,
     * "x", obj] gives two items.
     */
    public List<JSONObject> parse_liste(JSONArray liste_source) {
        List<JSONObject> liste_json = new ArrayList<>();
        try {
            for (int i = 0; i < liste_source.length(); i++) {
                JSONObject o = liste_source.getJSONObject(i);
                liste_json.add(o);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return liste_json;
    }

    // Déclenchement des actions lorsque le bouton "push_home" est cliqué

    private View.OnClickListener push_home = new View.OnClickListener(){
        // Same navigation as the home menu item: returns to an existing MainActivity and closes
        // this screen.
        @Override
        public void onClick (View v){
            Intent intention = new Intent(Intent.ACTION_MAIN);
            intention.setClass(LitPatActivity.this, MainActivity.class);
            intention.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intention);
            finish();
        }
    };

    // AsyncTask appelée lors de la demande d'affichage des informations du lit

    class LitPatTask extends AsyncTask<URL, Integer, String> {

        /**
         * Shadows the activity's TAG inside the task.
         */
        static final String TAG = "DEBUG_LIT_TASK";
        /**
         * Set by lance_task_lit_pat before execute and read on the background thread.
         */
        int id_util;
        int id_lit;
        int id_site;
        String type;

        // Méthode d'envoi au serveur de la demande d'informations du lit

        @Override
        protected String doInBackground(URL... tableau_inconnu) {

            // Null means HTTP 200, and the body is never read because the bed data arrives through
            // WAMP. An IOException or JSONException gives "0", no answer.
            String rep = null;

            // Posts the bed request; the URL parameters are ignored. The result is null for HTTP
            // 200, the status text for any other status, or "0" when an IOException or
            // JSONException is thrown.
            try {
                URL url = new URL(Constants.HOST+Constants.WS_LIT_PAT);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // The header value comes from Sync.creer_auth for the activity.
                connection.setRequestProperty("Authorization", Sync.creer_auth(LitPatActivity.this));
                connection.setRequestMethod("POST");
                // Autorisation de recevoir une réponse
                connection.setDoInput(true);
                // Autorisation d'envoyer des données
                connection.setDoOutput(true);
                // Ajout de la propriété application/json / charset = UTF-8
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                // Création d'un nouvel objet JSON avec les données à transmettre dans la demande

                JSONObject jsonParam = new JSONObject();
                // Body example: {"id_util":5,"id_lit":12,"id_site":3,"type":"..."}, sent as UTF-8
                // bytes.
                jsonParam.put("id_util", id_util);
                jsonParam.put("id_lit", id_lit);
                jsonParam.put("id_site", id_site);
                jsonParam.put("type", type);

                connection.connect();

                // Envoi de la demande en UTF-8

                OutputStream os = connection.getOutputStream();
                os.write(jsonParam.toString().getBytes("UTF-8"));
                os.close();

                // Reading the status completes the exchange; the response body is not read.
                int statusCode = connection.getResponseCode();

                // A 401 calls Sync.reinit_app and still returns "401" for the message.
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Sync.reinit_app(LitPatActivity.this);
                    rep = String.valueOf(statusCode);
                } else if (statusCode != HttpURLConnection.HTTP_OK) {
                    rep = String.valueOf(statusCode);
                }
                connection.disconnect();

            } catch (IOException | JSONException e) {
                e.printStackTrace();
                rep = "0";
            }

            return rep;
        }

        /**
         * Runs on the UI thread. A non-null result shows the retry and home buttons with the code,
         * for example "0" or "500"; null starts the 30 s wait for the WAMP reply.
         */
        @Override
        protected void onPostExecute(String result) {
            Log.d("DEBUG_STEP 04", "onPostExecute");
            if(result != null) {
                Log.i(TAG, result);
            }

            // An error shows the retry and home buttons, with the code in the message.
            if(result != null) {
                String err = String.format("Erreur lors de l'envoi au serveur AmiCare : %s", result);
                Log.w(TAG, err);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        b_retry.setVisibility(View.VISIBLE);
                        b_home.setVisibility(View.VISIBLE);
                        aff_retry(String.format(getString(R.string.TR_LIT_PAT_8), Integer.parseInt(result)));
                    }
                });
            } else {
                // Mise en place d'un délai avant erreur si pas de résultat Amicare

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // No reply within DELAY_RET_AMICARE shows TR_LIT_PAT_9, a different text
                        // from the beacon path's TR_LIT_PAT_0.
                        if(!ret_ok) {
                            aff_retry(getString(R.string.TR_LIT_PAT_9));
                        }
                    }
                }, DELAY_RET_AMICARE);
            }
        }
    }

    // Adaptateur d'affichage dans le ListView

    private class InfosAdapter extends ArrayAdapter<JSONObject> {

        /**
         * Kept for the cast to AppCompatActivity in getView, so the adapter must be built with an
         * activity.
         */
        Context context;
        int id_layout;

        InfosAdapter(Context l_context, int res_id, List<JSONObject> liste) {
            super(l_context, res_id, liste);
            this.context = l_context;
            this.id_layout = res_id;
        }

        /**
         * Inflates a row only when none is recycled, then writes "lib : val" when val is present.
         * For example, {"lib":"Age","val":"22 ans"} gives "Age : 22 ans".
         */
        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            JSONObject info = getItem(position);

            // Création d'une instance de la vue utilisée dans le ListView

            if (convertView == null) {
                LayoutInflater inflater = ((AppCompatActivity)context).getLayoutInflater();
                convertView = inflater.inflate(id_layout, parent, false);
            }

            assert info != null;

            // Affichage pour le résultat (valeur non nulle)

            if(!info.isNull("val")) {
                // A missing lib or a bad row layout throws here; the exception is printed and the
                // row is returned as it is.
                try {
                    TextView tv_contenu = (TextView) convertView.findViewById(R.id.tv_l1_contenu);
                    String str_info = "";
                    str_info += info.getString("lib") + " : ";
                    str_info += info.getString("val");
                    tv_contenu.setText(str_info);
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }
            return convertView;
        }
    }
}
