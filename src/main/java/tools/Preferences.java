/*
 * Loads button settings from a raw JSON resource into BoutonCust objects held by one shared
 * instance. Callers read the text with ouvre_pref, pass it to prep_btn_pref on the instance from
 * recup_instance, then fetch the list with getBtnCust, which stays null until a call has at least
 * read the boutons array.
 */
package tools;

import android.content.Context;

import controller.BoutonCust;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Preferences {

    private ArrayList<BoutonCust> al_btn;
    private static Preferences preferences = null;

    /*
    ouvre_pref Lit une ressource brute et la renvoie sous forme de chaine
     */
    public static String ouvre_pref(int id, Context cont) {
        InputStream stream = cont.getResources().openRawResource(id);
        String s = null;
        try {
            byte[] buffer = new byte[stream.available()];
            stream.read(buffer);
            stream.close();
            s = new String(buffer);
        } catch (IOException e) {
        }
        return s;
    }

    /**
     * Creates the single instance on the first call; later calls return the same object and its
     * list.
     */
    public static Preferences recup_instance() {
        if (null == preferences) { // Premier appel, creation de l'instance
            preferences = new Preferences();
        }

        return preferences;
    }

    /**
     * Replaces the list on each call; every element needs nom, nom_pref, image_1, image_2, texte,
     * listener and an integer default where 1 means on. A JSON error stops the loop, keeping the
     * buttons read so far.
     */
    public void prep_btn_pref(String json_pref, String type) {
        JSONObject json_generique, btn_json;
        JSONArray a_btn;
        BoutonCust btn;
        try {
            json_generique = new JSONObject(json_pref);
            a_btn = json_generique.getJSONArray("boutons");
            al_btn = new ArrayList<BoutonCust>();
            for (int i = 0; i < a_btn.length(); i++) {
                btn_json = a_btn.getJSONObject(i);
                btn = new BoutonCust();
                btn.nom = btn_json.getString("nom");
                btn.nom_pref = btn_json.getString("nom_pref");
                btn.image_1 = btn_json.getString("image_1");
                btn.image_2 = btn_json.getString("image_2");
                btn.texte = btn_json.getString("texte");
                btn.listener = btn_json.getString("listener");
                btn.val_def = btn_json.getInt("default") == 1;
                al_btn.add(btn);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<BoutonCust> getBtnCust() {
        return al_btn;
    }
}
