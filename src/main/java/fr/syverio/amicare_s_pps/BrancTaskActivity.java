/*
 * Shows the current user's task list, taken either from a server request or, when Constants.DEMO
 * is set, from a built-in JSON sample. onResume checks the network and calls charge_liste, which
 * opens a progress dialog; both paths then hand their reply to aff_liste. A code_rep of 200 fills
 * the ListView through InfosAdapter, and any other code shows the error icon, message and retry
 * button through aff_retry. The task array is kept in the static field taches, which TaskDialog
 * reads by the clicked row's position, so rows and dialog depend on the same order. The retry
 * button, the home button and the menu either reload the list or return to MainActivity.
 */
package fr.syverio.amicare_s_pps;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import task.ListeTachesTask;
import tools.Constants;
import tools.Reseau;

public class BrancTaskActivity extends AppCompatActivity {

    /**
     * Used only by the warning logged in aff_liste for codes other than 200, 400 and 404.
     */
    protected final static String TAG = "DEBUG_BRANC_TASK";

    /**
     * Sample reply parsed in demo mode in place of the server's. It has the same shape aff_liste
     * expects: body with code_rep, mess_err and a taches array whose entries carry every key that
     * the adapter and dialog read (date_prev, statut, dep, arr, nom_pat, aaa_ser).
     */
    private final String msg_demo = "{\"body\":{\"code_rep\":200,\"mess_err\":\"\"," +
            "\"taches\":[" +
            "{\"equipe\":\"P. DUVAL\",\"date_prev\":\"20170405T093000\",\"date_eff\":\"\",\"statut\":\"P\"," +
            "\"nom_pat\":\"Mr PETIT Lucas\",\"nom_med\":\"Dr VERNET\",\"dep\":\"AMBULATOIRE\",\"arr\":\"Salle Cardio 1\",\"note\":\"Il mort\",\"comm\":\"\",\"aaa_ser\":123}," +
            "{\"equipe\":\"P. DUVAL\",\"date_prev\":\"20170405T100000\",\"date_eff\":\"\",\"statut\":\"P\"," +
            "\"nom_pat\":\"Mme ROUX Claire\",\"nom_med\":\"Dr VERNET\",\"dep\":\"AMBULATOIRE\",\"arr\":\"Salle Gyneco 7\",\"note\":\"\",\"comm\":\"\",\"aaa_ser\":124}," +
            "{\"equipe\":\"P. DUVAL\",\"date_prev\":\"20170405T111500\",\"date_eff\":\"\",\"statut\":\"P\"," +
            "\"nom_pat\":\"Mlle BLANC Sophie\",\"nom_med\":\"Dr VERNET\",\"dep\":\"AMBULATOIRE\",\"arr\":\"Salle Traumato 2\",\"note\":\"\",\"comm\":\"\",\"aaa_ser\":125}," +
            "{\"equipe\":\"P. DUVAL\",\"date_prev\":\"20170405T120000\",\"date_eff\":\"\",\"statut\":\"P\"," +
            "\"nom_pat\":\"Mr FAURE Henri\",\"nom_med\":\"Dr VERNET\",\"dep\":\"AMBULATOIRE\",\"arr\":\"Salle Ophtalmo 10\",\"note\":\"\",\"comm\":\"\",\"aaa_ser\":126}" +
            "]" +
            "}}";

    /**
     * Stays 0 when the preference is absent; charge_liste treats any value not above 0 as "no
     * user" and shows a retry message instead of loading.
     */
    int id_util = 0;
    /**
     * Comes from the same preferences, with an empty default, and is passed unchanged to
     * ListeTachesTask.
     */
    String type;

    private ImageView iv_icone;
    private TextView tv_msg_err;
    private Button b_retry;
    private Button b_home;

    private ListView lv_taches;
    /**
     * Static, so it is shared by every instance of the activity. It is replaced only when a reply
     * has a non-null taches, so a reply without one keeps the previous array for the adapter and
     * TaskDialog.
     */
    private static JSONArray taches;

    /**
     * Replaced by each aff_progress call and closed by whichever path ends the load: the demo
     * runnable, the server delegate or aff_retry.
     */
    protected ProgressDialog prog_dial;
    private JSONObject json_demo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_branc_task);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Récupération des informations enregistrées lors de la connexion
        SharedPreferences prefs = getSharedPreferences(Constants.PREFS_CNX, MODE_PRIVATE);
        id_util = prefs.getInt("id_util", 0);
        type = prefs.getString("type", "");

        iv_icone = (ImageView) findViewById(R.id.iv_icone);
        assert iv_icone != null;
        tv_msg_err = (TextView) findViewById(R.id.tv_msg_err);

        lv_taches = (ListView) findViewById(R.id.lv_taches);
        assert lv_taches != null;
        // push_task, push_retry and push_home are instance field initializers, so they already
        // exist when onCreate registers them.
        lv_taches.setOnItemClickListener(push_task);

        b_retry = (Button) findViewById(R.id.b_retry);
        assert b_retry != null;
        b_retry.setOnClickListener(push_retry);

        b_home = (Button) findViewById(R.id.b_home);
        assert b_home != null;
        b_home.setOnClickListener(push_home);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_branc_task, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean ret = true;

        // Same behaviour as the home button: CLEAR_TOP brings back an existing MainActivity and
        // removes the activities above it.
        if (id == R.id.menu_accueil) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            // On envoie vers l'activité principale
            intent.setClass(this, MainActivity.class);
            // On nettoie toutes les précédentes activités de la pile
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // On lance cette activité
            startActivity(intent);
            // On détruit l'activité en cours
            finish();
        } else if (id == android.R.id.home) {
            // The up arrow only closes this screen, going back to whatever is below it in the
            // stack.
            finish();
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }


    // Bouton Réessayer
    private final View.OnClickListener push_retry = new View.OnClickListener() {
        @Override
        public void onClick(View av) {
            // On relance l'opération
            charge_liste();
        }

    };

    // Bouton Accueil
    private final View.OnClickListener push_home = new View.OnClickListener() {
        @Override
        public void onClick(View av) {
            // Intent pour retourner à l'activité principale
            Intent intent = new Intent(Intent.ACTION_MAIN);
            // On envoie vers l'activité principale
            intent.setClass(BrancTaskActivity.this, MainActivity.class);
            // On nettoie toutes les précédentes activités de la pile
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // On lance cette activité
            startActivity(intent);
            // On détruit l'activité en cours
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On charge la liste des tâches
        if (Reseau.verif_lan(this)) {
            // Runs on every resume, so returning to this screen reloads the list. Without a
            // network only a toast is shown, and any list already displayed stays.
            charge_liste();
        } else {
            Toast.makeText(this, R.string.TR_BRANC_TASK_1, Toast.LENGTH_LONG).show();
        }
    }


    // Récupération de la liste des tâches
    private void charge_liste() {
        Log.d("DEBUG_STEP 01", "charge_liste");
        // A user id above 0 is required before anything is requested.
        if (id_util > 0) {
            aff_progress(getString(R.string.TR_BRANC_TASK_2));
            try {
                // Constants.DEMO selects the server request or the built-in sample; both paths end
                // in aff_liste.
                if (!Constants.DEMO) {
                    dem_liste();
                } else {
                    // charge_liste is reached from onResume or a button click, which run on the UI
                    // thread, so runOnUiThread runs this at once and the dialog is closed before
                    // the sample is shown.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Fermeture du ProgressDialog
                            prog_dial.dismiss();
                            b_retry.setVisibility(View.GONE);
                        }
                    });
                    // A JSONException here is caught below and only printed, so no list and no
                    // retry message appear.
                    json_demo = new JSONObject(msg_demo);
                    aff_liste(json_demo);
                }
            } catch (Exception e) {
                // A failure in either path is only printed here; the screen stays as it was.
                e.printStackTrace();
            }
        } else {
            // Reached when no user id was stored, for example id_util still 0.
            aff_retry(getString(R.string.TR_BRANC_TASK_3));
        }
    }


    // Affichage du ProgressDialog pendant le traitement
    private void aff_progress(String msg) {
        // Each call closes the previous dialog and creates a new one, kept in prog_dial to be
        // dismissed. Being cancelable, it can be closed with Back.
        if (prog_dial != null) prog_dial.dismiss();
        prog_dial = new ProgressDialog(this);
        prog_dial.setMessage(msg);
        prog_dial.setCancelable(true);
        prog_dial.show();
    }

    // Demande de la liste au serveur ; sa réponse est affichée comme celle du mode démo
    private void dem_liste() {
        // Every field is set before the task starts; the delegate closes the dialog, hides the
        // retry button and passes the reply to aff_liste.
        ListeTachesTask task = new ListeTachesTask();
        task.chemin = "/services/brancardier/taches";
        task.id_util = id_util;
        task.type = type;
        task.context = this;
        task.delegate = new ListeTachesTask.ListeTachesResponse() {
            @Override
            public void finish_listeTachesResponse(JSONObject rep) {
                prog_dial.dismiss();
                b_retry.setVisibility(View.GONE);
                aff_liste(rep);
            }
        };
        // The thread pool executor lets this request run alongside other AsyncTasks instead of
        // queuing behind them on the serial default.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    private void aff_liste(JSONObject msg) {
        // Logs the whole reply, task entries included.
        Log.d("DEBUG_STEP 06", "JSON = " + msg.toString());

        try {
            // Parse du message
            JSONObject body = msg.getJSONObject("body");
            final int code_rep = body.getInt("code_rep");
            String mess_err = body.getString("mess_err");
            // isNull is true for a missing key as well as for an explicit JSON null.
            if (!body.isNull("taches")) {
                taches = body.getJSONArray("taches");
            }
            // Traitement selon le code de retour
            if (code_rep == 200) {
                // Proc OK, tâches existent
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With the demo sample this gives four rows. If taches was never set, the
                        // failure on it is caught inside parse_liste and the list is empty.
                        List<JSONObject> liste_infos = parse_liste(taches);
                        final InfosAdapter infosAdapter =
                                new InfosAdapter(BrancTaskActivity.this, R.layout.cust_liste_layout_7, liste_infos);
                        lv_taches.setAdapter(infosAdapter);
                    }
                });
            } else if (code_rep == 400) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Champs obligatoires absents
                        aff_retry(getString(R.string.TR_BRACELET_PAT_6));
                    }
                });
            } else if (code_rep == 404) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Aucune donnée trouvée
                        aff_retry(getString(R.string.TR_BRACELET_PAT_7));
                    }
                });
            } else {
                // Erreur technique
                Log.w(TAG, String.format("code_rep = %d | mess_err = %s", code_rep, mess_err));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The code is inserted into the translated message, for example 500 when
                        // the server answers with 500.
                        aff_retry(String.format(getString(R.string.TR_BRACELET_PAT_8), code_rep));
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    // Demande de recommencer
    private void aff_retry(String reason) {
        // Touches views, so it must run on the UI thread: callers are charge_liste itself or
        // runnables posted with runOnUiThread. The list adapter is left as it was.
        iv_icone.setVisibility(View.VISIBLE);
        tv_msg_err.setVisibility(View.VISIBLE);
        tv_msg_err.setText(reason);
        b_retry.setVisibility(View.VISIBLE);
        // Fermeture du ProgressDialog
        if (prog_dial != null) {
            prog_dial.dismiss();
        }
    }


    // Convertisseur JSONArray => List<JSONObject>
    private List<JSONObject> parse_liste(JSONArray liste_source) {

        List<JSONObject> liste_json = new ArrayList<>();

        try {
            // getJSONObject throws on the first entry that is not an object. The loop then stops,
            // and only the entries before it are kept; for [object, 5, object] the result holds
            // one element.
            for (int i = 0; i < liste_source.length(); i++) {
                liste_json.add(liste_source.getJSONObject(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return liste_json;
    }


    // Adaptateur pour JSONObject
    private class InfosAdapter extends ArrayAdapter<JSONObject> {

        /**
         * Cast to AppCompatActivity in getView to get its inflater, so the adapter must be built
         * with an activity.
         */
        Context context;
        int id_layout;

        InfosAdapter(Context l_context, int l_id_layout, List<JSONObject> liste) {
            super(l_context, l_id_layout, liste);
            context = l_context;
            id_layout = l_id_layout;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            JSONObject info = getItem(pos);
            // A null convertView means no recycled row is available, so one is inflated; otherwise
            // the previous row's views are reused and overwritten.
            if (convertView == null) {
                LayoutInflater inflater = ((AppCompatActivity) context).getLayoutInflater();
                convertView = inflater.inflate(id_layout, parent, false);
            }
            assert info != null;
            // Only entries with a non-null aaa_ser get their fields filled; the others are cleared.
            if (!info.isNull("aaa_ser")) {
                try {
                    TextView tv_date_prev = (TextView) convertView.findViewById(R.id.tv_date_prev);
                    // Shows only the hour part of the planned date, converted by format_heure_aff.
                    tv_date_prev.setText(format_heure_aff(info.getString("date_prev")));

                    TextView tv_stat = (TextView) convertView.findViewById(R.id.tv_stat);
                    tv_stat.setText(info.getString("statut"));

                    TextView tv_trajet = (TextView) convertView.findViewById(R.id.tv_trajet);
                    // Shows departure and arrival joined by an arrow, e.g. "AMBULATOIRE => Salle
                    // Cardio 1" for the first demo entry.
                    tv_trajet.setText(info.getString("dep") + " => " + info.getString("arr"));

                    TextView tv_nom_pat = (TextView) convertView.findViewById(R.id.tv_nom_pat);
                    tv_nom_pat.setText(info.getString("nom_pat"));
                } catch (Exception e) {
                    // A missing key stops filling at that field; later fields keep whatever the
                    // reused view held.
                    e.printStackTrace();
                }
            } else {
                // a reused row does not keep another task's data
                for (int id : new int[]{R.id.tv_date_prev, R.id.tv_stat, R.id.tv_trajet, R.id.tv_nom_pat})
                    ((TextView) convertView.findViewById(id)).setText("");
            }
            return convertView;
        }


        // Formate de la date => heure uniquement
        private String format_heure_aff(String date_init) {
            // Empty string is returned when date_init does not match the input pattern, so the row
            // shows a blank time.
            String heure_ret = "";
            Date date;
            // A fixed English locale keeps parsing and formatting the same whatever the device
            // language is.
            SimpleDateFormat sdf_init = new SimpleDateFormat(Constants.FORMAT_DATE_ISODATETIME, Locale.ENGLISH);
            try {
                date = sdf_init.parse(date_init);
                SimpleDateFormat sdf_ret = new SimpleDateFormat(Constants.FORMAT_DATE_AFF_2, Locale.ENGLISH);
                heure_ret = sdf_ret.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return heure_ret;
        }
    }


    // Clic sur une tâche
    private final AdapterView.OnItemClickListener push_task = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int pos, long id) {
            // pos is both the adapter position and the index into taches, since parse_liste keeps
            // the array order.
            Log.d("DEBUG_STEP ", "clic ligne " + pos);
            // Ouverture de la popup
            TaskDialog task_dial = new TaskDialog(pos);
            task_dial.show();
        }
    };


    /**
     * Popup with the details of one task, read from taches at the index given when the row was
     * clicked. Dialog calls onCreate the first time show runs.
     */
    private class TaskDialog extends Dialog {

        int pos = 0;

        public TaskDialog(int pos) {
            super(BrancTaskActivity.this);
            this.pos = pos;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.branc_task_dial);
            JSONObject tache = null;
            try {
                // Reads the shared static array, so it reflects the last reply that carried a
                // taches array.
                tache = taches.getJSONObject(pos);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Same rule as the adapter: entries without aaa_ser fill no fields and get no listener
            // on the validate button.
            if (!tache.isNull("aaa_ser")) {
                try {
                    TextView tv_date_prev = (TextView) findViewById(R.id.tv_date_prev);
                    tv_date_prev.setText(format_heure_aff(tache.getString("date_prev")));

                    TextView tv_stat = (TextView) findViewById(R.id.tv_stat);
                    tv_stat.setText(tache.getString("statut"));

                    TextView tv_trajet = (TextView) findViewById(R.id.tv_trajet);
                    tv_trajet.setText(tache.getString("dep") + " => " + tache.getString("arr"));

                    TextView tv_nom_pat = (TextView) findViewById(R.id.tv_nom_pat);
                    tv_nom_pat.setText(tache.getString("nom_pat"));

                    Button bt_valid = (Button) findViewById(R.id.b_valid);
                    bt_valid.setOnClickListener(push_valid);


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * The validate button only closes the popup; nothing is sent.
         */
        private View.OnClickListener push_valid = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };


        // Formate de la date => heure uniquement
        private String format_heure_aff(String date_init) {
            String heure_ret = "";
            Date date;
            SimpleDateFormat sdf_init = new SimpleDateFormat(Constants.FORMAT_DATE_ISODATETIME, Locale.ENGLISH);
            try {
                date = sdf_init.parse(date_init);
                SimpleDateFormat sdf_ret = new SimpleDateFormat(Constants.FORMAT_DATE_AFF_2, Locale.ENGLISH);
                heure_ret = sdf_ret.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return heure_ret;
        }
    }
}
