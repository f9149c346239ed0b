/*
 * Parses the JSON string passed in the "data" extra, splits its variables between a list shown to
 * the user and a cache object, and forwards that cache to PDP_PhotoActivity. onCreate first
 * creates cache and aff, then traite_data fills them, then aff_data binds aff to the list view
 * through DataAdapter, which shows each one-key object as a title and content row. The validate
 * button sends cache as a string in the "cache" extra of the next activity and finishes this one.
 * The listener reads cache only when clicked, after traite_data has run.
 */
package fr.syverio.amicare_s_pps;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PDP_DonneesActivity extends AppCompatActivity {

    /**
     * Error codes used only inside traite_data to choose which toast to show; 0 stands for
     * success.
     */
    public static final int ERR_VERSION=1;
    public static final int ERR_DATA=2;

    /**
     * Extras of the launching intent; traite_data requires a "data" string in it.
     */
    Bundle data;
    ListView lv_data;
    /**
     * Collects sw, ver, id, url, every c-tagged variable and id_cam; PDP_PhotoActivity re-parses
     * it to get the upload url and the form fields.
     */
    JSONObject cache;
    /**
     * Every element holds exactly one key, the variable name n, mapped to its value v; DataAdapter
     * depends on that single key.
     */
    List<JSONObject> aff;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdp_donnees);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        data = getIntent().getExtras();
        lv_data=(ListView)findViewById(R.id.lv_pid_donnees);

        Button bt_valider=(Button) findViewById(R.id.bt_valid);
        bt_valider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(PDP_DonneesActivity.this, PDP_PhotoActivity.class);
                intent.putExtra("cache",cache.toString());
                startActivity(intent);
                finish();
            }
        });

        // Created before traite_data runs, since it writes into both.
        cache=new JSONObject();
        aff=new ArrayList<>();

        this.traite_data(); // On parcourt le JSON recu et on repartit les donnees entre la liste a afficher (aff) et le cache (url, id ...)
        this.aff_data();    // On affiche les donnees a afficher
    }


    // Traitement des donnees du JSON par le tag tt

    // a : affiche a l'utilisateur
    // c : stocké dans le cache
    // A : l'identifiant de la camera

    private void traite_data(){
        // Stays 0 on success. A version mismatch sets ERR_VERSION and skips the variables. Any
        // JSONException, such as a missing key or malformed JSON, sets ERR_DATA and stops at that
        // point, leaving whatever was already added to cache and aff.
        int erreur=0;

        try {

            // On cree le JSON contenant toutes les donnees recues
            JSONObject obj=new JSONObject(data.getString("data"));

            // Je recupere sw ainsi que la version du JSON
            cache.put("sw",obj.getString("sw"));
            cache.put("ver",obj.getString("ver"));

            // Only versions whose first character is '1' are accepted: "1.3" passes, "2.0" gives
            // ERR_VERSION, though sw and ver are already stored in cache by then.
            if(obj.getString("ver").charAt(0)!='1') {
                erreur = ERR_VERSION;
            }

            if(erreur==0) {

                // Je recupere l'identifiant et l'url ou envoyer les photos
                cache.put("id", obj.getString("id"));
                cache.put("url", obj.getString("url"));

                // data est un tableau JSON contenant toutes les variable a traiter
                JSONArray liste_cache = obj.getJSONArray("data");

                // Traitement des éléments un par un
                for (int i = 0; i < liste_cache.length(); i++) {

                    // Si la variable n'a pas de tag je passe a la suivante
                    if(liste_cache.getJSONObject(i).isNull("tt")){
                        continue;
                    }

                    // Je recupere le tag associe a la variable
                    String temp=liste_cache.getJSONObject(i).getString("tt");
                    // Each character of tt is a separate flag, so a tag "ac" both displays and
                    // caches the same variable. A repeated letter repeats the action, such as a
                    // duplicate row or a rewrite of the same cache key.
                    for (int j=0;j<temp.length();j++){

                        // a : affichage de donnée pour l'utilisateur, sauf le nom = titre
                        if (("" + temp.charAt(j)).equals("a") && !liste_cache.getJSONObject(i).getString("n").equalsIgnoreCase("Titre") ) {

                            // prend l'element et son etiquette puis je l'ajoute dans un objet aff
                            JSONObject nv_val = new JSONObject();
                            nv_val.put(liste_cache.getJSONObject(i).getString("n"), liste_cache.getJSONObject(i).getString("v"));
                            aff.add(nv_val); // L'objet contenue dans la liste est un JSON
                        }

                        // c  : variable stocke dans le cache
                        if (("" + temp.charAt(j)).equals("c")) {
                            // JSONObject.put replaces an existing key, so a variable named sw,
                            // ver, id or url overwrites the value stored above.
                            cache.put(liste_cache.getJSONObject(i).getString("n"), liste_cache.getJSONObject(i).getString("v"));
                        }

                        // A  : variable de la camera
                        if (("" + temp.charAt(j)).equals("A")) {
                            // The value "f" gives id_cam 1 and any other value gives 0; with
                            // several A-tagged variables the last one processed wins.
                            if(liste_cache.getJSONObject(i).getString("v").equals("f")){
                                cache.put("id_cam",1);
                            }
                            else{
                                cache.put("id_cam",0);
                            }

                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            erreur=ERR_DATA;
        }

        // Affichage d'erreur si erreur il y a

        if(erreur!=0){

            if(erreur==ERR_DATA){
                Toast.makeText(this,R.string.TR_PHOTOID_10,Toast.LENGTH_LONG).show();
            }
            else{
                Toast.makeText(this,R.string.TR_PHOTOID_11,Toast.LENGTH_LONG).show();
            }
            // Leaves the screen after the toast; onCreate still calls aff_data afterwards with
            // whatever aff holds.
            onBackPressed();

        }


    }

    // On affiche tout les items a aff dans la listview
    public void aff_data(){
        // Rows appear in the order the a-tagged variables occurred in the received array.
        DataAdapter adapter=new DataAdapter(this,R.layout.cust_liste_layout_4,aff);
        lv_data.setAdapter(adapter);
    }


    // Classe servant a afficher les informations a l'utilisateur
    private class DataAdapter extends  ArrayAdapter<JSONObject>{

        Context context;
        int id_layout;

        /**
         * Keeps the context and layout id because getView inflates rows itself rather than relying
         * on ArrayAdapter's default text view.
         */
        public  DataAdapter(Context l_context,int l_id_layout,List<JSONObject> liste){
            super(l_context,l_id_layout,liste);
            context=l_context;
            id_layout=l_id_layout;
        }

        @Override
        public View getView(int pos,View convertView,ViewGroup parent){
            JSONObject val=getItem(pos);

            // Rows are inflated only when the list has no recycled view to give back; the cast
            // requires the context to be an AppCompatActivity.
            if (convertView == null) {
                LayoutInflater inflater=((AppCompatActivity) context).getLayoutInflater();
                convertView = inflater.inflate(id_layout, parent, false);
            }

            try{
                // traite_data always builds aff objects with one key; if that ever failed, the
                // exception is caught and a recycled row keeps its previous texts.
                String cle=val.keys().next(); // Recupere la premiere (et seule) cle de l'objet

                // Affichage du titre de la donnee
                TextView tv_titre=(TextView)convertView.findViewById(R.id.tv_l1_titre);
                tv_titre.setText(cle);

                // Affichage du contenue de la donnée
                TextView tv_contenu=(TextView)convertView.findViewById(R.id.tv_l1_contenu);
                tv_contenu.setText(val.get(cle).toString());

            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;

        }



    }

}
