package fr.syverio.amicare_s_pps;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Constants;
import tools.Data;
import tools.Format;
import tools.JSONComparator;
import tools.Reseau;
import tools.Sync;
import tools.VideAdapter;

/**
 * Shows the cancelled appointments ("rdv_ann") from the same rdv_med.json as the confirmed list,
 * most recent cancellation ordering set by tri_liste.
 */
public class ListeRDVAnnActivity extends AppCompatActivity implements Sync.SyncRDVResponse {

    private ListView listView;
    private Sync sync;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liste_rdvann);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        //---On récupère la liste view---
        listView = (ListView) findViewById(R.id.list_rdv_ann);

        //---On instancie sync---
        sync = new Sync();


        //---On affiche les rdv---
        affiche_rdv();

    }

    @Override
    protected void onResume() {
        super.onResume();
        Constants.fixe_pays(this);

        //---On charge les rdv---
        if (Reseau.verif_co(this)) {
            sync.rdv_med(this,this);
        }
    }

    //---On réactualise la liste---
    @Override
    public void syncRDVResponse(String rep ) {
        // The old adapter is detached first. If the new file cannot be parsed, the list is then
        // left empty instead of showing stale rows.
        listView.setAdapter(null);

        // The response text is not read; the list is rebuilt from rdv_med.json.
        affiche_rdv();

    }

    //---Choix au niveau de la barre de menu---
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_liste_rdv_ann, menu);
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
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else if (id == android.R.id.home) {
            finish();
        } else {
            retour = super.onOptionsItemSelected(item);
        }

        return retour;
    }


    /**
     * A missing "rdv_ann" key or malformed file throws JSONException, which is only logged.
     */
    public void affiche_rdv() {

        try {

            //---On lit le fichier contenant les données---
            final JSONObject rdv_med = new JSONObject(Data.lire(Constants.FILE_RDV_MED,this));

            //---On récupère le tableau JSON---
            final JSONArray l_rdv_ann = rdv_med.getJSONArray("rdv_ann");

            if (l_rdv_ann.length() > 0) {

                //---On cré une liste d'objets json---
                final List<JSONObject> liste_rdv_ann = tri_liste(l_rdv_ann);


                //---On place les données dans le adapter---
                RDVAdapter rdvAdapter = new RDVAdapter(this, R.layout.cust_liste_layout_2, liste_rdv_ann);

                //---On associe l'adapter et la liste view---
                listView.setAdapter(rdvAdapter);


                //---On place l'écouteur---
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // position indexes the same sorted list the adapter displays, so a click maps to the row
                        // shown.
                        JSONObject rdv = liste_rdv_ann.get(position);
                        if(rdv != null) {

                            //---On va vers les détails d'un rdv---
                            Intent intent = new Intent(ListeRDVAnnActivity.this, DetailsRDVActivity.class);
                            // Cancelled appointments open the same details screen as confirmed ones, passed as a JSON
                            // string.
                            intent.putExtra("rdv",rdv.toString());
                            startActivity(intent);
                        }

                    }
                });
            }
            else {

                //---Si aucun rdv---
                ArrayList<String> liste_vide = new ArrayList<String>();
                // An empty array gets a single placeholder row through VideAdapter; the previous list's click
                // listener is removed with it.
                liste_vide.add(getResources().getString(R.string.TR_LISTE_RDV_ANN_2));
                VideAdapter adapter = new VideAdapter(this, R.layout.cust_liste_layout_vide, liste_vide);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(null);

            }

        }
        catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Sorts on "rvc_date_ann" descending, whereas the confirmed list sorts on "rvc_date_deb"
     * ascending. If an element is not an object, the elements copied so far are returned unsorted.
     */
    public List<JSONObject> tri_liste(JSONArray liste_source) {

        List<JSONObject> liste_json = new ArrayList<>();

        try {

            //---On cré un tableau d'objets json---
            for(int i = 0; i < liste_source.length(); i++) {
                liste_json.add(liste_source.getJSONObject(i));
            }

            //---On trie le tableau selon la date d'annulation---
            Collections.sort(liste_json, new JSONComparator("rvc_date_ann", Constants.SENS_DESC));
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return liste_json;
    }


    //---Adapter pour l'affichage de la liste---
    private class RDVAdapter extends ArrayAdapter<JSONObject> {
        public RDVAdapter(Context l_context, int l_id_layout, List<JSONObject> liste) {

            super(l_context, l_id_layout, liste);
            context = l_context;
            id_layout = l_id_layout;
        }

        Context context;
        int id_layout;

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {

            View v = convertView;
            JSONObject rdv = getItem(pos);

            if (v == null) {
                LayoutInflater inflater = ((AppCompatActivity) context).getLayoutInflater();
                v = inflater.inflate(id_layout, parent, false);
            }

            // Rows whose "rvc_ser" is null or missing keep whatever the inflated or recycled view
            // already showed.
            if (!(rdv.isNull("rvc_ser"))) {

                try {

                    Format format = new Format();

                    //---Date d'annulation---
                    TextView tv_titre = (TextView) v.findViewById(R.id.tv_l2_titre);
                    // Label text, a space, then the formatted cancellation date. A missing "rvc_date_ann"
                    // throws before any field of this row is set.
                    String date = getResources().getString(R.string.TR_LISTE_RDV_ANN_3) + " "
                            + format.format_isodatetime(rdv.getString("rvc_date_ann"));
                    tv_titre.setText(date);
                    //---Date du rdv---
                    TextView tv_soustitre = (TextView) v.findViewById(R.id.tv_l2_soustitre);
                    // The same variable is reused for the appointment start date on the second line.
                    date = format.format_isodatetime(rdv.getString("rvc_date_deb"));
                    tv_soustitre.setText(date);
                    //---Patient---
                    TextView tv_contenu = (TextView) v.findViewById(R.id.tv_l2_contenu);
                    // Surname, a space, then first name. If either key is missing, the exception is logged and
                    // the two date lines stay set.
                    String patient = rdv.getString("pai_nom") + " " + rdv.getString("pai_pnom");
                    tv_contenu.setText(patient);

                }
                catch (Exception e) {
                    e.printStackTrace();
                }

            }

            return v;
        }
    }


}
