/*
 * Shows the alert types stored in the synced alerts file as a sorted list. onCreate only sets up
 * the toolbar. onResume rebuilds the list from the file each time the screen comes back, so a sync
 * that rewrote the file in between shows up without restarting the activity. Each JSON entry
 * becomes an Alerte, and the list is sorted with Alerte.AlphaComparator. A recycling adapter shows
 * each entry with its name as the title and its comment as the content. The menu either returns to
 * MainActivity or just closes the screen.
 */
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

import models.Alerte;
import tools.Constants;
import tools.Data;

/**
 * Liste des types d'alerte synchronisés (alertes_infos.json)
 */
public class AlertesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alertes);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list starts empty, so content that cannot be parsed gives an empty screen instead of
        // a crash. If parsing fails partway, the entries read before the failure are kept and
        // shown.
        ArrayList<Alerte> alertes = new ArrayList<>();
        try {
            JSONArray l_alertes = new JSONArray(Data.lire(Constants.FILE_ALT_INFOS, this));
            for (int i = 0; i < l_alertes.length(); i++) {
                JSONObject json = l_alertes.getJSONObject(i);
                Alerte alerte = new Alerte();
                // The opt getters never throw on a missing key: a missing number becomes 0 and a
                // missing string becomes an empty string.
                alerte.sly_ser = json.optInt("sly_ser");
                alerte.sly_nom = json.optString("sly_nom");
                alerte.sly_cd_mail = json.optString("sly_cd_mail");
                alerte.sly_comm = json.optString("sly_comm");
                alerte.sly_cd_nb_alt = json.optInt("sly_cd_nb_alt");
                alerte.sly_cd_nb_jour = json.optInt("sly_cd_nb_jour");
                alerte.sly_hosp = json.optInt("sly_hosp");
                alertes.add(alerte);
            }
        } catch (JSONException e) {
            // pas encore de fichier : liste vide
            e.printStackTrace();
        }
        // Sorting happens after the catch, so even a partial list is shown in comparator order.
        Collections.sort(alertes, new Alerte.AlphaComparator());

        ListView listView = (ListView) findViewById(R.id.list_alertes);
        listView.setAdapter(new AlertesAdapter(this, alertes));
    }

    private static class AlertesAdapter extends ArrayAdapter<Alerte> {
        AlertesAdapter(Context context, ArrayList<Alerte> alertes) {
            super(context, R.layout.cust_liste_layout_1, alertes);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row handed back by the ListView is reused as is and only its two texts are
            // overwritten, so every row must set both or it would keep an older entry's text.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.cust_liste_layout_1, parent, false);
            Alerte alerte = getItem(position);
            ((TextView) row.findViewById(R.id.tv_l1_titre)).setText(alerte.sly_nom);
            ((TextView) row.findViewById(R.id.tv_l1_contenu)).setText(alerte.sly_comm);
            return row;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_alertes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_accueil) {
            // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing MainActivity instead
            // of stacking a second home screen on top of them.
            Intent intention = new Intent(Intent.ACTION_MAIN);
            intention.setClass(this, MainActivity.class);
            intention.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intention);
            finish();
        } else if (id == android.R.id.home) {
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
