/*
 * Stand-in for the app's server: forms (types, numbering, creation, offline transmission), the
 * form page the app's WebView shows, and patients (lookup and creation).
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import standin.Http.Auth;
import standin.Http.Rep;

final class Formulaires {
    private Formulaires() {
    }

    static String maintenant() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss"));
    }

    /** Fields of an application/x-www-form-urlencoded body or query. */
    static Map<String, String> champs(String encode) {
        Map<String, String> champs = new HashMap<>();
        if (encode != null) {
            for (String paire : encode.split("&")) {
                int eq = paire.indexOf('=');
                if (eq > 0) {
                    champs.put(URLDecoder.decode(paire.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(paire.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return champs;
    }

    /** A new form of that type, numbered after the type's last one. */
    static ObjectNode cree(Etat etat, ObjectNode type, int emetteur, String patient) {
        synchronized (etat) {
            ObjectNode form = Etat.JSON.createObjectNode();
            form.put("sfh_ser", etat.suivant("formulaires", "sfh_ser"));
            form.put("sfh_date", maintenant());
            form.put("sfh_sfo_p", type.get("sfo_ser").asInt());
            form.put("sfh_pat", patient == null ? "" : patient);
            form.put("shp_code_pps", type.get("shp_code_pps").asText());
            form.put("sfh_rang_sais", dernier_rang(etat, type.get("sfo_ser").asInt()) + 1);
            form.put("sfh_complet", "N");
            form.put("sfh_emet", emetteur);
            etat.liste("formulaires").add(form);
            return form;
        }
    }

    private static int dernier_rang(Etat etat, int type) {
        int rang = 0;
        for (JsonNode f : etat.liste("formulaires")) {
            if (f.get("sfh_sfo_p").asInt() == type) {
                rang = Math.max(rang, f.path("sfh_rang_sais").asInt());
            }
        }
        return rang;
    }

    static void enregistre(Http h) {
        final Etat etat = h.etat;

        h.route("GET", "/services/formulaires/(\\d+)/dernier", Auth.AUCUNE, (r, m) -> {
            ObjectNode type = etat.trouve("form_types", "sfo_ser", m.group(1));
            if (type == null) {
                return Rep.texte("false");
            }
            ObjectNode rep = Etat.JSON.createObjectNode();
            rep.put("shp_code_pps", type.get("shp_code_pps").asText());
            rep.put("sfh_rang_sais", dernier_rang(etat, type.get("sfo_ser").asInt()));
            return Rep.json(rep);
        });

        h.route("POST", "/services/formulaires/(\\d+)", Auth.AUCUNE, (r, m) -> {
            ObjectNode type = etat.trouve("form_types", "sfo_ser", m.group(1));
            JsonNode corps = r.json();
            if (type == null || !corps.has("emetteur")) {
                return Rep.code(400);
            }
            return Rep.texte(cree(etat, type, corps.get("emetteur").asInt(), corps.path("patient").asText(null)).get("sfh_ser").asText());
        });

        // A form saved offline: stored as a complete form; the reply acknowledges the client's number
        h.route("POST", "/services/formulaires/transmission", Auth.MD5, (r, m) -> {
            JsonNode nt = r.json();
            ObjectNode type = etat.trouve("form_types", "sfo_ser", nt.path("sfh_sfo_p").asText());
            if (type == null || !nt.path("sfh_content").isObject()) {
                return Rep.code(400);
            }
            synchronized (etat) {
                ObjectNode form = cree(etat, type, r.user.get("id_compte").asInt(), nt.path("sfh_pat").asText());
                form.put("sfh_date", nt.path("sfh_date").asText(form.get("sfh_date").asText()));
                form.put("sfh_complet", "O");
                form.set("sfh_content", nt.get("sfh_content"));
            }
            return Rep.texte(nt.get("sfh_ser").asText());
        });

        // The form page: a form of the type's fields, online (id_form) or as the offline template (lang)
        h.route("GET", "/form/(\\d+)/biom.php", Auth.AUCUNE, (r, m) -> {
            Map<String, String> q = champs(r.query);
            ObjectNode form = q.containsKey("id_form") ? etat.trouve("formulaires", "sfh_ser", q.get("id_form")) : null;
            if (q.containsKey("id_form") && form == null) {
                return Rep.code(404);
            }
            String type = form != null ? form.get("sfh_sfo_p").asText() : q.getOrDefault("form_type", "");
            return new Rep(200, "text/html; charset=UTF-8", Page.html(etat, m.group(1), type, form, q.get("lang")).getBytes(StandardCharsets.UTF_8));
        });

        // The page's own submission, online
        h.route("POST", "/form/(\\d+)/biom.php", Auth.AUCUNE, (r, m) -> {
            Map<String, String> champs = champs(r.texte());
            ObjectNode form = etat.trouve("formulaires", "sfh_ser", champs.getOrDefault("id_form", ""));
            if (form == null) {
                return Rep.code(404);
            }
            synchronized (etat) {
                ObjectNode contenu = Etat.JSON.createObjectNode();
                champs.forEach((k, v) -> contenu.putObject(k).put("valeur", v).put("occur", 0));
                form.set("sfh_content", contenu);
                form.put("sfh_complet", "O");
            }
            return Rep.texte("OK");
        });

        h.route("GET", "/services/patient/fiche/ihm/(\\w+)", Auth.MD5, (r, m) -> {
            ObjectNode pat = etat.trouve("patients", "pai_interface", m.group(1));
            if (pat == null) {
                return Rep.texte("false");
            }
            ObjectNode rep = Etat.JSON.createObjectNode();
            rep.put("pai_ser", pat.get("pai_ser").asInt());
            rep.put("pai_nom", pat.get("pai_nom").asText());
            rep.put("pai_pnom", pat.get("pai_pnom").asText());
            return Rep.json(rep);
        });

        // A patient's account, then the patient on it
        h.route("POST", "/services/patient", Auth.MD5, (r, m) -> {
            Map<String, String> champs = champs(r.texte());
            synchronized (etat) {
                ObjectNode compte = Etat.JSON.createObjectNode();
                compte.put("id_compte", etat.suivant("comptes_patients", "id_compte"));
                champs.forEach(compte::put);
                etat.liste("comptes_patients").add(compte);
                return Rep.texte(compte.get("id_compte").asText());
            }
        });

        h.route("POST", "/services/patient/(\\d+)", Auth.MD5, (r, m) -> {
            Map<String, String> champs = champs(r.texte());
            if (etat.trouve("comptes_patients", "id_compte", m.group(1)) == null || !champs.containsKey("id_interface")) {
                return Rep.texte("false");
            }
            synchronized (etat) {
                ObjectNode pat = Etat.JSON.createObjectNode();
                pat.put("pai_ser", etat.suivant("patients", "pai_ser"));
                pat.put("pai_interface", champs.get("id_interface"));
                pat.put("pai_nom", champs.getOrDefault("nom", ""));
                pat.put("pai_pnom", champs.getOrDefault("pnom", ""));
                pat.put("pai_dn", champs.getOrDefault("date_naissance", ""));
                pat.put("pai_genre", champs.getOrDefault("genre", ""));
                pat.put("pai_compte", Integer.parseInt(m.group(1)));
                pat.put("pai_hosp", Integer.parseInt(champs.getOrDefault("form_hosp", "0")));
                etat.liste("patients").add(pat);
            }
            return Rep.texte("true");
        });
    }
}
