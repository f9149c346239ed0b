/*
 * Stand-in for the app's server: the HTTP services the app calls, each computed from the state.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import standin.Http.Auth;
import standin.Http.Rep;

final class Services {
    private Services() {
    }

    static void enregistre(final Http h) {
        final Etat etat = h.etat;

        // Login: the plain password; the reply gives the ids and the profile
        h.route("POST", "/services/util/connexion", Auth.MOT_DE_PASSE, (r, m) -> {
            ObjectNode rep = Etat.JSON.createObjectNode();
            rep.put("id_compte", r.user.get("id_compte").asInt());
            rep.put("id_util", r.user.get("id_util").asInt());
            rep.put("type", r.user.get("type").asText());
            return Rep.json(rep);
        });

        // The users' photos
        h.route("GET", "/images/util/(\\w+\\.png)", Auth.AUCUNE, (r, m) -> {
            java.io.File f = new java.io.File(StandInServer.DOSSIER, "photos/" + m.group(1));
            return f.isFile() ? new Rep(200, "image/png", java.nio.file.Files.readAllBytes(f.toPath())) : Rep.code(404);
        });

        // The videos and their thumbnails, from stubs/server/videos
        h.route("GET", "/videos/(.+)", Auth.AUCUNE, (r, m) -> {
            java.io.File f = new java.io.File(StandInServer.DOSSIER, "videos/" + java.net.URLDecoder.decode(m.group(1).replace("+", "%2B"), "UTF-8"));
            if (!f.isFile()) {
                return Rep.code(404);
            }
            return new Rep(200, f.getName().endsWith(".png") ? "image/png" : "video/mp4", java.nio.file.Files.readAllBytes(f.toPath()));
        });

        // The app's current build: the file the server holds
        h.route("GET", "/AmiCarePPS.apk", Auth.AUCUNE, (r, m) ->
                new Rep(200, "application/vnd.android.package-archive",
                        java.nio.file.Files.readAllBytes(new java.io.File(StandInServer.DOSSIER, "AmiCarePPS.apk").toPath())));

        h.route("GET", "/services/app/\\d+/version", Auth.AUCUNE, (r, m) -> {
            ObjectNode rep = Etat.JSON.createObjectNode();
            rep.put("svm_version", etat.get("version").asText());
            return Rep.json(rep);
        });

        h.route("POST", "/services/sync/util/infos", Auth.MD5, (r, m) -> {
            ObjectNode compte = Etat.JSON.createObjectNode();
            compte.put("cnu_ser", r.user.get("id_compte").asInt());
            compte.put("cnu_pnom", r.user.get("prenom").asText());
            compte.put("cnu_nom", r.user.get("nom").asText());
            compte.put("cnu_type", r.user.get("type").asText());
            ObjectNode doc = Etat.JSON.createObjectNode();
            doc.set("compte", compte);
            return Http.sync(r, doc);
        });

        h.route("GET", "/services/medecins/(\\d+)/hopitaux", Auth.MD5, (r, m) -> {
            ArrayNode hopitaux = Etat.JSON.createArrayNode();
            for (JsonNode id : etat.get("medecins_hopitaux").path(m.group(1))) {
                hopitaux.add(etat.trouve("hopitaux", "hos_ser", id.asText()));
            }
            return Rep.json(hopitaux);
        });

        h.route("POST", "/services/sync/alertes/types", Auth.MD5, (r, m) -> Http.sync(r, etat.liste("alertes_types")));

        h.route("POST", "/services/sync/formulaires/types", Auth.MD5, (r, m) -> Http.sync(r, etat.liste("form_types")));

        h.route("POST", "/services/sync/medecin/form", Auth.MD5, (r, m) ->
                Http.sync(r, Http.filtre(etat.liste("formulaires"), "sfh_emet", r.user.get("id_compte").asText())));

        h.route("POST", "/services/sync/medecin/events", Auth.MD5, (r, m) ->
                Http.sync(r, Http.filtre(etat.liste("events"), "sid_med", r.user.get("id_util").asText(), "sid_med")));

        h.route("POST", "/services/sync/medecin/rdv", Auth.MD5, (r, m) -> {
            ArrayNode conf = Etat.JSON.createArrayNode();
            ArrayNode ann = Etat.JSON.createArrayNode();
            for (JsonNode rdv : Http.filtre(etat.liste("rdv"), "rvc_med", r.user.get("id_util").asText())) {
                if (!rdv.path("rvc_archive").asBoolean()) {
                    (rdv.has("rvc_date_ann") ? ann : conf).add(((ObjectNode) rdv).without(java.util.Arrays.asList("rvc_med", "rvc_archive")));
                }
            }
            ObjectNode doc = Etat.JSON.createObjectNode();
            doc.set("rdv_conf", conf);
            doc.set("rdv_ann", ann);
            return Http.sync(r, doc);
        });

        // A stretcher-bearer's tasks, and the pool of tasks nobody has taken; the reply says in code_rep
        h.route("POST", "/services/brancardier/(taches|pool)", Auth.MD5, (r, m) -> {
            JsonNode req = r.json();
            ObjectNode body = Etat.JSON.createObjectNode();
            if (!req.has("id_util")) {
                body.put("code_rep", 400).put("mess_err", "id_util manquant");
            } else if (etat.trouve("utilisateurs", "id_util", req.get("id_util").asText()) == null) {
                body.put("code_rep", 404).put("mess_err", "utilisateur inconnu");
            } else {
                body.put("code_rep", 200).put("mess_err", "");
                body.set("taches", Http.filtre(etat.liste("taches"), "brancardier",
                        m.group(1).equals("pool") ? "" : req.get("id_util").asText(), "brancardier"));
            }
            return Rep.json(Etat.JSON.createObjectNode().set("body", body));
        });

        // Cancel, then archive, one of the doctor's appointments
        h.route("POST", "/services/rdv/(\\d+)/medecin/(annule|archive)", Auth.MD5, (r, m) -> {
            ObjectNode rdv = etat.trouve("rdv", "rvc_ser", m.group(1));
            if (rdv == null || !rdv.path("rvc_med").asText().equals(r.user.get("id_util").asText())) {
                return Rep.code(404);
            }
            synchronized (etat) {
                if (m.group(2).equals("annule")) {
                    rdv.put("rvc_date_ann", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss")));
                } else {
                    rdv.put("rvc_archive", true);
                }
            }
            return Rep.texte("true");
        });
    }
}
