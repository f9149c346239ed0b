/*
 * Stand-in for the app's server: the chat. As a callee and publisher on the stand-in WAMP router
 * it keeps the chat users, conversations (requested "D", open "O"), requests and messages, and
 * serves the chat's files over HTTP.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.function.Function;

import standin.Http.Auth;
import standin.Http.Rep;
import ws.wamp.jawampa.PubSubData;
import ws.wamp.jawampa.Request;
import ws.wamp.jawampa.WampClient;

public final class Tchat {
    private static final String P = "fr.amicare.tchat.";

    private final Etat etat;
    private final Wamp wamp;

    Tchat(Etat etat, Wamp wamp) {
        this.etat = etat;
        this.wamp = wamp;
    }

    private ObjectNode util(int id_compte) {
        return etat.trouve("tchat_utils", "id_compte", String.valueOf(id_compte));
    }

    /** A conversation as one of its two users sees it. */
    private ObjectNode vue(JsonNode conv, int moi) {
        int autre = conv.get("suc_ref").asInt() == moi ? conv.get("suc_ref_inv").asInt() : conv.get("suc_ref").asInt();
        ObjectNode u = util(moi), a = util(autre);
        ObjectNode v = Etat.JSON.createObjectNode();
        v.put("suc_ser", conv.get("suc_ser").asInt());
        v.put("suc_ref", moi);
        v.put("suc_ref_autre", autre);
        v.put("suc_type_autre", "U");
        v.put("suc_id_tchat", u.get("id_tchat").asText());
        v.put("suc_id_tchat_autre", a.get("id_tchat").asText());
        v.put("suc_pseudo", u.get("pseudo").asText());
        v.put("suc_pseudo_autre", a.get("pseudo").asText());
        v.put("suc_photo", u.get("photo").asText());
        v.put("suc_photo_autre", a.get("photo").asText());
        String dernier = null;
        for (JsonNode m : etat.liste("messages")) {
            if (m.get("sda_suc").asInt() == conv.get("suc_ser").asInt()) {
                dernier = m.get("sda_date_mess").asText();
            }
        }
        v.put("suc_date_dch", dernier);
        v.put("suc_ddem_rep", conv.path("suc_ddem_rep").asText(""));
        return v;
    }

    /** A stored message in the form the app files (sda_*). */
    private ObjectNode message(JsonNode m) {
        ObjectNode v = ((ObjectNode) m).deepCopy();
        v.put("sda_id_tchat_exp", util(m.get("sda_util_exp").asInt()).get("id_tchat").asText());
        v.put("sda_id_tchat_dest", util(m.get("sda_util_dest").asInt()).get("id_tchat").asText());
        v.put("sda_pseudo", util(m.get("sda_util_exp").asInt()).get("pseudo").asText());
        v.put("sda_date", m.get("sda_date_mess").asText());
        return v;
    }

    private ArrayNode conversations(int moi, String statut) {
        ArrayNode res = Etat.JSON.createArrayNode();
        for (JsonNode c : etat.liste("conversations")) {
            if (c.get("statut").asText().equals(statut) && (c.get("suc_ref").asInt() == moi || c.get("suc_ref_inv").asInt() == moi)) {
                res.add(vue(c, moi));
            }
        }
        return res;
    }

    /** A message from one user of a conversation, stored then sent to both ends. */
    public void envoie(int exp, int id_conv, String texte, String fichier, String fich_nom, String date_mess) {
        ObjectNode conv = etat.trouve("conversations", "suc_ser", String.valueOf(id_conv));
        int dest = conv.get("suc_ref").asInt() == exp ? conv.get("suc_ref_inv").asInt() : conv.get("suc_ref").asInt();
        ObjectNode m;
        synchronized (etat) {
            m = etat.liste("messages").addObject();
            m.put("sda_ser", etat.suivant("messages", "sda_ser"));
            m.put("sda_suc", id_conv);
            m.put("sda_util_exp", exp);
            m.put("sda_util_dest", dest);
            m.put("sda_mess", texte);
            m.put("sda_date_mess", date_mess);
            m.put("sda_lu", "N");
            m.put("sda_fich_src", fichier);
            m.put("sda_fich_nom", fich_nom);
        }
        ObjectNode ev = Etat.JSON.createObjectNode();
        ev.put("util", exp);
        ev.put("util_tchat", util(exp).get("id_tchat").asText());
        ev.put("dest_tchat", util(dest).get("id_tchat").asText());
        ev.put("message", texte);
        ev.put("date_mess", date_mess);
        ev.put("id_mess", m.get("sda_ser").asInt());
        ev.put("id_conv", id_conv);
        ev.put("fichier", fichier);
        ev.put("fich_nom", fich_nom);
        ev.put("pseudo", util(exp).get("pseudo").asText());
        wamp.publie(P + "user_" + dest, ev);
        wamp.publie(P + "user_" + exp, ev);
    }

    /** A contact request from a user to a chat id: "true", or "false" for an unknown chat id. */
    public String demande(int demandeur, String id_tchat, String texte) {
        ObjectNode cible = etat.trouve("tchat_utils", "id_tchat", id_tchat);
        if (cible == null || cible.get("id_compte").asInt() == demandeur) {
            return "false";
        }
        synchronized (etat) {
            ObjectNode c = etat.liste("conversations").addObject();
            c.put("suc_ser", etat.suivant("conversations", "suc_ser"));
            c.put("suc_ref", demandeur);
            c.put("suc_ref_inv", cible.get("id_compte").asInt());
            c.put("statut", "D");
            c.put("suc_text_inv", texte);
            c.put("suc_ddem_inv", Formulaires.maintenant());
            c.put("suc_ddem_rep", "");
        }
        ObjectNode ev = Etat.JSON.createObjectNode();
        ev.put("id_util", demandeur);
        ev.put("id_util_inv", cible.get("id_compte").asInt());
        ev.put("id_tchat", util(demandeur).get("id_tchat").asText());
        ev.put("id_tchat_inv", id_tchat);
        wamp.publie(P + "util.dem_cnx_" + cible.get("id_compte").asInt(), ev);
        return "true";
    }

    /** Closes a conversation and tells the other end. */
    public void ferme(int id_conv, int dest) {
        synchronized (etat) {
            etat.trouve("conversations", "suc_ser", String.valueOf(id_conv)).put("statut", "F");
        }
        wamp.publie(P + "util.ferm_conv_" + dest, Etat.JSON.createObjectNode().put("id_conv", id_conv));
    }

    private void procedure(WampClient client, String nom, Function<JsonNode, Object> action) {
        client.registerProcedure(P + nom).subscribe((Request r) -> {
            try {
                r.reply(action.apply(r.arguments().get(0)));
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    r.replyError("fr.amicare.error", e.toString());
                } catch (Exception ignore) {
                    // the caller is gone
                }
            }
        });
    }

    private void evenement(WampClient client, String nom, java.util.function.Consumer<JsonNode> action) {
        client.makeSubscription(P + nom).subscribe((PubSubData d) -> {
            try {
                action.accept(d.arguments().get(0));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    void enregistre(WampClient client) {
        procedure(client, "env_dem_list_conv", req -> conversations(req.get("id_util").asInt(), "O"));

        procedure(client, "env_dem_list_cnx", req -> {
            ArrayNode res = Etat.JSON.createArrayNode();
            for (JsonNode c : etat.liste("conversations")) {
                if (c.get("statut").asText().equals("D") && c.get("suc_ref_inv").asInt() == req.get("id_util").asInt()) {
                    ObjectNode dem = util(c.get("suc_ref").asInt());
                    res.addObject()
                            .put("suc_ser", c.get("suc_ser").asInt())
                            .put("suc_ref", c.get("suc_ref").asInt())
                            .put("suc_pseudo_autre", dem.get("pseudo").asText())
                            .put("suc_id_tchat_autre", dem.get("id_tchat").asText())
                            .put("suc_photo_autre", dem.get("photo").asText())
                            .put("suc_text_inv", c.get("suc_text_inv").asText())
                            .put("suc_ddem_inv", c.get("suc_ddem_inv").asText());
                }
            }
            return res;
        });

        // Only the messages newer than each conversation's cursor
        procedure(client, "env_dem_der_msg", req -> {
            ArrayNode res = Etat.JSON.createArrayNode();
            try {
                for (JsonNode cur : Etat.JSON.readTree(req.get("data").asText())) {
                    ObjectNode r = res.addObject().put("suc_ser", cur.get("suc_ser").asInt());
                    ArrayNode msgs = r.putArray("messages");
                    for (JsonNode m : etat.liste("messages")) {
                        if (m.get("sda_suc").asInt() == cur.get("suc_ser").asInt()
                                && m.get("sda_date_mess").asText().compareTo(cur.path("suc_date_dch").asText("")) > 0) {
                            msgs.add(message(m));
                        }
                    }
                }
            } catch (java.io.IOException e) {
                throw new IllegalArgumentException(e);
            }
            return res;
        });

        procedure(client, "env_msg_lu", req -> {
            synchronized (etat) {
                for (JsonNode m : etat.liste("messages")) {
                    if (m.get("sda_ser").asInt() == req.get("sda_ser").asInt() && m.get("sda_suc").asInt() == req.get("sda_suc").asInt()) {
                        ((ObjectNode) m).put("sda_lu", "O");
                    }
                }
            }
            return "OK";
        });

        // Accepting (O) opens the conversation; refusing (N) drops the request
        procedure(client, "env_rep_dem_cnx", req -> {
            synchronized (etat) {
                ArrayNode convs = etat.liste("conversations");
                for (Iterator<JsonNode> it = convs.iterator(); it.hasNext(); ) {
                    ObjectNode c = (ObjectNode) it.next();
                    if (c.get("suc_ser").asInt() == req.get("suc_ser").asInt() && c.get("statut").asText().equals("D")) {
                        if (req.get("rep_val").asText().equals("O")) {
                            c.put("statut", "O");
                            c.put("suc_ddem_rep", Formulaires.maintenant());
                        } else {
                            it.remove();
                        }
                    }
                }
            }
            return "OK";
        });

        procedure(client, "env_dem_nouv_cnx", req ->
                demande(req.get("suc_ref_p").asInt(), req.get("id_tchat").asText(), req.path("text_inv").asText("")));

        evenement(client, "env_mess", ev -> envoie(ev.get("util").asInt(), ev.get("id_conv").asInt(), ev.get("message").asText(),
                ev.path("fichier").asText(""), ev.path("fich_nom").asText(""), ev.get("date_mess").asText()));

        evenement(client, "rep_dem_cnx", ev -> wamp.publie(P + "util.rep_cnx_" + ev.get("id_util").asInt(),
                Etat.JSON.createObjectNode().put("id_conv", ev.get("id_conv").asInt()).put("id_util_inv", ev.get("id_util_inv").asInt())));

        evenement(client, "ferm_conv", ev -> ferme(ev.get("id_conv").asInt(), ev.get("dest").asInt()));
    }

    static void http(Http h) {
        final Etat etat = h.etat;
        h.route("POST", "/services/tchat/(\\d+)/fichier", Auth.MD5, (r, m) -> {
            ObjectNode envoi = Photos.multipart(r.contentType, r.corps);
            JsonNode image = envoi == null ? null : envoi.get("fichiers").get("image");
            if (image == null) {
                return Rep.code(400);
            }
            synchronized (etat) {
                ((ObjectNode) etat.get("fichiers_tchat")).set(m.group(1) + "_" + image.get("filename").asText(), image);
            }
            return Rep.texte("OK");
        });

        h.route("GET", "/images/tchat/(.+)", Auth.AUCUNE, (r, m) -> {
            JsonNode f = etat.get("fichiers_tchat").get(URLDecoder.decode(m.group(1), StandardCharsets.UTF_8));
            if (f == null) {
                return Rep.code(404);
            }
            return new Rep(200, f.get("type").asText(), Base64.getDecoder().decode(f.get("contenu").asText()));
        });
    }
}
