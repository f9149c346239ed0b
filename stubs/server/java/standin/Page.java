/*
 * Stand-in for the app's server: the form page. A plain HTML form of the type's fields that uses
 * the page's contract with the app's "app" bridge: offline, set_horsligne, charge_donnees, aj_emet
 * and aj_pat are called by the app, and the page hands the form to app.submit; it tells the app of
 * a change (app.modif_form), a language (app.change_lang) and a return (app.back). Online it posts
 * itself to the server.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;

final class Page {
    private Page() {
    }

    private static final String[][] TEXTES = {
            // online (fr), lang=2 (en), lang=3 (zh)
            {"Formulaire", "Form", "表格"},
            {"Enregistrer", "Save", "保存"},
            {"Retour", "Back", "返回"},
    };

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    static String html(Etat etat, String hopital, String type, JsonNode form, String lang) {
        int l = "2".equals(lang) ? 1 : "3".equals(lang) ? 2 : 0;
        JsonNode contenu = form == null ? null : form.path("sfh_content");
        StringBuilder champs = new StringBuilder();
        for (JsonNode c : etat.get("form_champs").path(type)) {
            String nom = c.get("nom").asText();
            String valeur = contenu == null ? "" : contenu.path(nom).path("valeur").asText("");
            champs.append("<p><label>").append(esc(c.get("libelle").asText())).append(" <input name=\"").append(nom)
                    .append("\" value=\"").append(esc(valeur)).append("\" oninput=\"app.modif_form()\"></label></p>\n");
        }
        return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + TEXTES[0][l] + "</title>\n"
                + "<script>\n"
                + "var horsligne = 0;\n"
                + "function set_horsligne(v) { horsligne = v; }\n"
                + "function aj_emet(id) { document.getElementById('emetteur').value = id; }\n"
                + "function aj_pat(id) { document.getElementById('id_pat').value = id; }\n"
                + "function charge_donnees(json) { var d = JSON.parse(json); for (var k in d) {"
                + " var e = document.getElementsByName(k)[0]; if (e) { e.value = d[k].valeur; } } }\n"
                + "function contenu() { var d = {}; var els = document.forms[0].elements;"
                + " for (var i = 0; i < els.length; i++) { if (els[i].name) { d[els[i].name] = {valeur: els[i].value, occur: 0}; } }"
                + " d.id_form.valeur = parseInt(d.id_form.valeur, 10); d.id_pat.valeur = parseInt(d.id_pat.valeur, 10) || 0; return d; }\n"
                + "function envoyer() { if (horsligne) { app.submit(JSON.stringify(contenu())); return false; } return true; }\n"
                + "function langue(l) { app.change_lang(l, document.getElementById('id_form').value); }\n"
                + "</script></head><body>\n"
                + "<h1>" + TEXTES[0][l] + " - " + esc(hopital) + "</h1>\n"
                + "<form method=\"post\" action=\"biom.php\" onsubmit=\"return envoyer()\">\n"
                + "<input type=\"hidden\" id=\"id_form\" name=\"id_form\" value=\"" + (form == null ? "-1" : form.get("sfh_ser").asText()) + "\">\n"
                + "<input type=\"hidden\" id=\"id_pat\" name=\"id_pat\" value=\"" + (form == null ? "" : esc(form.path("sfh_pat").asText())) + "\">\n"
                + "<input type=\"hidden\" id=\"emetteur\" name=\"emetteur\" value=\"" + (form == null ? "" : form.path("sfh_emet").asText()) + "\">\n"
                + champs
                + "<p><button type=\"submit\">" + TEXTES[1][l] + "</button>"
                + " <button type=\"button\" onclick=\"app.back()\">" + TEXTES[2][l] + "</button>"
                + " <a href=\"javascript:langue(2)\">EN</a> <a href=\"javascript:langue(3)\">中文</a></p>\n"
                + "</form></body></html>\n";
    }
}
