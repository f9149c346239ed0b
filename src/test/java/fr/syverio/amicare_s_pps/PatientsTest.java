package fr.syverio.amicare_s_pps;

import static fr.syverio.amicare_s_pps.AppStart.attend;
import static fr.syverio.amicare_s_pps.AppStart.attendLignes;
import static fr.syverio.amicare_s_pps.AppStart.bouton;
import static fr.syverio.amicare_s_pps.AppStart.suivante;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.Etat;
import standin.StandInServer;
import tools.Constants;
import tools.Sync;

@RunWith(RobolectricTestRunner.class)
public class PatientsTest {
    private StandInServer server;
    private MainActivity main;

    @Before
    public void setUp() {
        server = StandInServer.demarre();
        AppStart.wifi();
        // The QR code scanner needs the camera permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        System.clearProperty("stubs.scanner.code");
        System.clearProperty("stubs.beacons");
        Sync.disconnect_wamp();
    }

    /** From the home screen, the QR code button and a code in front of the camera. */
    private Intent scanne(String identifiant, String mdp, String code) {
        main = MainActivityTest.accueil(identifiant, mdp).get();
        // Set before the scanner activity is built, so the code is in place when it starts
        // reading.
        System.setProperty("stubs.scanner.code", code);
        // bouton gives the intent of the home screen's QR code button; the method returns the
        // intent the scanner then starts.
        return suivante(Robolectric.buildActivity(QRCodeReaderActivity.class, bouton(main, "QR code")).setup().get());
    }

    private static <T extends Activity> T ecran(Class<T> classe, Intent intent) {
        // Checks that the scan led to the expected screen, then builds it from that same intent so
        // its extras, such as the bracelet or bed id, reach it.
        assertEquals(classe.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(classe, intent).setup().get();
    }

    /** The site's answer, "found" with no details, sent on the user's topic. */
    private void sansDetails(String topic) {
        // code_rep 200 with an empty mess_err inside body makes a success reply that carries no
        // patient.
        server.wamp.publie(topic, Etat.JSON.createObjectNode().set("body", Etat.JSON.createObjectNode().put("code_rep", 200).put("mess_err", "")));
    }

    private static String erreur(Activity a, String attendue) {
        TextView tv = a.findViewById(R.id.tv_msg_err);
        // Waits until the message is visible with exactly the expected text; the retry and home
        // buttons must be visible with it.
        attend(() -> tv.getVisibility() == View.VISIBLE && tv.getText().toString().equals(attendue));
        assertEquals(View.VISIBLE, a.findViewById(R.id.b_retry).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.b_home).getVisibility());
        return tv.getText().toString();
    }

    @Test
    public void aBraceletCodeShowsThePatientSentOverWamp() {
        BraceletPatActivity b = ecran(BraceletPatActivity.class, scanne("martin", "biomed1", "{\"service\":2,\"id_ambu\":7001,\"id_site\":1}"));
        String vu = String.join("/", attendLignes(b, R.id.lv_taches, "Identité : DURAND Alice"));
        assertTrue(vu, vu.contains("Établissement : Amicare Test Hospital"));

        // Then a reply with no details shows none of hers
        sansDetails("fr.amicare.ret_braceletPat_102");
        attend(() -> ((ListView) b.findViewById(R.id.lv_taches)).getAdapter().getCount() == 0);
    }

    @Test
    public void aBedCodeShowsThePatientInThatBed() {
        // service 3 selects the bed screen, looked up by id_lit.
        LitPatActivity l = ecran(LitPatActivity.class, scanne("bernard", "brancard1", "{\"service\":3,\"id_lit\":12,\"id_site\":1}"));
        String vu = String.join("/", attendLignes(l, R.id.lv_taches, "Identité : MOREAU Bruno"));
        assertTrue(vu, vu.contains("Lit : Chambre 12 - lit A"));

        sansDetails("fr.amicare.ret_litPat_103");
        attend(() -> ((ListView) l.findViewById(R.id.lv_taches)).getAdapter().getCount() == 0);
    }

    @Test
    public void aPatientCodeOpensAFormForThatPatient() {
        // service 4 with a patient id goes straight to a form for that patient instead of a lookup
        // screen.
        Intent form = scanne("martin", "biomed1", "{\"service\":4,\"id_pat\":502}");
        assertEquals(FormulairesActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("502", form.getStringExtra("pat_id"));
        // getIntExtra returns the default 0 when the extra is missing, so 2 shows that the form
        // type was passed.
        assertEquals(2, form.getIntExtra("formtype", 0));
    }

    @Test
    public void aCodeOfNoServiceIsRefused() {
        main = MainActivityTest.accueil("martin", "biomed1").get();
        System.setProperty("stubs.scanner.code", "bonjour");
        QRCodeReaderActivity scan = Robolectric.buildActivity(QRCodeReaderActivity.class, bouton(main, "QR code")).setup().get();
        // Text that is not a service code only brings up a toast and leaves the scanner open.
        attend(() -> main.getString(R.string.TR_QRCODE_2).equals(ShadowToast.getTextOfLatestToast()));

        // The scanner goes on: the next code in front of it is read
        System.setProperty("stubs.scanner.code", "{\"service\":2,\"id_ambu\":7001,\"id_site\":1}");
        // Moving the clock on by a second lets the scanner read the new code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(BraceletPatActivity.class.getName(), suivante(scan).getComponent().getClassName());
    }

    @Test
    public void anUnknownBraceletGets404() {
        BraceletPatActivity b = ecran(BraceletPatActivity.class, scanne("martin", "biomed1", "{\"service\":2,\"id_ambu\":9999,\"id_site\":1}"));
        erreur(b, b.getString(R.string.TR_BRACELET_PAT_7));
    }

    @Test
    public void noReplyWithinTheWaitGivesTheRetryView() {
        // This code gets no reply, so only the timeout can end the wait.
        BraceletPatActivity b = ecran(BraceletPatActivity.class, scanne("martin", "biomed1", "{\"service\":2,\"id_ambu\":7009,\"id_site\":9}"));
        // The wait starts once the request is taken; the clock then runs past it
        TextView tv = b.findViewById(R.id.tv_msg_err);
        attend(() -> {
            // Each poll moves the main looper 31 seconds on, past the wait, until the timeout
            // message appears.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            return b.getString(R.string.TR_BRACELET_PAT_9).equals(tv.getText().toString());
        });
        erreur(b, b.getString(R.string.TR_BRACELET_PAT_9));
    }

    @Test
    public void theBeaconsSeenNameTheBedAndItsPatient() {
        // Two comma-separated beacons, which matches the count of 2 in the toast below; the second
        // one matches no bed.
        System.setProperty("stubs.beacons", "b14B:Lit 14:1.2,zz99:Inconnue:0.4");
        main = MainActivityTest.accueil("bernard", "brancard1").get();
        LitPatActivity l = ecran(LitPatActivity.class, bouton(main, "Balises"));
        // Three seconds let the beacon scan finish and report what it found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("2 balise(s) détectée(s)", ShadowToast.getTextOfLatestToast());
        String vu = String.join("/", attendLignes(l, R.id.lv_taches, "Identité : DURAND Alice"));
        assertTrue(vu, vu.contains("Lit : Chambre 14 - lit B"));
    }

    @Test
    public void noBeaconSeenGets404() {
        main = MainActivityTest.accueil("bernard", "brancard1").get();
        LitPatActivity l = ecran(LitPatActivity.class, bouton(main, "Balises"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // No beacons are set here, so the lookup gets the not-found message.
        erreur(l, l.getString(R.string.TR_LIT_PAT_7));

        // The server out of reach: said at once, with no answer's code
        String host = Constants.HOST;
        // With the host out of reach there is no HTTP answer, so the message is formatted with
        // code 0.
        Constants.HOST = "https://localhost:9";
        l.findViewById(R.id.b_retry).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        erreur(l, String.format(l.getString(R.string.TR_LIT_PAT_8), 0));
        Constants.HOST = host;
    }

    @Test
    public void anUnknownBedGets404ThenRetryHomeMenuAndUp() {
        LitPatActivity l = ecran(LitPatActivity.class, scanne("bernard", "brancard1", "{\"service\":3,\"id_lit\":99,\"id_site\":1}"));
        erreur(l, l.getString(R.string.TR_LIT_PAT_7));
        // Retry goes back to the scanner and finishes this screen.
        l.findViewById(R.id.b_retry).performClick();
        assertEquals(QRCodeReaderActivity.class.getName(), suivante(l).getComponent().getClassName());
        assertTrue(l.isFinishing());

        // Built without an intent, these screens still show the home button and menu items checked
        // below.
        BraceletPatActivity b = Robolectric.buildActivity(BraceletPatActivity.class).setup().get();
        b.findViewById(R.id.b_home).performClick();
        assertEquals(MainActivity.class.getName(), suivante(b).getComponent().getClassName());
        BraceletPatActivity b2 = Robolectric.buildActivity(BraceletPatActivity.class).setup().get();
        shadowOf(b2).clickMenuItem(R.id.menu_accueil);
        assertEquals(MainActivity.class.getName(), suivante(b2).getComponent().getClassName());
        LitPatActivity l2 = Robolectric.buildActivity(LitPatActivity.class).setup().get();
        // The up arrow only finishes the screen, while the home button and menu item start
        // MainActivity.
        shadowOf(l2).clickMenuItem(android.R.id.home);
        assertTrue(l2.isFinishing());
    }

    @Test
    public void theFormPatientScreenOpensTheBeaconScreen() {
        FormPatActivity pat = Robolectric.buildActivity(FormPatActivity.class).setup().get();
        pat.findViewById(R.id.bt_pat_beacon).performClick();
        Intent i = suivante(pat);
        assertEquals(LitPatActivity.class.getName(), i.getComponent().getClassName());
        // Opened from the form screen, the bed screen gets no id_lit extra, so it looks for
        // beacons instead.
        assertFalse(i.hasExtra("id_lit"));
    }
}
