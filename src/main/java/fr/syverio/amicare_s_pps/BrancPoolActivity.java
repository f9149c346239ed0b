/*
 * Loads a list of tasks for the user stored in the preferences and shows it in a ListView, with a
 * retry screen when loading fails. onResume checks the network and calls charge_liste, which shows
 * a progress dialog and then either starts ListeTachesTask against the server or parses the
 * built-in demo JSON. Both paths end in aff_liste, which reads body.code_rep, stores the taches
 * array in a static field and either builds an InfosAdapter on the UI thread or calls aff_retry
 * with a message. Tapping a row opens a TaskDialog that reads the same static array by row
 * position, so the list and the dialog stay in step only while that array is unchanged.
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

public class BrancPoolActivity extends AppCompatActivity {

    /**
     * Log tag used by aff_liste when the server answers with a code it has no specific message
     * for.
     */
    protected static final String TAG ="DEBUG_BRANC_POOL";

    private ImageView iv_icone;
    private TextView tv_msg_err;
    private ListView lv_taches;
    private Button b_retry;
    private Button b_home;
    /**
     * Parsed form of msg_demo, rebuilt on every demo load.
     */
    private JSONObject json_demo;

    // Task list shown when Constants.DEMO is set
    private final String msg_demo = "{\"body\":{\"code_rep\":200,\"mess_err\":\"\",\"taches\":[" +
            "{\"equipe\":\"J. MOREAU\",\"date_prev\":\"20170405T093000\",\"date_eff\":\"\",\"statut\":\"P\",\"nom_pat\":\"Mr DUVAL Thomas\",\"nom_med\":\"Dr FAURE\",\"dep\":\"AMBULATOIRE\",\"arr\":\"Salle Cardio 1\",\"note\":\"Il mort\",\"comm\":\"\",\"aaa_ser\":123}," +
            "{\"equipe\":\"J. MOREAU\",\"date_prev\":\"20170405T100000\",\"date_eff\":\"\",\"statut\":\"P\",\"nom_pat\":\"Mme LEROY Julie\",\"nom_med\":\"Dr FAURE\",\"dep\":\"AMBULATOIRE\",\"arr\":\"Salle Gyneco 7\",\"note\":\"\",\"comm\":\"\",\"aaa_ser\":124}," +
            "{\"equipe\":\"J. MOREAU\",\"date_prev\":\"20170405T111500\",\"date_eff\":\"\",\"statut\":\"P\",\"nom_pat\":\"Mlle PERRIN Chloe\",\"nom_med\":\"Dr FAURE\",\"dep\":\"AMBULATOIRE\",\"arr\":\"Salle Traumato 2\",\"note\":\"\",\"comm\":\"\",\"aaa_ser\":125}," +
            "{\"equipe\":\"J. MOREAU\",\"date_prev\":\"20170405T120000\",\"date_eff\":\"\",\"statut\":\"P\",\"nom_pat\":\"Mr GIRARD Louis\",\"nom_med\":\"Dr FAURE\",\"dep\":\"AMBULATOIRE\",\"arr\":\"Salle Ophtalmo 10\",\"note\":\"\",\"comm\":\"\",\"aaa_ser\":126}" +
            "]}}";

    /**
     * Static, so it is shared by every instance of this activity and keeps its value after one is
     * destroyed. aff_liste replaces it only when the body carries a non-null taches entry, so a
     * response without one leaves the previous list in place.
     */
    private static JSONArray taches;


    /**
     * Read from the preferences in onCreate and passed on to ListeTachesTask. An empty string is
     * used when the preference is absent.
     */
    String type;
    /**
     * 0 is both the default and the "no user" value: charge_liste refuses to load unless it is
     * above 0.
     */
    int id_util = 0;

    /**
     * Created by aff_progress and dismissed by the demo path, by the server callback or by
     * aff_retry.
     */
    protected ProgressDialog prog_dial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_branc_pool);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The preferences are read only here, so a change made while this activity exists takes
        // effect only after it is recreated.
        SharedPreferences prefs = this.getSharedPreferences(Constants.PREFS_CNX, MODE_PRIVATE);
        id_util = prefs.getInt("id_util", 0);
        type = prefs.getString("type", "");

        iv_icone = (ImageView) findViewById(R.id.iv_icone);
        assert iv_icone != null;

        tv_msg_err = (TextView) findViewById(R.id.tv_msg_err);

        lv_taches = (ListView) findViewById(R.id.lv_taches);
        assert (lv_taches != null);
        // Only listeners are set up here. The first load happens in onResume, which also reloads
        // the list each time the activity returns to the foreground.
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
        getMenuInflater().inflate(R.menu.menu_branc_pool, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean ret;

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_accueil)
        {
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity forward and closes every
            // activity above it. finish() then makes sure this one is closed too.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            ret = true;
        }else if (id == android.R.id.home) {
            finish();
            ret = true;
        }
        else{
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
        // The network check is made only here. The retry button calls charge_liste directly,
        // without checking again.
        if (Reseau.verif_lan(this)) charge_liste();
        else Toast.makeText(this, R.string.TR_BRANC_TASK_1, Toast.LENGTH_LONG).show();
    }

    private View.OnClickListener push_retry = new View.OnClickListener() {
        @Override
        public void onClick(View av) {
            charge_liste();
        }
    };

    private View.OnClickListener push_home = new View.OnClickListener() {
        @Override
        public void onClick(View av) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(BrancPoolActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    };


    /**
     * Called on the UI thread, from onResume or from the retry button. The server path ends
     * asynchronously through dem_liste's callback. The demo path runs to the end synchronously.
     */
    private void charge_liste() {
        Log.d("DEBUG_STEP 01","charge_liste");


        // With no logged-in user (id_util 0), no dialog is opened and only the retry screen
        // appears.
        if (id_util > 0) {
            aff_progress(getString(R.string.TR_BRANC_TASK_2));

            try {
                if (!Constants.DEMO) {
                    dem_liste();
                } else {
                    // On the UI thread, runOnUiThread runs the Runnable at once. The dialog is
                    // therefore closed and the retry button hidden before the demo list is shown.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            prog_dial.dismiss();
                            b_retry.setVisibility(View.GONE);
                        }
                    });
                    json_demo = new JSONObject(msg_demo);
                    aff_liste(json_demo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            aff_retry(getString(R.string.TR_BRANC_TASK_3));
        }
    }

    private void aff_progress(String msg) {
        // A new dialog replaces the previous one on each load, so prog_dial always refers to the
        // latest one. It can be cancelled with back.
        if (prog_dial != null) prog_dial.dismiss();
        prog_dial = new ProgressDialog(this);
        prog_dial.setMessage(msg);
        prog_dial.setCancelable(true);
        prog_dial.show();
    }

    /**
     * pos can be used as an index into taches because parse_liste copies the array in order and
     * the adapter shows the rows in that same order.
     */
    private AdapterView.OnItemClickListener push_task = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int pos, final long id) {
            Log.d("DEBUG_STEP ", "clic ligne " + pos);
            TaskDialog taskDlg = new TaskDialog(pos);
            taskDlg.show();
        }
    };

    /**
     * Read-only detail view of one task, built from the static taches array when the dialog is
     * first shown.
     */
    private class TaskDialog extends Dialog {

        int pos = 0;

        public TaskDialog(int pos)  {
            super(BrancPoolActivity.this);
            this.pos = pos;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.branc_task_dial);

            JSONObject tache = null;
            try {
                // Reads the array as it is when the dialog opens. If a reload has replaced taches
                // since the list was drawn, the same position may be a different task.
                tache = taches.getJSONObject(pos);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The fields are filled only when aaa_ser is present and not JSON null. This is the
            // same rule the list rows follow.
            if (!tache.isNull("aaa_ser")) try {
                TextView tv_date_prev = (TextView) findViewById(R.id.tv_date_prev);
                tv_date_prev.setText(format_heure_aff(tache.getString("date_prev")));
                TextView tv_stat = (TextView) findViewById(R.id.tv_stat);
                tv_stat.setText(tache.getString("statut"));
                TextView tv_trajet = (TextView) findViewById(R.id.tv_trajet);
                tv_trajet.setText(tache.getString("dep") + " => " + tache.getString("arr"));
                TextView tv_nom_pat = (TextView) findViewById(R.id.tv_nom_pat);
                tv_nom_pat.setText(tache.getString("nom_pat"));

                Button bt_valid = (Button) findViewById(R.id.b_valid);
                // The validate button only closes the dialog. Nothing is sent back to the server.
                bt_valid.setOnClickListener(push_valid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Parses the stored timestamp with FORMAT_DATE_ISODATETIME and formats it again with
         * FORMAT_DATE_AFF_2, both in Locale.ENGLISH. If parsing fails, for example on an empty
         * date_eff, it returns "".
         */
        private String format_heure_aff(String date_init) {
            String heure_ret = "";
            SimpleDateFormat sdf_init = new SimpleDateFormat(Constants.FORMAT_DATE_ISODATETIME, Locale.ENGLISH);
            Date date;
            try {
                date = sdf_init.parse(date_init);
                SimpleDateFormat sdf_ret = new SimpleDateFormat(Constants.FORMAT_DATE_AFF_2, Locale.ENGLISH);
                heure_ret = sdf_ret.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return heure_ret;
        }

        private View.OnClickListener push_valid = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskDialog.this.dismiss();
            }
        };

    }

    /**
     * Binds each task JSONObject to one row of the layout passed in. The context is kept so the
     * layout inflater can be taken from it, which means it must be an AppCompatActivity.
     */
    private class InfosAdapter extends ArrayAdapter<JSONObject> {

        InfosAdapter(Context l_context, int l_id_layout, List<JSONObject> liste) {
            super (l_context, l_id_layout, liste);
            context = l_context;
            id_layout = l_id_layout;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            JSONObject info = getItem(pos);
            // A recycled row already holds the inflated layout, so it is inflated only when no
            // view is passed in.
            if (convertView == null) {
                LayoutInflater inflater = ((AppCompatActivity) context).getLayoutInflater();
                convertView = inflater.inflate(id_layout, parent, false);
            }

            assert info != null;
            // Rows whose aaa_ser is null or absent are not filled in; their reused view is cleared.
            if (!info.isNull("aaa_ser")) try {
                TextView tv_date_prev = (TextView) convertView.findViewById(R.id.tv_date_prev);
                tv_date_prev.setText(format_heure_aff(info.getString("date_prev")));
                TextView tv_stat = (TextView) convertView.findViewById(R.id.tv_stat);
                tv_stat.setText(info.getString("statut"));
                TextView tv_trajet = (TextView) convertView.findViewById(R.id.tv_trajet);
                tv_trajet.setText(info.getString("dep") + " => " + info.getString("arr"));
                TextView tv_nom_pat = (TextView) convertView.findViewById(R.id.tv_nom_pat);
                tv_nom_pat.setText(info.getString("nom_pat"));
            } catch (Exception e) {
                e.printStackTrace();
            } else {
                // Without this reset, a recycled view would keep showing the text of the task it
                // last displayed.
                for (int id : new int[]{R.id.tv_date_prev, R.id.tv_stat, R.id.tv_trajet, R.id.tv_nom_pat})
                    ((TextView) convertView.findViewById(id)).setText("");
            }
            return convertView;
        }

        /**
         * Same conversion as TaskDialog.format_heure_aff: "" on any parse failure.
         */
        private String format_heure_aff(String date_init) {
            String heure_ret = "";
            SimpleDateFormat sdf_init = new SimpleDateFormat(Constants.FORMAT_DATE_ISODATETIME, Locale.ENGLISH);
            Date date;
            try {
                date = sdf_init.parse(date_init);
                SimpleDateFormat sdf_ret = new SimpleDateFormat(Constants.FORMAT_DATE_AFF_2, Locale.ENGLISH);
                heure_ret = sdf_ret.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return heure_ret;
        }
        Context context;
        int id_layout;
    }


    // Demande de la liste au serveur ; sa réponse est affichée comme celle du mode démo
    private void dem_liste() {
        // The task is given the service path, the user and the type, and is run on the shared
        // thread pool so it is not queued behind other AsyncTasks on the serial default executor.
        ListeTachesTask task = new ListeTachesTask();
        task.chemin = "/services/brancardier/pool";
        task.id_util = id_util;
        task.type = type;
        task.context = this;
        // The callback closes the progress dialog and hides retry before aff_liste decides, from
        // code_rep, whether retry must be shown again.
        task.delegate = new ListeTachesTask.ListeTachesResponse() {
            @Override
            public void finish_listeTachesResponse(JSONObject rep) {
                prog_dial.dismiss();
                b_retry.setVisibility(View.GONE);
                aff_liste(rep);
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Can be called from any thread: every change to the views is posted through runOnUiThread.
     */
    private void aff_liste(JSONObject msg) {
        Log.d("DEBUG_STEP 06","JSON = " + msg.toString());
        try {
            // If body, code_rep or mess_err is missing, getJSONObject, getInt or getString throws.
            // The exception is caught below and nothing on screen changes.
            JSONObject body = msg.getJSONObject("body");
            final int code_rep = body.getInt("code_rep");
            final String mess_err = body.getString("mess_err");
            if (!body.isNull("taches"))
                taches = body.getJSONArray("taches");

            // Only code 200 rebuilds the adapter. A new InfosAdapter is created on each load
            // instead of updating the old one.
            if (code_rep == 200) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        List<JSONObject> liste_infos = parse_liste(taches);
                        InfosAdapter infosAdapter = new InfosAdapter(BrancPoolActivity.this, R.layout.cust_liste_layout_7, liste_infos);
                        lv_taches.setAdapter(infosAdapter);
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
                // For example, code_rep 500 is logged together with the server's mess_err and then
                // passed as the format argument of TR_BRACELET_PAT_8.
                Log.w(TAG, String.format("code_rep = %d | mess_err = %s", code_rep, mess_err));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        aff_retry(String.format(getString(R.string.TR_BRACELET_PAT_8), code_rep));
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the error icon, the reason and the retry button. Only the retry button is hidden again
     * when a later load succeeds.
     */
    private void aff_retry(String reason) {
        iv_icone.setVisibility(View.VISIBLE);
        tv_msg_err.setVisibility(View.VISIBLE);
        tv_msg_err.setText(reason);
        b_retry.setVisibility(View.VISIBLE);
        // No progress dialog exists yet when no user is logged in
        if (prog_dial != null) prog_dial.dismiss();
    }

    /**
     * Copies the array into a List for ArrayAdapter, keeping its order. If an element is not an
     * object, the items copied so far are returned. If the array is null, the exception from
     * length() is caught and an empty list is returned.
     */
    public List<JSONObject> parse_liste(JSONArray liste_source) {
        List<JSONObject> liste_json = new ArrayList<>();
        try {
            for (int i = 0; i < liste_source.length(); i++) {
                liste_json.add(liste_source.getJSONObject(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return liste_json;
    }

}
