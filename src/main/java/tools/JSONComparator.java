/*
 * Orders JSON objects by the string value of one field, ascending or descending.
 */
package tools;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONComparator implements Comparator<JSONObject> {
    String champ;
    int sens;

    public JSONComparator(String l_champ, int l_sens) {
        champ = l_champ;
        sens = l_sens;
    }

    /**
     * Compares as plain strings, so numeric text sorts by characters (10 before 9); the sign is
     * flipped for descending order, and a missing field on either side counts as equal.
     */
    public int compare(JSONObject a, JSONObject b) {
        String d1, d2;
        int ret;

        try {
            d1 = a.getString(champ);
            d2 = b.getString(champ);

            ret = d1.compareTo(d2);

            if (ret != 0 && sens != Constants.SENS_ASC) {
                ret = -ret;
            }

        } catch (JSONException e) {
            ret = 0;
        }

        return ret;
    }
}
