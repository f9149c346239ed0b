/*
 * Lists the synced forms from FILE_FORM_MED together with forms saved but not yet sent, from
 * FILE_FORM_NT, filtered by the form type chosen in pref_syncHosp. On opening, the screen offers
 * to send pending forms. envoi_form_nt then starts one TransmTask per pending form on the thread
 * pool, and each posts its form as JSON. On the UI thread the tasks share nb_envoi_encours and
 * envoi_encours: each acknowledged reply removes its form, and the last task to finish writes the
 * rest back to FILE_FORM_NT and calls Sync.form_med. Sync answers through syncFormResponse, which
 * redraws the list and closes the progress dialog.
 */
package fr.syverio.amicare_s_pps;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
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
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Constants;
import tools.Data;
import tools.Format;
import tools.Misc;
import tools.Reseau;
import tools.Sync;

public class ListeFormActivity extends AppCompatActivity implements Sync.SyncFormResponse {

    private ListView listView;
    private Sync sync;
    private Dialog prog_dial;

    /**
     * Count of TransmTask runs not yet finished; it goes up once per started task and down in each
     * onPostExecute, both on the UI thread, so zero means the last reply is in.
     */
    int nb_envoi_encours=0;
    /**
     * Working copy of the pending forms; acknowledged forms are filtered out of it, and what
     * remains is written back to FILE_FORM_NT when the count reaches zero.
     */
    JSONArray envoi_encours;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liste_form);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        sync=new Sync();
        listView=findViewById(R.id.list_form);

        affiche_form();
        // Right after the first draw, this may show a dialog offering to send pending forms.
        verif_nt_envoi();

        try {
            // Adds the chosen form type's name to the title only when more than one type exists
            // and pref_syncHosp is not "0". Example: pref "12" and a type with sfo_ser 12 and
            // shp_nom "X" append " - X".
            String def_prefs= PreferenceManager.getDefaultSharedPreferences(this).getString("pref_syncHosp","0");
            JSONArray l_form=new JSONArray(Data.lire(Constants.FILE_FORM_TYPE,this));
            if (l_form.length()>1) {
                for (int i=0; i<l_form.length(); i++) {
                    JSONObject form=l_form.getJSONObject(i);
                    if (Integer.valueOf(def_prefs)!=0) {
                        if (form.getInt("sfo_ser")==Integer.valueOf(def_prefs)) {
                            setTitle(getTitle() + " - "+ form.getString("shp_nom"));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Constants.fixe_pays(this);

        verif_perm_storage();
        // Each resume refreshes the synced forms from the server when a network is available; the
        // result arrives in syncFormResponse.
        if (Reseau.verif_co(this)) {
            sync.form_med(this, ListeFormActivity.this);
        }
    }
    public void verif_perm_storage() {
        int permisR = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permisR != PackageManager.PERMISSION_GRANTED) {
            String[] PERMISSION_STORAGE={Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, PERMISSION_STORAGE, 1);
        }
    }
    /**
     * Called by Sync after form_med; it empties and rebuilds the list from the files and closes
     * the send progress dialog when one was opened.
     */
    @Override
    public void syncFormResponse(String rep) {
        listView.setAdapter(null);
        affiche_form();

        if (prog_dial!=null) {
            prog_dial.dismiss();
        }
    }

    /**
     * Synced forms are kept only when their sfh_sfo_p matches pref_syncHosp, and only if more than
     * one form type exists and the pref is not 0. Otherwise all are kept. Pending forms are
     * filtered by the pref alone, whatever the number of types.
     */
    public void affiche_form(){
        try {
            final ArrayList<JSONObject> l_form_obj = new ArrayList<>();
            JSONArray l_form = new JSONArray(Data.lire(Constants.FILE_FORM_MED,this));
            int def_hosp=Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_syncHosp","0"));
            if (l_form.length()>0) {
                JSONArray l_formt = new JSONArray(Data.lire(Constants.FILE_FORM_TYPE,this));
                for (int i=0; i<l_form.length(); i++) {
                    JSONObject form=l_form.getJSONObject(i);
                    if (l_formt.length()>1 && def_hosp!=0) {
                        if (form.getInt("sfh_sfo_p")==def_hosp) {
                            l_form_obj.add(form);
                        }
                    } else {
                        l_form_obj.add(form);
                    }
                }
            }
            if (Data.existe(Constants.FILE_FORM_NT,this)) {
                JSONArray l_form_nt = new JSONArray(Data.lire(Constants.FILE_FORM_NT,this));
                if (l_form_nt.length() > 0) {
                    for (int i = 0; i < l_form_nt.length(); i++) {
                        JSONObject form = l_form_nt.getJSONObject(i);
                        if (def_hosp==0) {
                            // Inserting at index 0 puts pending forms first, in reverse of their
                            // file order: pending A then B gives a list starting B, A.
                            l_form_obj.add(0, form); // Recopie le formulaire non transmis dans le recap
                        } else {
                            if (form.getInt("sfh_sfo_p") == def_hosp) {
                                l_form_obj.add(0, form); // Recopie le formulaire non transmis dans le recap
                            }
                        }
                    }
                }
            }

            FormAdapter formAdapter=new FormAdapter(this,R.layout.cust_liste_layout_1,l_form_obj);
            listView.setAdapter(formAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, final int position,
                                        long id) {
                    try {
                        // position indexes l_form_obj, the same list given to the adapter, so the
                        // clicked row and the form match.
                        JSONObject form = l_form_obj.get(position);
                        Log.i("test_form",form.toString());
                        if (form != null) {
                            // A form counts as sent unless it has sfh_transmis set to false;
                            // without a network, only such unsent forms open, and the others show
                            // the TR_FORMS_8 message.
                            boolean transmis = true;

                            if (form.has("sfh_transmis")) {
                                if (!form.getBoolean("sfh_transmis")) {
                                    transmis = false;
                                }
                            }

                            if (!Misc.verifie_reseau(ListeFormActivity.this) && transmis) {
                                //Pas de connexion, n'affiche pas les form trasmis
                                AlertDialog.Builder builder = new AlertDialog.Builder(ListeFormActivity.this);
                                builder.setMessage(getResources().getString(R.string.TR_FORMS_8))
                                        .setCancelable(true)
                                        .setPositiveButton(getResources().getString(R.string.TR_OK), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            } else {
                                Intent intent = new Intent(ListeFormActivity.this, FormulairesActivity.class);
                                intent.putExtra("form", form.getInt("sfh_ser"));
                                intent.putExtra("formtype", form.getInt("sfh_sfo_p"));

                                // The extra depends only on whether sfh_transmis exists, not on
                                // its value: present gives transmis false, absent gives true.
                                if (form.has("sfh_transmis")) {
                                    intent.putExtra("transmis",false);
                                } else {
                                    intent.putExtra("transmis", true);
                                }

                                startActivity(intent);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks only when connected and FILE_FORM_NT holds at least one entry; "yes" opens the progress
     * dialog that the send path later closes.
     */
    public void verif_nt_envoi() {
        if (Reseau.verif_co(this)) {
            try {
                if (Data.existe(Constants.FILE_FORM_NT,this)) {
                    JSONArray l_form_nt = new JSONArray(Data.lire(Constants.FILE_FORM_NT, this));
                    if (l_form_nt.length() > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(getResources().getString(R.string.TR_FORMS_27))
                                .setCancelable(true)
                                .setPositiveButton(getResources().getString(R.string.TR_OUI),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                                prog_dial = ProgressDialog.show(ListeFormActivity.this, getResources().getString(R.string.TR_FORMS_12), getResources().getString(R.string.TR_FORMS_13));
                                                envoi_form_nt();
                                            }
                                        })
                                .setNegativeButton(getResources().getString(R.string.TR_NON),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides the sync item when there is no pending form. Hides the add item when form types exist
     * but none has sfo_stat "E". With no form types at all, the add item stays visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_liste_form, menu);

        try {
            if (Data.existe(Constants.FILE_FORM_NT, this)) {
                JSONArray l_form_nt = new JSONArray(Data.lire(Constants.FILE_FORM_NT, this));
                if (l_form_nt.length() <= 0) {
                    menu.findItem(R.id.menu_synchro).setVisible(false);
                }
            } else {
                menu.findItem(R.id.menu_synchro).setVisible(false);
            }

            JSONArray l_form = new JSONArray(Data.lire(Constants.FILE_FORM_TYPE, this));
            if (l_form.length() > 0) {
                final ArrayList<JSONObject> l_form_obj = new ArrayList<>();
                for (int i = 0; i < l_form.length(); i++) {
                    if(l_form.getJSONObject(i).getString("sfo_stat").equals("E")){
                        l_form_obj.add(l_form.getJSONObject(i));
                    }
                }
                if (l_form_obj.size() <= 0) {
                    menu.findItem(R.id.menu_ajout).setVisible(false);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retour = true;

        int id = item.getItemId();
        if (id == R.id.menu_accueil) {
            // Relance l'activité principale
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(this, MainActivity.class);
            // CLEAR_TOP returns to the existing MainActivity and drops the activities above it;
            // this screen then finishes as well.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else if (id == R.id.menu_ajout) {
            Intent intent = new Intent(ListeFormActivity.this, ListeFormTypeActivity.class);
            startActivity(intent);

        } else if (id == R.id.menu_synchro) {
            if (Misc.verifie_reseau(this)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.TR_FORMS_11))
                        .setCancelable(true)
                        .setPositiveButton(getResources().getString(R.string.TR_OUI),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();

                                        // The dialog is shown before the send starts, because
                                        // envoi_form_nt and the tasks expect prog_dial to exist
                                        // when they close it.
                                        prog_dial = ProgressDialog.show(ListeFormActivity.this, getResources().getString(R.string.TR_FORMS_12), getResources().getString(R.string.TR_FORMS_13));
                                        envoi_form_nt();
                                    }
                                })
                        .setNegativeButton(getResources().getString(R.string.TR_NON),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.TR_FORMS_10))
                        .setCancelable(true)
                        .setPositiveButton(getResources().getString(R.string.TR_OK),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        } else if (id == android.R.id.home) {
            finish();
        } else {
            retour = super.onOptionsItemSelected(item);
        }

        return retour;
    }

    // Envoi les formulaires non transmis
    private void envoi_form_nt(){
        // Expects prog_dial to be showing; it is closed here only when nothing is sent, otherwise
        // by an error reply or by syncFormResponse. All tasks start at once on the thread pool, so
        // replies may come back in any order.
        try {
            if (Data.existe(Constants.FILE_FORM_NT,ListeFormActivity.this)){
                JSONArray l_form_nt=new JSONArray(Data.lire(Constants.FILE_FORM_NT,ListeFormActivity.this));
                // The tasks replace this array with filtered copies; it must be set before any
                // task can finish.
                envoi_encours =l_form_nt;  // Utiliser dans le Asynctask pour supprimer les envois acquitte
                if (l_form_nt.length()>0) {
                    for (int i=0; i<l_form_nt.length(); i++) {
                        // Raised once per task started; each onPostExecute lowers it, and the task
                        // that brings it to zero saves the file.
                        nb_envoi_encours++;
                        TransmTask transmTask=new TransmTask();
                        transmTask.context=ListeFormActivity.this;
                        transmTask.form=l_form_nt.getJSONObject(i);
                        transmTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else {
                    prog_dial.dismiss();
                }
            } else {
                prog_dial.dismiss();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            prog_dial.dismiss();
        }
    }

    /**
     * Sends one pending form; context supplies the stored credentials through Sync.creer_auth and
     * is passed to Sync.form_med at the end.
     */
    class TransmTask extends AsyncTask<URL, Integer, String> {
        public Context context;
        public JSONObject form;

        /**
         * Returns the body on HTTP 200, else null; any other status also shows the TR_FORMS_14
         * dialog, and an IOException is only logged.
         */
        protected String doInBackground(URL... urls) {
            String rep = null;
            try {
                URL url = new URL(Constants.HOST + Constants.WS_FORM_TRANSM);

                HttpURLConnection cnx = (HttpURLConnection) url.openConnection();
                cnx.setRequestProperty("Authorization", Sync.creer_auth(context));
                cnx.setRequestMethod("POST");
                cnx.setRequestProperty("Content-Type", "application/json");
                cnx.setDoInput(true);
                cnx.setDoOutput(true);

                // Writing the body through getOutputStream already opens the connection, so the
                // later connect call has no further effect.
                DataOutputStream wr = new DataOutputStream (cnx.getOutputStream());
                wr.write(form.toString().getBytes("UTF-8"));
                wr.flush();
                wr.close();

                cnx.connect();
                int responsecode=cnx.getResponseCode();
                if(responsecode == HttpURLConnection.HTTP_OK) {
                    rep = "";
                    // The reply is read as UTF-8 to match the encoding used for the request body.
                    BufferedReader br = new BufferedReader(new InputStreamReader(cnx.getInputStream(),"UTF-8"));
                    String sortie;
                    while ((sortie = br.readLine()) != null) {
                        rep += sortie;
                    }
                    br.close();
                } else {
                    // Les boites de dialogue doivent etre affichees sur le thread UI
                    runOnUiThread(new Runnable() {
                        public void run() {
                            prog_dial.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(ListeFormActivity.this);
                            builder.setMessage(getResources().getString(R.string.TR_FORMS_14))
                                    .setCancelable(true)
                                    .setPositiveButton(getResources().getString(R.string.TR_OK),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });
                }
                cnx.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return rep;
        }

        /**
         * The reply body is read as the sfh_ser of the acknowledged form, and every pending form
         * with that number is dropped. Example: pending 3 and 4 with reply "4" leaves only 3. A
         * null reply changes nothing, so that form stays pending.
         */
        protected void onPostExecute(String rep) {
            nb_envoi_encours--;

            // Enleve le form acquitte
            if (rep != null) {
                Log.i("retour",rep);
                try {
                    JSONArray copie=new JSONArray();
                    for (int i=0; i<envoi_encours.length(); i++) {
                        JSONObject form_nt=envoi_encours.getJSONObject(i);
                        if (form_nt.getInt("sfh_ser") != Integer.valueOf(rep)) {
                            copie.put(form_nt);
                        }
                    }
                    envoi_encours =copie;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Only the last task to finish saves the file, so it holds every acknowledgement;
            // MODE_PRIVATE overwrites the old contents.
            if (nb_envoi_encours==0) {
                try {
                    FileOutputStream fos = openFileOutput(Constants.FILE_FORM_NT, MODE_PRIVATE);
                    Writer out = new OutputStreamWriter(fos, "UTF-8");
                    out.write(envoi_encours.toString());
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The refresh ends in syncFormResponse, which redraws the list and closes the
                // progress dialog.
                sync.form_med(context, ListeFormActivity.this);
            }
        }
    }

    /**
     * Renders each form as one text line; a row is inflated only when no recycled convertView is
     * given.
     */
    private class FormAdapter extends ArrayAdapter<JSONObject> {
        Context context;
        int id_layout;

        public FormAdapter(Context l_context, int l_id_layout, List<JSONObject> liste) {
            super(l_context, l_id_layout, liste);
            context = l_context;
            id_layout = l_id_layout;
        }

        public View getView(int pos, View convertView, ViewGroup parent) {
            JSONObject form = getItem(pos);
            if (convertView == null) {
                // The cast needs an AppCompatActivity context; the only construction, in
                // affiche_form, passes this activity.
                LayoutInflater inflater = ((AppCompatActivity) context).getLayoutInflater();
                convertView = inflater.inflate(id_layout, parent, false);
            }

            // When sfh_ser is missing or null, the row's text is left as it was.
            if (!form.isNull("sfh_ser")) {
                try {
                    Format format=new Format();
                    // The line is the formatted sfh_date, three spaces, then sfh_pat or, when
                    // shp_code_pps exists, Format.format_ser_form built from that code and
                    // sfh_rang_sais.
                    String val_ligne=format.format_isodatetime(form.getString("sfh_date"));

                    if (!form.has("shp_code_pps")) {
                        val_ligne += "   "+form.getString("sfh_pat");
                    } else {
                        val_ligne += "   "+ Format.format_ser_form(form.getString("shp_code_pps"),form.getInt("sfh_rang_sais"));
                    }
                    // Pending forms get the TR_FORMS_7 and TR_HORSLIGNE note; forms whose
                    // sfh_complet is "N" get the TR_FORMS_25 and TR_ENLIGNE note, and one line can
                    // carry both.
                    if (form.has("sfh_transmis")) {
                        val_ligne += "  ("+getResources().getString(R.string.TR_FORMS_7) + " - " + getResources().getString(R.string.TR_HORSLIGNE)+")";
                    }
                    if (form.has("sfh_complet")) {
                        if (form.getString("sfh_complet").contentEquals("N")) {
                            val_ligne += "  ("+getResources().getString(R.string.TR_FORMS_25) + " - " + getResources().getString(R.string.TR_ENLIGNE)+")";
                        }
                    }

                    TextView tv_titre=convertView.findViewById(R.id.tv_l1_titre);
                    tv_titre.setText(val_ligne);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return convertView;
        }
    }
}
