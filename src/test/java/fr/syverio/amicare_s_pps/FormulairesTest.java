package fr.syverio.amicare_s_pps;

import static fr.syverio.amicare_s_pps.AppStart.attend;
import static fr.syverio.amicare_s_pps.AppStart.attendLignes;
import static fr.syverio.amicare_s_pps.AppStart.bouton;
import static fr.syverio.amicare_s_pps.AppStart.clic;
import static fr.syverio.amicare_s_pps.AppStart.message;
import static fr.syverio.amicare_s_pps.AppStart.oui;
import static fr.syverio.amicare_s_pps.AppStart.ouvre;
import static fr.syverio.amicare_s_pps.AppStart.suivante;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import standin.StandInServer;
import tools.Constants;
import tools.Data;
import tools.Sync;

@RunWith(RobolectricTestRunner.class)
public class FormulairesTest {
    /**
     * Online form pages load from here, with the form type in the path and the ids in the query.
     */
    private static final String FORM_URL = "https://www.cn-server.example/form/";
    private StandInServer server;
    private MainActivity main;

    @Before
    public void setUp() {
        server = StandInServer.demarre();
        AppStart.wifi();
    }

    @After
    public void tearDown() {
        Sync.disconnect_wamp();
    }

    private ListeFormActivity liste(String identifiant, String mdp) {
        main = MainActivityTest.accueil(identifiant, mdp).get();
        // Both the user's forms and the form types must be stored before the list opens.
        attend(() -> Data.existe("form_med.json", main) && Data.existe("form_type.json", main));
        return Robolectric.buildActivity(ListeFormActivity.class, bouton(main, "Formulaires")).setup().get();
    }

    private static void horsLigne(Context c) {
        // With no active network at all, the screens work offline.
        shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static WebView page(FormulairesActivity f) {
        return f.findViewById(R.id.wv_form);
    }

    private static FormulairesActivity.WebViewJavaScriptInterface app(FormulairesActivity f) {
        // The object the activity registered as "app" for the page's script; calling its methods
        // stands for the page calling the app.
        return (FormulairesActivity.WebViewJavaScriptInterface) shadowOf(page(f)).getJavascriptInterface("app");
    }

    /** Opens the doctor's first synced form online: its page loads and the offline templates are stored. */
    private FormulairesActivity ouvrePremier(ListeFormActivity liste) {
        List<String> l = attendLignes(liste, R.id.list_form, "ATH-");
        // Opens the row that holds an ATH- number, wherever it sits in the list.
        clic(liste.findViewById(R.id.list_form), l.indexOf(l.stream().filter(x -> x.contains("ATH-")).findFirst().get()));
        FormulairesActivity f = ouvre(FormulairesActivity.class, liste);
        // The form counts as open once both offline-template flags are true in the default
        // preferences.
        attend(() -> PreferenceManager.getDefaultSharedPreferences(f).getBoolean("form_en_offline", false)
                && PreferenceManager.getDefaultSharedPreferences(f).getBoolean("form_zh_offline", false));
        return f;
    }

    @Test
    public void theListShowsNumberedForms() {
        ListeFormActivity liste = liste("dupont", "medecin1");
        // Numbers are built as prefix-year-sequence with the current year, and the HSL form's row
        // also shows its state.
        int annee = Calendar.getInstance().get(Calendar.YEAR);
        List<String> l = attendLignes(liste, R.id.list_form, "HSL-");
        assertEquals(2, l.size());
        assertTrue(l.toString(), String.join("/", l).contains("ATH-" + annee + "-0001"));
        assertTrue(l.toString(), String.join("/", l).contains("HSL-" + annee + "-0001  (Incomplet - en ligne)"));
    }

    @Test
    public void aFormOpensOnlineAndItsOfflineTemplatesAreStored() throws Exception {
        ListeFormActivity liste = liste("dupont", "medecin1");
        FormulairesActivity f = ouvrePremier(liste);
        // Online, the page comes from the server with id_form 1 and form_type 2. Both templates
        // are also written to app files, and the en one calls app.submit.
        assertEquals(FORM_URL + "2/biom.php?id_form=1&form_type=2", shadowOf(page(f)).getLastLoadedUrl());
        String en = new String(java.nio.file.Files.readAllBytes(f.getFileStreamPath("biom_form_en.php").toPath()), "UTF-8");
        String zh = new String(java.nio.file.Files.readAllBytes(f.getFileStreamPath("biom_form_zh.php").toPath()), "UTF-8");
        assertTrue(en.contains("Form - 2") && en.contains("app.submit"));
        assertTrue(zh.contains("表格"));

        // Offline, a form already sent can't be opened
        horsLigne(liste);
        // Row 0 holds the form already sent; offline, tapping it shows the TR_FORMS_8 message.
        clic(liste.findViewById(R.id.list_form), 0);
        assertEquals(liste.getString(R.string.TR_FORMS_8), message());
    }

    @Test
    public void aNewFormIdentifiesAKnownPatientThenIsCreatedWithTheNextNumber() {
        ListeFormActivity liste = liste("dupont", "medecin1");
        attendLignes(liste, R.id.list_form, "ATH-");
        shadowOf(liste).clickMenuItem(R.id.menu_ajout);
        FormPatActivity pat = ouvre(FormPatActivity.class, ouvre(ListeFormTypeActivity.class, liste));
        // With the default types, the new form is of type 2, passed on as the formtype extra.
        assertEquals(2, pat.getIntent().getIntExtra("formtype", 0));

        pat.findViewById(R.id.bt_pat_manuel).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // Too long for an id: nothing is looked up
        ((EditText) d.findViewById(R.id.et_pat_id)).setText("99999999999");
        d.findViewById(R.id.b_verif).performClick();
        // An 11-digit id gets no lookup, so the known-patient line stays hidden.
        assertEquals(View.GONE, d.findViewById(R.id.tv_pat_exist).getVisibility());
        ((EditText) d.findViewById(R.id.et_pat_id)).setText("1001");
        d.findViewById(R.id.b_verif).performClick();
        // A known id shows the known-patient line and fills the patient's name from the server.
        attend(() -> d.findViewById(R.id.tv_pat_exist).getVisibility() == View.VISIBLE);
        assertEquals("Durand", ((EditText) d.findViewById(R.id.et_pat_nom)).getText().toString());
        d.findViewById(R.id.b_valid).performClick();

        Intent vers_form = suivante(pat);
        // Validating passes the patient id on to the form screen.
        assertEquals("1001", vers_form.getStringExtra("pat_id"));

        // The server out of reach: neither the last number nor the new form can be had, and both say so
        String host = Constants.HOST;
        // Constants.HOST is static, so it is restored after each failing step. The first screen
        // can't get the last number and shows TR_ERR_MSG.
        Constants.HOST = "https://localhost:9";
        Robolectric.buildActivity(FormulairesActivity.class, vers_form).setup();
        attend(() -> pat.getString(R.string.TR_ERR_MSG).equals(message()));
        Constants.HOST = host;
        // With the host back, the screen proposes a number ending -0003 for confirmation.
        FormulairesActivity sans = Robolectric.buildActivity(FormulairesActivity.class, vers_form).setup().get();
        attend(() -> message() != null && message().endsWith("-0003"));
        // Confirming while the host is unreachable creates nothing: the same error is shown and no
        // page is loaded.
        Constants.HOST = "https://localhost:9";
        oui();
        attend(() -> pat.getString(R.string.TR_ERR_MSG).equals(message()));
        Constants.HOST = host;
        assertNull(shadowOf(page(sans)).getLastLoadedUrl());

        FormulairesActivity f = Robolectric.buildActivity(FormulairesActivity.class, vers_form).setup().get();
        // A new screen proposes the same number because the failed try created nothing. Confirming
        // loads the page of the new form 4.
        attend(() -> message() != null && message().endsWith("ATH-" + Calendar.getInstance().get(Calendar.YEAR) + "-0003"));
        oui();
        attend(() -> String.valueOf(shadowOf(page(f)).getLastLoadedUrl()).equals(FORM_URL + "2/biom.php?id_form=4&form_type=2"));
        // The server stored form 4 with the patient id and the logged-in user as sfh_emet.
        JsonNode cree = server.etat.trouve("formulaires", "sfh_ser", "4");
        assertEquals("1001", cree.get("sfh_pat").asText());
        assertEquals(101, cree.get("sfh_emet").asInt());

        // The next sync lists it
        Robolectric.buildActivity(ListeFormActivity.class).setup();
        // The list screen's sync writes the new form into form_med.json.
        attend(() -> Data.lire("form_med.json", f).contains("\"sfh_ser\":4"));
    }

    @Test
    public void anUnknownPatientIsCreatedThenTheFormOpensForHimAndTheSpinnerCloses() {
        ListeFormActivity liste = liste("martin", "biomed1");
        attendLignes(liste, R.id.list_form, "ATH-");
        shadowOf(liste).clickMenuItem(R.id.menu_ajout);
        FormPatActivity pat = ouvre(FormPatActivity.class, ouvre(ListeFormTypeActivity.class, liste));
        pat.findViewById(R.id.bt_pat_manuel).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_pat_id)).setText("2002");
        d.findViewById(R.id.b_verif).performClick();
        // An unknown id shows the unknown-patient line, and the name, first name and birth date
        // are then typed in.
        attend(() -> d.findViewById(R.id.tv_pat_unknown).getVisibility() == View.VISIBLE);
        ((EditText) d.findViewById(R.id.et_pat_nom)).setText("Lefèvre");
        ((EditText) d.findViewById(R.id.et_pat_pnom)).setText("Émile");
        ((EditText) d.findViewById(R.id.et_pat_dn)).setText("01/02/1990");

        // Refused (the password changed on the server): the error, and the spinner closes
        ObjectNode martin = (ObjectNode) server.etat.utilisateur("martin");
        String mdp = martin.get("mdp").asText();
        martin.put("mdp", "change");
        // Validating shows a ProgressDialog. After the server refuses, it closes and a dialog with
        // TR_FORMS_22 replaces it.
        d.findViewById(R.id.b_valid).performClick();
        Dialog attente = ShadowDialog.getLatestDialog();
        assertTrue(attente instanceof ProgressDialog && attente.isShowing());
        attend(() -> !attente.isShowing());
        assertEquals(pat.getString(R.string.TR_FORMS_22), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());

        martin.put("mdp", mdp);
        d.findViewById(R.id.b_valid).performClick();
        Dialog encore = ShadowDialog.getLatestDialog();
        // The Intent to the form screen is read first and the spinner closes after it; the form
        // screen gets the new patient's id.
        Intent vers_form = suivante(pat);
        attend(() -> !encore.isShowing());
        assertEquals("2002", vers_form.getStringExtra("pat_id"));
        assertEquals(FormulairesActivity.class.getName(), vers_form.getComponent().getClassName());
        // The patient is created on the server with the typed name and pai_hosp 2.
        JsonNode cree = server.etat.trouve("patients", "pai_interface", "2002");
        assertEquals("Lefèvre", cree.get("pai_nom").asText());
        assertEquals(2, cree.get("pai_hosp").asInt());
    }

    @Test
    public void offlineTheIdAloneOpensTheForm() {
        ListeFormActivity liste = liste("dupont", "medecin1");
        attendLignes(liste, R.id.list_form, "ATH-");
        shadowOf(liste).clickMenuItem(R.id.menu_ajout);
        FormPatActivity pat = ouvre(FormPatActivity.class, ouvre(ListeFormTypeActivity.class, liste));
        // Offline, validating without a lookup is enough: the form screen gets the typed id and
        // the form type.
        horsLigne(pat);
        pat.findViewById(R.id.bt_pat_manuel).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_pat_id)).setText("3003");
        d.findViewById(R.id.b_valid).performClick();
        Intent vers_form = suivante(pat);
        assertEquals("3003", vers_form.getStringExtra("pat_id"));
        assertEquals(2, vers_form.getIntExtra("formtype", 0));
    }

    @Test
    public void withOneActiveTypeThatIsNotTheFirstTheNewFormAndAPatientScannedThereGetIt() {
        // With type 2 made inactive, type 4 is the only active type, so the type screen goes
        // straight to the patient screen with formtype 4.
        server.etat.trouve("form_types", "sfo_ser", "2").put("sfo_stat", "I");
        ListeFormActivity liste = liste("dupont", "medecin1");
        attendLignes(liste, R.id.list_form, "ATH-");
        shadowOf(liste).clickMenuItem(R.id.menu_ajout);
        Intent vers_pat = suivante(ouvre(ListeFormTypeActivity.class, liste));
        assertEquals(FormPatActivity.class.getName(), vers_pat.getComponent().getClassName());
        assertEquals(4, vers_pat.getIntExtra("formtype", 0));

        FormPatActivity pat = Robolectric.buildActivity(FormPatActivity.class, vers_pat).setup().get();
        shadowOf(pat.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The stubs.scanner.code system property gives the scan its code; it is cleared right
        // after so other tests don't see it. The scanned patient and type pass on to the form
        // screen.
        System.setProperty("stubs.scanner.code", "{\"service\":4,\"id_pat\":502}");
        pat.findViewById(R.id.bt_pat_qrcode).performClick();
        Intent vers_form = suivante(ouvre(QRCodeReaderActivity.class, pat));
        System.clearProperty("stubs.scanner.code");
        assertEquals("502", vers_form.getStringExtra("pat_id"));
        assertEquals(4, vers_form.getIntExtra("formtype", 0));
    }

    /** Keeps every URL the app has its WebView load, the page's JavaScript calls included. */
    @Implements(WebView.class)
    public static class PageVue extends ShadowWebView {
        /**
         * Static, so it collects across every WebView and test; tests clear it just before the
         * calls they check.
         */
        static final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // The URL is recorded before the shadow's own handling, so the list keeps the order of
            // the calls.
            urls.add(url);
            super.loadUrl(url);
        }
    }

    @Test
    @Config(shadows = PageVue.class)
    public void aFormFilledOfflineIsSavedReopenedAndSentIntact() throws Exception {
        ListeFormActivity liste = liste("martin", "biomed1");
        // Opened online first so that the offline templates exist; this screen is reused at the
        // end of the test.
        FormulairesActivity serveur = ouvrePremier(liste);

        // Offline: the identification is only the id, and the stored template loads, lines and all
        horsLigne(liste);
        PageVue.urls.clear();
        shadowOf(liste).clickMenuItem(R.id.menu_ajout);
        ListeFormTypeActivity types = ouvre(ListeFormTypeActivity.class, liste);
        FormulairesActivity f = ouvre(FormulairesActivity.class, types);
        // Offline, the stored template is loaded as data, not as a URL, with its line breaks and
        // its script lines kept as written.
        assertTrue(shadowOf(page(f)).getLastLoadData().data.contains("app.submit"));
        assertTrue(shadowOf(page(f)).getLastLoadData().data.contains("<script>\nvar horsligne = 0;\n"));
        // The shadow loads no page, so onPageFinished is called by hand. The app then makes
        // exactly these three JavaScript calls, in this order.
        shadowOf(page(f)).getWebViewClient().onPageFinished(page(f), null);
        assertEquals(Arrays.asList("javascript:set_horsligne(1)", "javascript:aj_emet('102')", "javascript:aj_pat(\"0\");"), PageVue.urls);

        // The page submits id_form -1 for patient 1001. Non-Latin text, escaped quotes and a
        // newline check that nothing is lost. The screen closes and one draft is stored in
        // form_nt.json.
        app(f).submit("{\"id_form\":{\"valeur\":-1,\"occur\":0},\"id_pat\":{\"valeur\":1001,\"occur\":0},"
                + "\"appareil\":{\"valeur\":\"Défibrillateur 除颤器\",\"occur\":0},\"observation\":{\"valeur\":\"Révisé \\\"à neuf\\\"\\nle 2\",\"occur\":0}}");
        assertTrue(f.isFinishing());
        JSONArray nt = new JSONArray(Data.lire("form_nt.json", f));
        assertEquals(1, nt.length());

        ListeFormActivity hors = Robolectric.buildActivity(ListeFormActivity.class).setup().get();
        // The draft is listed with its patient as saved offline.
        List<String> l = attendLignes(hors, R.id.list_form, "hors ligne");
        assertTrue(l.get(0), l.get(0).contains("1001  (Enregistré - hors ligne)"));

        // Reopened, its data is given back to the page
        clic(hors.findViewById(R.id.list_form), 0);
        FormulairesActivity encore = ouvre(FormulairesActivity.class, hors);
        PageVue.urls.clear();
        shadowOf(page(encore)).getWebViewClient().onPageFinished(page(encore), null);
        // After reopening, the second call made by the app hands the stored data back through
        // charge_donnees as a quoted JSON string.
        assertTrue(PageVue.urls.toString(), PageVue.urls.get(1).startsWith("javascript:charge_donnees(\"{\\\"") && PageVue.urls.get(1).contains("Défibrillateur 除颤器"));
        // Decoding the string as the page's script would gives back the quoted, two-line
        // observation exactly.
        JSONObject donnees = new JSONObject(chaineJs(PageVue.urls.get(1)));
        assertEquals("Révisé \"à neuf\"\nle 2", donnees.getJSONObject("observation").getString("valeur"));

        // Back online, the list offers to send it; the server gets it intact
        AppStart.wifi();
        ListeFormActivity enLigne = Robolectric.buildActivity(ListeFormActivity.class).setup().get();
        // Back on Wi-Fi, the list asks TR_FORMS_27. Yes sends the draft and empties form_nt.json,
        // the server stores form 4 with its content and sender, and the next sync brings it into
        // form_med.json.
        assertEquals(enLigne.getString(R.string.TR_FORMS_27), message());
        oui();
        attend(() -> Data.lire("form_nt.json", enLigne).equals("[]"));
        JsonNode recu = server.etat.trouve("formulaires", "sfh_ser", "4");
        assertEquals("Défibrillateur 除颤器", recu.get("sfh_content").get("appareil").get("valeur").asText());
        assertEquals(102, recu.get("sfh_emet").asInt());
        attend(() -> Data.lire("form_med.json", enLigne).contains("除颤器"));

        // A form of the server's handed to the app with no draft stored: kept as a new draft
        app(serveur).submit("{\"id_form\":{\"valeur\":1,\"occur\":0},\"id_pat\":{\"valeur\":1002,\"occur\":0}}");
        // The server's form is submitted with no matching draft stored, so it is kept in
        // form_nt.json as a new draft with its patient.
        assertTrue(serveur.isFinishing());
        assertEquals(1002, new JSONArray(Data.lire("form_nt.json", serveur)).getJSONObject(0).getInt("sfh_pat"));
    }

    /** The string of the page's charge_donnees("...") call, read as the page's script reads it. */
    private static String chaineJs(String url) {
        StringBuilder sb = new StringBuilder();
        // Reading starts just after the call's opening quote and stops at the first quote that has
        // no backslash before it.
        int i = "javascript:charge_donnees(\"".length();
        for (; url.charAt(i) != '"'; i++) {
            char c = url.charAt(i);
            // A backslash makes the next character literal, except n, which becomes a newline;
            // with "\\\"" this turns an escaped quote back into a quote.
            if (c == '\\') {
                c = url.charAt(++i);
                c = c == 'n' ? '\n' : c;
            }
            sb.append(c);
        }
        // After the string, the URL must end with exactly the closing quote and parenthesis.
        assertEquals("\")", url.substring(i));
        return sb.toString();
    }

    @Test
    public void aFormTheServerRefusesStaysAndIsReported() throws Exception {
        ListeFormActivity liste = liste("martin", "biomed1");
        attendLignes(liste, R.id.list_form, "ATH-");
        // A draft is written straight into form_nt.json, and the menu is rebuilt so that it reads
        // the new file.
        liste.openFileOutput("form_nt.json", 0).write("[{\"sfh_ser\":0,\"sfh_date\":\"20260101T100000\",\"sfh_transmis\":false,\"sfh_pat\":7,\"sfh_sfo_p\":99,\"sfh_content\":{}}]".getBytes("UTF-8"));
        liste.invalidateOptionsMenu();
        shadowOf(liste).clickMenuItem(R.id.menu_synchro);
        // Sync asks TR_FORMS_11. The server refuses this draft, TR_FORMS_14 is shown, and the
        // draft stays in the file.
        assertEquals(liste.getString(R.string.TR_FORMS_11), message());
        oui();
        attend(() -> liste.getString(R.string.TR_FORMS_14).equals(message()));
        assertEquals(1, new JSONArray(Data.lire("form_nt.json", liste)).length());
    }

    @Test
    public void leavingAChangedFormAsksFirst() {
        ListeFormActivity liste = liste("dupont", "medecin1");
        FormulairesActivity f = ouvrePremier(liste);
        // modif_form marks the form changed, so Back asks TR_FORMS_24 and the screen stays open.
        app(f).modif_form();
        f.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(f.getString(R.string.TR_FORMS_24), message());
        assertFalse(f.isFinishing());

        // Offline, the page's return button (on the page's own thread) asks too
        horsLigne(f);
        // The dialog shown before is kept, so that the wait passes only when a new one appears.
        Dialog avant = ShadowDialog.getLatestDialog();
        // back() runs on a separate thread, as a call from the page's script would; the test waits
        // for that thread to end and for the new dialog.
        Thread page = new Thread(() -> app(f).back());
        page.start();
        attend(() -> !page.isAlive() && ShadowDialog.getLatestDialog() != avant);
        assertEquals(f.getString(R.string.TR_FORMS_24), message());
    }
}
