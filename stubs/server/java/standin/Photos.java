/*
 * Stand-in for the app's server: takes the multipart uploads of patient photos (photo ID and
 * photo file) at the address the scanned document names, and keeps each photo and text part.
 */
package standin;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Http.Auth;
import standin.Http.Rep;

final class Photos {
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NOM = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern FICHIER = Pattern.compile("filename=\"([^\"]*)\"");
    private static final Pattern TYPE = Pattern.compile("(?im)^Content-Type:\\s*(.+)$");

    private Photos() {
    }

    private static int indexOf(byte[] data, byte[] motif, int debut) {
        for (int i = debut; i <= data.length - motif.length; i++) {
            if (Arrays.equals(data, i, i + motif.length, motif, 0, motif.length)) {
                return i;
            }
        }
        return -1;
    }

    /** The parts of a multipart/form-data body: text parts in "champs", files in "fichiers". */
    static ObjectNode multipart(String contentType, byte[] corps) {
        Matcher b = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (!b.find()) {
            return null;
        }
        byte[] sep = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        ObjectNode envoi = Etat.JSON.createObjectNode();
        ObjectNode champs = envoi.putObject("champs");
        ObjectNode fichiers = envoi.putObject("fichiers");
        int i = indexOf(corps, sep, 0);
        while (i >= 0) {
            int debut = i + sep.length + 2;
            int fin = indexOf(corps, sep, debut);
            if (fin < 0) {
                break;
            }
            int entete = indexOf(corps, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), debut);
            String entetes = new String(corps, debut, entete - debut, StandardCharsets.UTF_8);
            byte[] contenu = Arrays.copyOfRange(corps, entete + 4, fin - 2);
            Matcher nom = NOM.matcher(entetes);
            Matcher fichier = FICHIER.matcher(entetes);
            Matcher type = TYPE.matcher(entetes);
            if (nom.find()) {
                if (fichier.find()) {
                    fichiers.putObject(nom.group(1))
                            .put("filename", fichier.group(1))
                            .put("type", type.find() ? type.group(1).trim() : "")
                            .put("contenu", Base64.getEncoder().encodeToString(contenu));
                } else {
                    champs.put(nom.group(1), new String(contenu, StandardCharsets.UTF_8));
                }
            }
            i = fin;
        }
        return envoi;
    }

    static void enregistre(Http h) {
        h.route("POST", "/services/photos/depot", Auth.AUCUNE, (r, m) -> {
            ObjectNode envoi = multipart(r.contentType, r.corps);
            if (envoi == null || envoi.get("fichiers").isEmpty()) {
                return Rep.code(400);
            }
            h.etat.liste("photos_recues").add(envoi);
            return Rep.texte("OK");
        });
    }
}
