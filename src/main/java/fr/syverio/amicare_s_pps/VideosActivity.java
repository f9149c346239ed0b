/*
 * Shows a fixed catalogue of ten videos, built in code as JSON objects, in a list with a title, a
 * price label and a thumbnail for each. Tapping a row opens DetailsVideoActivity with that video's
 * URL and serial. The options menu returns to MainActivity, goes up, or opens a yes/no dialog that
 * stores the "sauv_vid" preference through dial_list. onResume calls Constants.fixe_pays on every
 * return to the screen.
 */
package fr.syverio.amicare_s_pps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Constants;
import tools.VideAdapter;

public class VideosActivity extends AppCompatActivity {

    private ListView listView;

    /**
     * Both dialog buttons share this listener. Yes stores "sauv_vid" as true and No stores it as
     * false in the default shared preferences, and any other button does nothing. apply writes in
     * the background.
     */
    DialogInterface.OnClickListener dial_list = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VideosActivity.this);
            SharedPreferences.Editor edit = prefs.edit();
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    edit.putBoolean("sauv_vid", true);
                    edit.apply();
                    dialog.dismiss();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    edit.putBoolean("sauv_vid", false);
                    edit.apply();
                    dialog.dismiss();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videos);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar()!=null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = (ListView) findViewById(R.id.list_videos);

        // Called once from onCreate, so the list is built a single time per activity instance.
        affiche_videos();

    }

    /**
     * Each object carries vid_ser, vid_nom, vid_url, vid_vig and vid_price, which the adapter and
     * the click listener read. The URLs contain spaces: getView escapes them for thumbnails, but
     * vid_url is passed on unchanged.
     */
    private void affiche_videos(){
        JSONArray l_videos = new JSONArray();
        try {
            JSONObject v1 = new JSONObject();
            v1.put("vid_ser", 1);
            v1.put("vid_nom", "Ablation plâtre");
            v1.put("vid_url", Constants.HOST+"/videos/A - ablation platre-480p.mp4");
            v1.put("vid_vig", Constants.HOST+"/videos/A - ablation platre-480p.png");
            v1.put("vid_price", 0);
            l_videos.put(v1);
            JSONObject v2 = new JSONObject();
            v2.put("vid_ser", 2);
            v2.put("vid_nom", "Allen");
            v2.put("vid_url", Constants.HOST+"/videos/A - allen-480p.mp4");
            v2.put("vid_vig", Constants.HOST+"/videos/A - allen-480p.png");
            v2.put("vid_price", 0);
            l_videos.put(v2);
            JSONObject v3 = new JSONObject();
            v3.put("vid_ser", 3);
            v3.put("vid_nom", "Dujarier");
            v3.put("vid_url", Constants.HOST+"/videos/A - dujarier-480p.mp4");
            v3.put("vid_vig", Constants.HOST+"/videos/A - dujarier-480p.png");
            v3.put("vid_price", 5);
            l_videos.put(v3);
            JSONObject v4 = new JSONObject();
            v4.put("vid_ser", 4);
            v4.put("vid_nom", "Montage Dujarier");
            v4.put("vid_url", Constants.HOST+"/videos/G - montage dujarier - 480p.mp4");
            v4.put("vid_vig", Constants.HOST+"/videos/G - montage dujarier - 480p.png");
            v4.put("vid_price", 10);
            l_videos.put(v4);
            JSONObject v5 = new JSONObject();
            v5.put("vid_ser", 5);
            v5.put("vid_nom", "Montage ECG");
            v5.put("vid_url", Constants.HOST+"/videos/G - montage  ECG - 480p.mp4");
            v5.put("vid_vig", Constants.HOST+"/videos/G - montage  ECG - 480p.png");
            v5.put("vid_price", 5);
            l_videos.put(v5);
            JSONObject v6 = new JSONObject();
            v6.put("vid_ser", 6);
            v6.put("vid_nom", "Strapping cheville");
            v6.put("vid_url", Constants.HOST+"/videos/A - strapping cheville-480p.mp4");
            v6.put("vid_vig", Constants.HOST+"/videos/A - strapping cheville-480p.png");
            v6.put("vid_price", 0);
            l_videos.put(v6);
            JSONObject v7 = new JSONObject();
            v7.put("vid_ser", 7);
            v7.put("vid_nom", "Montage strapping cheville");
            v7.put("vid_url", Constants.HOST+"/videos/G - montage strapping de cheville - 480p.mp4");
            v7.put("vid_vig", Constants.HOST+"/videos/G - montage strapping de cheville - 480p.png");
            v7.put("vid_price", 0);
            l_videos.put(v7);
            JSONObject v8 = new JSONObject();
            v8.put("vid_ser", 8);
            v8.put("vid_nom", "Syndactylie");
            v8.put("vid_url", Constants.HOST+"/videos/A - syndactilie-480p.mp4");
            v8.put("vid_vig", Constants.HOST+"/videos/A - syndactilie-480p.png");
            v8.put("vid_price", 5);
            l_videos.put(v8);
            JSONObject v9 = new JSONObject();
            v9.put("vid_ser", 9);
            v9.put("vid_nom", "Montage syndactylie");
            v9.put("vid_url", Constants.HOST+"/videos/G - montage syndactylie-480p.mp4");
            v9.put("vid_vig", Constants.HOST+"/videos/G - montage syndactylie-480p.png");
            v9.put("vid_price", 5);
            l_videos.put(v9);
            JSONObject v10 = new JSONObject();
            v10.put("vid_ser", 10);
            v10.put("vid_nom", "Lavage des mains");
            v10.put("vid_url", Constants.HOST+"/videos/A - lavage-mains-480p.mp4");
            v10.put("vid_vig", Constants.HOST+"/videos/A - lavage-mains-480p.png");
            v10.put("vid_price", 10);
            l_videos.put(v10);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With all ten objects added the length is 10. The empty branch runs only if the very
        // first put fails.
        if(l_videos.length()>0) {
            // Keeps the array's insertion order, so rows appear in vid_ser order 1 to 10.
            List<JSONObject> liste_videos = tri_liste(l_videos);

            // The layout id is passed to the adapter, but getView inflates cust_liste_layout_5
            // itself.
            VideosAdapter adapter = new VideosAdapter(VideosActivity.this, R.layout.cust_liste_layout_5, liste_videos);
            listView.setAdapter(adapter);

            //On affiche le détail de la vidéo sélectionnée.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes the same list that backs the adapter, so a tap matches the
                    // row shown.
                    JSONObject video = liste_videos.get(position);
                    if (video != null){
                        try {
                            Intent intent = new Intent(VideosActivity.this, DetailsVideoActivity.class);
                            intent.putExtra("vid_url", video.getString("vid_url"));
                            intent.putExtra("vid_ser", video.getInt("vid_ser"));
                            VideosActivity.this.startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        else {
            ArrayList<String> liste_vide = new ArrayList<String>();
            // The empty list shows a single row holding a message string.
            liste_vide.add(getResources().getString(R.string.TR_LISTE_RDV_2));
            VideAdapter adapter = new VideAdapter(VideosActivity.this, R.layout.cust_liste_layout_vide, liste_vide);
            listView.setAdapter(adapter);
        }
    }

    /**Fonction qui convertit un JSONArray en liste.
     */
    public List<JSONObject> tri_liste(JSONArray liste_source){
        // Copies elements in index order without sorting. A non-object element throws, ends the
        // loop and returns only the elements before it.
        List<JSONObject> liste_json = new ArrayList<JSONObject>();

        try {
            for(int i=0;i<liste_source.length();i++){
                liste_json.add(liste_source.getJSONObject(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return liste_json;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Constants.fixe_pays(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_videos, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true marks the item as handled; unknown items fall through to the superclass.
        boolean ret = true;
        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.menu_accueil){
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(VideosActivity.this, MainActivity.class);
            // CLEAR_TOP removes the activities above an existing MainActivity in the back stack,
            // and finish also closes this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            VideosActivity.this.startActivity(intent);
            finish();
        }
        else if (id == R.id.menu_sauv){
            //On propose de basculer la sauvegarde.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Defaults to false, like the dialog listener's No. The message adds the current state
            // after the TR_LISTE_VIDEOS_2 text, using the same yes/no strings as the buttons.
            boolean sauv_vid = prefs.getBoolean("sauv_vid", false);
            String texte = getResources().getString(R.string.TR_LISTE_VIDEOS_1);
            if (sauv_vid)
                texte += "\n" + getResources().getString(R.string.TR_LISTE_VIDEOS_2) + " " + getResources().getString(R.string.TR_OUI);
            else
                texte += "\n" + getResources().getString(R.string.TR_LISTE_VIDEOS_2) + " " + getResources().getString(R.string.TR_NON);
            builder.setMessage(texte).setPositiveButton(R.string.TR_OUI, dial_list)
                    .setNegativeButton(R.string.TR_NON, dial_list).show();
        }
        else if (id == android.R.id.home){
            finish();
        }
        else
            ret = super.onOptionsItemSelected(item);
        return ret;
    }

    /**
     *Adaptateur utilisé dans la liste, permet de générer une liste personnalisée.
     */
    private class VideosAdapter extends ArrayAdapter<JSONObject> {
        /**
         * Both values are stored but not read in getView, which uses the activity's inflater and
         * getContext.
         */
        Context context;
        int id_layout;

        public VideosAdapter(Context l_context, int l_id_layout, List<JSONObject> liste) {
            super(l_context, l_id_layout, liste);
            context = l_context;
            id_layout = l_id_layout;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list supplies one and inflates only when convertView
            // is null.
            View row = convertView;
            if (row == null)
                row = getLayoutInflater().inflate(R.layout.cust_liste_layout_5, parent, false);
            try {
                JSONObject video = getItem(position);
                TextView tv_titre = (TextView) row.findViewById(R.id.tv_titre);
                tv_titre.setText(video.getString("vid_nom"));

                TextView textPrice = (TextView) row.findViewById(R.id.tv_price);
                // The price is read as an int for the zero test and as a string for display: 0
                // shows "free", and 5 shows "5 rmb".
                if (video.getInt("vid_price") == 0)
                    textPrice.setText("free");
                else
                    textPrice.setText(video.getString("vid_price").concat(" rmb"));

                ImageView imageThumbnail = (ImageView) row.findViewById(R.id.iv_thumb);
                // The black background fills the image area until Picasso has loaded the
                // thumbnail.
                imageThumbnail.setBackgroundColor(Color.BLACK);
                // Spaces are escaped before parsing, so ".../A - allen-480p.png" becomes
                // ".../A%20-%20allen-480p.png". Picasso loads the image asynchronously into the
                // view.
                Picasso.with(getContext()).load(Uri.parse(video.getString("vid_vig").replace(" ", "%20"))).into(imageThumbnail);
            }
            catch (JSONException e){
                // A missing key stops filling at that field, so a recycled row can keep values
                // from its earlier item.
                e.printStackTrace();
            }
            return row;
        }
    }

}
