/*
 * Stand-in for the app's server: its state, read from the seed file and changed by the calls.
 * Dates in the seed may be relative to today ("J+1T093000" is tomorrow at 09:30), so that the
 * agenda always has appointments around the day it is opened.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Etat {
    public static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern DATE_RELATIVE = Pattern.compile("^J([+-]\\d+)(T\\d{6})$");

    private final File seed;
    private ObjectNode donnees;

    Etat(File seed) throws IOException {
        this.seed = seed;
        reinit();
    }

    public synchronized void reinit() {
        try {
            donnees = (ObjectNode) JSON.readTree(seed);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        resout_dates(donnees);
    }

    private static void resout_dates(JsonNode n) {
        if (n.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> it = n.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> e = it.next();
                Matcher m = e.getValue().isTextual() ? DATE_RELATIVE.matcher(e.getValue().asText()) : null;
                if (m != null && m.matches()) {
                    String jour = LocalDate.now().plusDays(Integer.parseInt(m.group(1))).format(DateTimeFormatter.BASIC_ISO_DATE);
                    e.setValue(new TextNode(jour + m.group(2)));
                } else {
                    resout_dates(e.getValue());
                }
            }
        } else if (n.isArray()) {
            for (JsonNode c : n) {
                resout_dates(c);
            }
        }
    }

    /** The seed's top-level entry of that name (an object or an array), changed in place by the calls. */
    public synchronized JsonNode get(String nom) {
        return donnees.get(nom);
    }

    public synchronized ArrayNode liste(String nom) {
        return (ArrayNode) donnees.get(nom);
    }

    public synchronized void set(String nom, JsonNode valeur) {
        donnees.set(nom, valeur);
    }

    /** The first entry of the list whose field holds that value (numbers and text alike), or null. */
    public synchronized ObjectNode trouve(String nom, String champ, String valeur) {
        for (JsonNode n : liste(nom)) {
            if (n.has(champ) && n.get(champ).asText().equals(valeur)) {
                return (ObjectNode) n;
            }
        }
        return null;
    }

    /** Next free number for a field of a list. */
    public synchronized int suivant(String nom, String champ) {
        int max = 0;
        for (JsonNode n : liste(nom)) {
            max = Math.max(max, n.path(champ).asInt());
        }
        return max + 1;
    }

    public synchronized ObjectNode utilisateur(String identifiant) {
        return trouve("utilisateurs", "identifiant", identifiant);
    }

    public static String md5(String texte) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(texte.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
