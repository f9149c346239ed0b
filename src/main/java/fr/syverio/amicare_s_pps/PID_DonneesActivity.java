/*
 * Reads a JSON document passed as the "data" string extra and sorts its entries by the letters of
 * their "tt" tag. Entries tagged one way go into a list shown on screen, and entries tagged
 * another way go into a cache object. onCreate creates the empty cache and display list first,
 * then calls traite_data to fill both and aff_data to bind the list to the ListView through
 * DataAdapter. A rejected version or a JSON error shows a toast and leaves via onBackPressed. The
 * validate button hands the cache to PID_PhotoActivity as a string and finishes this activity, so
 * going back from the photo screen does not return here.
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

public class PID_DonneesActivity extends AppCompatActivity {

    public static final int ERR_VERSION=1;  //constante identifiant une erreur pour la version de stockage
    public static final int ERR_DATA=2;     //constante identifiant une erreur pour la structure des donnees

    //data contient les donnees, recuperees depuis l'activite precedente
    //lv_data: ListView contenant les donnees, mises en forme pour l'affichage
    //aff contient les donnees a afficher
    Bundle data;
    ListView lv_data;
    /**
     * Each element holds exactly one name-value pair, one per displayed row; DataAdapter reads its
     * single key as the row title.
     */
    List<JSONObject> aff;

    //cache: stock les couples nom-valeur a envoyer au serveur
    JSONObject cache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pid_donnees);

        //Barre de menu personnalisee
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        data=getIntent().getExtras();   //Recuperation des donnees de l'activite precedente
        lv_data=findViewById(R.id.lv_pid_donnees);

        //bt_valider: Controle l'appui sur le bouton puis lance l'activite suivante, et passe le cache
        Button bt_valider=findViewById(R.id.bt_valid);
        // The listener reads cache when clicked, not when registered, so it sends what traite_data
        // put there even though cache is only created further down.
        bt_valider.setOnClickListener            (new View.OnClickListener() {  //Click sur le bouton valider
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PID_DonneesActivity.this, PID_PhotoActivity.class);
                intent.putExtra("cache", cache.toString());    //Ajout des données à l'intent
                startActivity(intent);
                PID_DonneesActivity.this.finish();  //Arret de l'activite actuelle
            }
        });
        // Both collections must exist before traite_data runs, because it writes into them
        // directly.
        cache=new JSONObject();  //Initialisation du cache
        aff=new ArrayList<>();   //Initialisation des donnees à afficher par la listview

        traite_data();  //Traitement des données
        aff_data();     //Affichage des données
    }



    //Ajoute à cache les couples nom-valeur dont le tag enfant (Voir tableau)  contient c
    //Ajoute a aff les valeurs des couples dont le tag enfant contient “a” et dont le nom n'est  pas titre
    private void traite_data()     //Met les donnees a leur place
    {
        int erreur=0;
        try {
            // The extra must hold string fields sw, ver, id and url and an array data of entries
            // with n, v and an optional tt; a missing field raises JSONException and ends as
            // ERR_DATA.
            JSONObject obj= new JSONObject(data.getString("data"));  //On convertit le string en objet JSON
            //On ajoute à cache le stockage et la version
            cache.put("sw",obj.getString("sw"));
            cache.put("ver",obj.getString("ver"));

            // Only the first character is compared: "1.4" passes, while "2.0" sets ERR_VERSION and
            // the rest of the document is skipped.
            if(obj.getString("ver").charAt(0)!='1')     //Test de version du stockage
                erreur=ERR_VERSION;
            if(erreur==0) {   //Si la version est correcte
                cache.put("id",obj.getString("id"));    //Ajout de l'id du document au cache
                cache.put("url",obj.getString("url"));  //Ajout de l'url au cache
                JSONArray liste_cache=obj.getJSONArray("data");      //On recupere la liste a parcourir

                for(int i=0; i < liste_cache.length(); i++) {   //On parcourt la liste et on traite chaque tag enfant
                    // Entries with no tt, or a null tt, are neither shown nor cached.
                    if(!liste_cache.getJSONObject(i).isNull("tt")) {    //Si la paire possede un tag tt
                        String temp=liste_cache.getJSONObject(i).getString("tt");
                        // Each character of tt is a separate tag, so one entry can be both shown
                        // and cached: {"n":"Poids","v":"70","tt":"ac"} adds the row Poids/70 and
                        // the cache pair Poids=70. A letter repeated in tt is handled once per
                        // occurrence, so "aa" adds the row twice.
                        for(int j=0;j<temp.length();j++) {   //On regarde tous les tag
                            if (("" + temp.charAt(j)).equals("a") && !liste_cache.getJSONObject(i).getString("n").equalsIgnoreCase("Titre")) {   //Si le tag est a et que le nom n'est pas titre
                                JSONObject nv_val = new JSONObject();                                   //On cree une nouvelle paire l'ajoute à la liste des paires à afficher
                                nv_val.put(liste_cache.getJSONObject(i).getString("n"), liste_cache.getJSONObject(i).getString("v"));
                                aff.add(nv_val);
                            }
                            if (("" + temp.charAt(j)).equals("c")) {    //Si le tag est c, on ajoute la paire au cache
                                // put replaces an existing key, so among cached entries sharing a
                                // name the last one in the array wins, and a name equal to sw,
                                // ver, id or url overwrites that field.
                                cache.put(liste_cache.getJSONObject(i).getString("n"), liste_cache.getJSONObject(i).getString("v"));
                            }
                            if (("" + temp.charAt(j)).equals("A")) {    //On stock l'orientation de la camera
                                // Any value other than exactly "f" (case-sensitive) gives id_cam
                                // 0.
                                if(liste_cache.getJSONObject(i).getString("v").equals("f"))
                                    cache.put("id_cam",1);
                                else
                                    cache.put("id_cam",0);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON failure part-way through still lands here; pairs already added to cache and
            // aff are kept.
            erreur=ERR_DATA;
        }

        //Liste d'actions en cas d'erreur
        if(erreur!=0)
        {
            if(erreur==ERR_DATA)
                Toast.makeText(this, R.string.TR_PHOTOID_10, Toast.LENGTH_LONG).show();
            else
                Toast.makeText(this, R.string.TR_PHOTOID_11, Toast.LENGTH_LONG).show();
            // Leaves the screen; onCreate still calls aff_data afterwards, which only binds
            // whatever aff holds.
            onBackPressed();
        }
    }

    public void aff_data()  //aff_data(aff): Prend le parametre aff, et l'affiche dans la listView
    {
        // Binds aff as it stands now; the rows themselves are built on demand by getView.
        DataAdapter adapter =  new DataAdapter(this, R.layout.cust_liste_layout_4, aff);
        lv_data.setAdapter(adapter);
    }

    private class DataAdapter extends ArrayAdapter<JSONObject> //DataAdapter (Extends ArrayAdapter<JSONObject>): Adapter personnalise pour les jsonObject
    {
        Context context; //Contexte
        int id_layout;      //ID de layout

        public DataAdapter(Context l_context, int l_id_layout, List<JSONObject> liste) {    //DataAdapter(context, id, liste): Constructeur de l'objet
            super(l_context, l_id_layout, liste);
            context=l_context;      //Recupération du contexte
            id_layout=l_id_layout;  //Recuperation de l'id du layout propre à l'adapteur dans les ressources
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) //Place les données dans le layout puis envoie l'objet
        {
            View v = convertView;
            JSONObject val = getItem(pos);  //Retourne l'objet contenant la valeur à afficher
            // The ListView offers recycled rows; a new one is inflated only when none is given.
            if (v == null) {
                LayoutInflater inflater = ((AppCompatActivity) context).getLayoutInflater();
                v = inflater.inflate(id_layout, parent, false);
            }
            try {
                // Takes the first key; every element of aff was built with exactly one pair, so
                // this is its name.
                String cle=val.keys().next();   //On recupere la cle dans le JsonObject
                TextView tv_titre=(TextView)v.findViewById(R.id.tv_l1_titre);   //Le premier tv est remplace par la cle
                tv_titre.setText(cle);
                TextView tv_contenu=(TextView)v.findViewById(R.id.tv_l1_contenu);   //Le second tv est remplace par la valeur
                tv_contenu.setText(val.get(cle).toString());
            } catch (Exception e) {
                // On failure the row is returned without new text, so a recycled view keeps the
                // text of its previous row.
                e.printStackTrace();
            }
            return v;   //Retourne le layout remplit
        }

    }
}
