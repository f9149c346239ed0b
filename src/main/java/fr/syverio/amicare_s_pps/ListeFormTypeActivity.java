package fr.syverio.amicare_s_pps;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Constants;
import tools.Data;
import tools.Reseau;

/**
 * Lists the active form types from form_type.json and opens the new form (through FormPatActivity
 * when online). Whenever the file holds at least one entry, one of the branches in
 * affiche_form_types starts it, so this screen then closes itself.
 */
public class ListeFormTypeActivity extends AppCompatActivity {

private ListView listView;
/**
 * Form type id sent as the "formtype" extra. It is set just before every call to verif_form_num,
 * which reads it.
 */
private int sauv_form_type;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liste_form);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        //---On récupère la liste view---
        listView = (ListView) findViewById(R.id.list_form);


        //---On affiche les formulaires---
        affiche_form_types();


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, not only at creation.
        Constants.fixe_pays(this);
    }

    /**
     * Any JSONException is only logged and the list stays empty. That covers unreadable JSON, an
     * entry that is not an object, or an entry without "sfo_stat". An empty array shows nothing
     * and opens nothing.
     */
    public void affiche_form_types() {

        try {

            JSONArray l_form = new JSONArray(Data.lire(Constants.FILE_FORM_TYPE,this));

            if (l_form.length() > 0) {

                //---On cré une liste d'objets json---
                final List<JSONObject> l_form_obj = new ArrayList<>();
                for (int i=0; i < l_form.length(); i++) {
                    // Only entries whose "sfo_stat" is "E" are listed. One entry lacking the key
                    // throws and abandons the whole display, not just that row.
                    if ((l_form.getJSONObject(i).getString("sfo_stat").equals("E"))) {
                        l_form_obj.add(l_form.getJSONObject(i));
                    }
                }


                //---On associe l'adapter et la liste view---
                FormAdapter formAdapter = new FormAdapter(this, R.layout.cust_liste_layout_1, l_form_obj);
                listView.setAdapter(formAdapter);


                //---On place l'écouteur---
                listView.setOnItemClickListener (new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        try {
                            JSONObject form = l_form_obj.get(position);
                            if(form!=null)
                            {
                                sauv_form_type = form.getInt("sfo_ser");
                                verif_form_num();
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });


                //---Si la liste contient un seul nom, on l'ouvre directement---
                if (l_form_obj.size() == 1 ) {
                    JSONObject form = l_form_obj.get(0);
                    if(form!=null) {
                        sauv_form_type = form.getInt("sfo_ser");
                        verif_form_num();
                    }
                }
                else {

                    sauv_form_type = type_par_defaut(this);
                    verif_form_num();
                }

            }


        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Le type choisi sans clic : si on a un lien vers un type (l'hôpital des paramètres), on
     * l'utilise directement, sinon le type par défaut 2.
     */
    static int type_par_defaut(Context context) {
        int def_hosp = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_syncHosp", "0"));
        return def_hosp != 0 ? def_hosp : 2;
    }

    /**
     * Online, the patient is identified first (FormPatActivity); offline, the forms open with
     * pat_id "0". Both get the chosen type.
     */
    private void verif_form_num() {
        Intent intent;

        if (Reseau.verif_co(this)) {
            intent = new Intent(this, FormPatActivity.class);
            intent.putExtra("formtype", sauv_form_type);
            startActivity(intent);
            // Closing here means Back from the forms skips this list.
            finish();
        }
        else {
            intent = new Intent(this, FormulairesActivity.class);
            intent.putExtra("pat_id", "0");
            intent.putExtra("formtype", sauv_form_type);
            startActivity(intent);
            finish();
        }
    }


    //---Adapter pour l'affichage de la liste---
    private class FormAdapter extends ArrayAdapter<JSONObject> {

        /**
         * Keeps the context and layout id for getView. The context must be an AppCompatActivity
         * because of the cast there.
         */
        private FormAdapter(Context l_context, int l_id_layout, List<JSONObject> liste) {

            super(l_context, l_id_layout, liste);
            context = l_context;
            id_layout = l_id_layout;
        }


        Context context;
        int id_layout;

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {

            View v = convertView;
            JSONObject form = getItem(pos);
            // ListView passes back a recycled row when it has one, so inflation only happens for
            // new rows.
            if (v == null) {
                LayoutInflater inflater = ((AppCompatActivity) context).getLayoutInflater();
                v = inflater.inflate(id_layout, parent, false);
            }

            // Rows whose "sfo_ser" is null or missing keep the text the inflated or recycled view
            // already had.
            if (form!=null && !(form.isNull("sfo_ser"))) {

                try {

                    TextView tv_titre = (TextView) v.findViewById(R.id.tv_l1_titre);
                    tv_titre.setText(form.getString("sfo_nom"));

                }
                catch (Exception e) {
                    e.printStackTrace();
                }

            }

            return v;
        }
    }





    //---Choix au niveau de la barre de menu---
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_alertes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean retour = true;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_accueil) {
            //---On retourne vers l'écran d'accueil---
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(this, MainActivity.class);
            // If MainActivity is already in the back stack, the activities above it are removed
            // rather than a new copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else if (id == android.R.id.home) {
            // Up simply closes this screen and returns to whatever opened it.
            finish();
        } else {
            retour = super.onOptionsItemSelected(item);
        }

        return retour;
    }


}
