/*
 * Stand-in for the app's server: patients by QR code, bracelet, bed and beacons. The bracelet,
 * bed and beacon requests are answered over WAMP, on the topic of the user who asked, once the
 * site's system has answered: a site that is off line never does.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import standin.Http.Auth;
import standin.Http.Rep;

final class Patients {
    private Patients() {
    }

    /** {"body":{"code_rep","mess_err","infos":[{"lib","val"}]}} for a patient, or 404 without one. */
    static ObjectNode reponse(Etat etat, JsonNode patient, JsonNode lit) {
        ObjectNode body = Etat.JSON.createObjectNode();
        if (patient == null) {
            body.put("code_rep", 404);
            body.put("mess_err", "Patient inconnu");
        } else {
            body.put("code_rep", 200);
            body.put("mess_err", "");
            ArrayNode infos = body.putArray("infos");
            infos.addObject().put("lib", "Identité").put("val", patient.get("pai_nom").asText().toUpperCase() + " " + patient.get("pai_pnom").asText());
            infos.addObject().put("lib", "Date de naissance").put("val", patient.path("pai_dn").asText());
            if (lit != null) {
                infos.addObject().put("lib", "Lit").put("val", lit.get("nom").asText());
            }
            ObjectNode hop = etat.trouve("hopitaux", "hos_ser", patient.path("pai_hosp").asText());
            if (hop != null) {
                infos.addObject().put("lib", "Établissement").put("val", hop.get("hos_nom").asText());
            }
        }
        ObjectNode rep = Etat.JSON.createObjectNode();
        rep.set("body", body);
        return rep;
    }

    /** The entry of a list that the request's id and site name, or null. */
    private static JsonNode trouve(Etat etat, String liste, String champ, JsonNode req) {
        for (JsonNode n : etat.liste(liste)) {
            if (n.get(champ).asInt() == req.path(champ).asInt() && n.get("id_site").asInt() == req.path("id_site").asInt()) {
                return n;
            }
        }
        return null;
    }

    /** Publishes the site's answer on the user's topic, a moment after the request was taken. */
    private static void repond(Http h, String topic, JsonNode req, JsonNode patient, JsonNode lit) {
        ObjectNode site = h.etat.trouve("sites", "id_site", req.path("id_site").asText());
        if (site != null && !site.path("en_ligne").asBoolean(true)) {
            return;
        }
        ObjectNode rep = reponse(h.etat, patient, lit);
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
            h.wamp.publie(topic, rep);
        }).start();
    }

    static void enregistre(final Http h) {
        final Etat etat = h.etat;

        h.route("GET", "/services/patient/fiche/(\\d+)", Auth.AUCUNE, (r, m) -> {
            ObjectNode pat = etat.trouve("patients", "pai_ser", m.group(1));
            return pat == null ? Rep.texte("false") : Rep.json(pat);
        });

        h.route("POST", "/services/patient/bracelet", Auth.MD5, (r, m) -> {
            JsonNode req = r.json();
            JsonNode bracelet = trouve(etat, "bracelets", "id_ambu", req);
            repond(h, "fr.amicare.ret_braceletPat_" + r.user.get("id_compte").asText(), req,
                    bracelet == null ? null : etat.trouve("patients", "pai_ser", bracelet.get("pai_ser").asText()), null);
            return Rep.code(200);
        });

        h.route("POST", "/services/patient/lit", Auth.MD5, (r, m) -> {
            JsonNode req = r.json();
            JsonNode lit = trouve(etat, "lits", "id_lit", req);
            repond(h, "fr.amicare.ret_litPat_" + r.user.get("id_compte").asText(), req,
                    lit == null ? null : etat.trouve("patients", "pai_ser", lit.path("pai_ser").asText()), lit);
            return Rep.code(200);
        });

        // The nearest known beacon names the bed
        h.route("POST", "/services/beacon/detecte", Auth.MD5, (r, m) -> {
            JsonNode req = r.json();
            JsonNode proche = null;
            for (JsonNode vu : req.path("beacons")) {
                if (etat.trouve("beacons", "bei_id_unq", vu.path("bei_id_unq").asText()) != null
                        && (proche == null || vu.path("dist").asDouble() < proche.path("dist").asDouble())) {
                    proche = vu;
                }
            }
            JsonNode lit = null;
            if (proche != null) {
                ObjectNode beacon = etat.trouve("beacons", "bei_id_unq", proche.get("bei_id_unq").asText());
                lit = trouve(etat, "lits", "id_lit", beacon);
            }
            repond(h, "fr.amicare.ret_litPat_" + r.user.get("id_compte").asText(), req,
                    lit == null ? null : etat.trouve("patients", "pai_ser", lit.path("pai_ser").asText()), lit);
            return Rep.code(200);
        });
    }
}
