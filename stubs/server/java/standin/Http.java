/*
 * Stand-in for the app's server: its HTTP side. Every reply is computed from the state and the
 * request. Auth: /services/util/connexion takes Basic identifier:password, every other
 * authenticated call Basic identifier:md5hex(password); anything else gets 401.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.flipkart.zjsonpatch.JsonDiff;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Http implements HttpHandler {
    enum Auth { AUCUNE, MOT_DE_PASSE, MD5 }

    interface Action {
        Rep run(Req r, Matcher m) throws Exception;
    }

    static final class Req {
        String methode;
        String chemin;
        String query;
        String contentType;
        byte[] corps;
        ObjectNode user;

        String texte() {
            return new String(corps, StandardCharsets.UTF_8);
        }

        JsonNode json() throws IOException {
            return Etat.JSON.readTree(corps);
        }
    }

    static final class Rep {
        final int code;
        final String type;
        final byte[] corps;

        Rep(int code, String type, byte[] corps) {
            this.code = code;
            this.type = type;
            this.corps = corps;
        }

        static Rep json(JsonNode n) {
            return new Rep(200, "application/json; charset=UTF-8", n.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Rep texte(String s) {
            return new Rep(200, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
        }

        static Rep code(int code) {
            return new Rep(code, "text/plain", new byte[0]);
        }
    }

    private static final class Route {
        final String methode;
        final Pattern chemin;
        final Auth auth;
        final Action action;

        Route(String methode, String chemin, Auth auth, Action action) {
            this.methode = methode;
            this.chemin = Pattern.compile(chemin);
            this.auth = auth;
            this.action = action;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    final Etat etat;
    final Wamp wamp;

    Http(Etat etat, Wamp wamp) {
        this.etat = etat;
        this.wamp = wamp;
        Services.enregistre(this);
        Formulaires.enregistre(this);
        Patients.enregistre(this);
        Photos.enregistre(this);
        Tchat.http(this);
    }

    void route(String methode, String chemin, Auth auth, Action action) {
        routes.add(new Route(methode, chemin, auth, action));
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Rep rep;
        try {
            Req r = new Req();
            r.methode = ex.getRequestMethod();
            r.chemin = ex.getRequestURI().getRawPath();
            r.query = ex.getRequestURI().getRawQuery();
            r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            try (InputStream in = ex.getRequestBody()) {
                r.corps = in.readAllBytes();
            }
            rep = Rep.code(404);
            for (Route route : routes) {
                Matcher m = route.chemin.matcher(r.chemin);
                if (route.methode.equals(r.methode) && m.matches()) {
                    if (route.auth != Auth.AUCUNE) {
                        r.user = utilisateur(ex.getRequestHeaders().getFirst("Authorization"), route.auth);
                        if (r.user == null) {
                            rep = Rep.code(401);
                            break;
                        }
                    }
                    rep = route.action.run(r, m);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            rep = Rep.code(500);
        }
        ex.getResponseHeaders().set("Content-Type", rep.type);
        ex.sendResponseHeaders(rep.code, rep.corps.length == 0 ? -1 : rep.corps.length);
        if (rep.corps.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(rep.corps);
            }
        }
        ex.close();
    }

    private ObjectNode utilisateur(String header, Auth auth) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String id_mdp;
        try {
            id_mdp = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int sep = id_mdp.indexOf(':');
        if (sep < 0) {
            return null;
        }
        ObjectNode u = etat.utilisateur(id_mdp.substring(0, sep));
        if (u == null) {
            return null;
        }
        String attendu = u.get("mdp").asText();
        if (auth == Auth.MD5) {
            attendu = Etat.md5(attendu);
        }
        return attendu.equals(id_mdp.substring(sep + 1)) ? u : null;
    }

    /**
     * The sync protocol: the client sends {"data": its file as a string}; empty data gets the
     * whole document, otherwise a JSON Patch from the client's document to this one.
     */
    static Rep sync(Req r, JsonNode doc) throws IOException {
        String data = r.json().path("data").asText("");
        if (data.isEmpty()) {
            return Rep.json(doc);
        }
        return Rep.json(JsonDiff.asJson(Etat.JSON.readTree(data), doc));
    }

    /** Copies of the entries whose field holds that value, without the fields named after it. */
    static ArrayNode filtre(ArrayNode liste, String champ, String valeur, String... sans) {
        ArrayNode res = Etat.JSON.createArrayNode();
        for (JsonNode n : liste) {
            if (champ == null || n.path(champ).asText().equals(valeur)) {
                ObjectNode copie = n.deepCopy();
                copie.remove(java.util.Arrays.asList(sans));
                res.add(copie);
            }
        }
        return res;
    }
}
