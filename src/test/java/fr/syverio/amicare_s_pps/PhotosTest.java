/*
 * Drives the photo features end to end: the scanned document goes from the scan screen to a data
 * screen and then to a photo screen, and the upload is checked as it arrives at the server the
 * tests talk to. Each test logs in through MainActivityTest.accueil and reaches a screen through
 * donnees, which reads the document from a system property. The camera app's part is played by
 * photo, which writes a JPEG to the path the screen asked for and returns RESULT_OK. The tests
 * cover the identity photo and the file photos paths, https addresses, an unreachable server,
 * refused documents, a non-local network and the home and up menu items.
 */
package fr.syverio.amicare_s_pps;

import static fr.syverio.amicare_s_pps.AppStart.attend;
import static fr.syverio.amicare_s_pps.AppStart.bouton;
import static fr.syverio.amicare_s_pps.AppStart.lignes;
import static fr.syverio.amicare_s_pps.AppStart.oui;
import static fr.syverio.amicare_s_pps.AppStart.suivante;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import standin.StandInServer;
import tools.Sync;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest {
    /**
     * The document every test scans; single tests change it by string replacement. Its "data"
     * entries are checked against what the data screen lists and what the upload sends as fields,
     * and its "url" decides where the upload goes.
     */
    private static final String DOCUMENT = "{\"sw\":\"AMC\",\"ver\":\"1.2\",\"id\":\"DOC-77\",\"url\":\"http://localhost/services/photos/depot\","
            + "\"data\":[{\"n\":\"Titre\",\"v\":\"Dossier\",\"tt\":\"a\"},{\"n\":\"Nom\",\"v\":\"DURAND\",\"tt\":\"ac\"},"
            + "{\"n\":\"Prenom\",\"v\":\"Hélène\",\"tt\":\"ac\"},{\"n\":\"IPP\",\"v\":\"501\",\"tt\":\"c\"},{\"n\":\"Note\",\"v\":\"Plâtre\\nà revoir\",\"tt\":\"c\"},{\"n\":\"Cam\",\"v\":\"b\",\"tt\":\"A\"}]}";
    /**
     * The server started fresh for each test; its etat lists hold what the app sent, such as
     * "photos_recues".
     */
    private StandInServer server;
    private MainActivity main;

    @Before
    public void setUp() {
        server = StandInServer.demarre();
        AppStart.wifi();
        // CAMERA is granted ahead of time, so no permission request can get between a click on a
        // photo button and the capture Intent that photo reads.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The device's camera app
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // Without a resolvable ACTION_IMAGE_CAPTURE activity the screens would have no camera app
        // to start, and photo would find no capture Intent.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        main = MainActivityTest.accueil("martin", "biomed1").get();
    }

    @After
    public void tearDown() {
        // Clearing the scanned code keeps one test's document from being read by the next test's
        // scan screen.
        System.clearProperty("stubs.scanner.code");
        Sync.disconnect_wamp();
    }

    /** The home button, then the document read from the scanned code. */
    private Activity donnees(String libelle, String document) {
        System.setProperty("stubs.scanner.code", document);
        // The label picks both screens: only the exact "Photo d’identité", with its typographic
        // apostrophe, leads to PhotoIDActivity then PID_DonneesActivity; any other label,
        // including one typed with a plain apostrophe, leads to PhotoDPActivity then
        // PDP_DonneesActivity.
        boolean id = libelle.equals("Photo d’identité");
        Intent vers_scan = bouton(main, libelle);
        Activity scan = id ? Robolectric.buildActivity(PhotoIDActivity.class, vers_scan).setup().get()
                : Robolectric.buildActivity(PhotoDPActivity.class, vers_scan).setup().get();
        Intent suite = suivante(scan);
        // The scanned string must be handed on unchanged in the "data" extra; even refused
        // documents pass this check, so the refusal shows on the data screen.
        assertEquals(document, suite.getStringExtra("data"));
        return id ? Robolectric.buildActivity(PID_DonneesActivity.class, suite).setup().get()
                : Robolectric.buildActivity(PDP_DonneesActivity.class, suite).setup().get();
    }

    /** The camera app takes a picture: a JPEG written where the screen asked, then RESULT_OK. */
    private static void photo(Activity ecran) throws Exception {
        // Takes the capture that the screen has just started for a result, so the photo button
        // must have been clicked first; if no capture was started, the lookup gives null and the
        // call fails.
        photo(ecran, shadowOf(ecran).getNextStartedActivityForResult().intent);
    }

    private static void photo(Activity ecran, Intent capture) throws Exception {
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri sortie = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The picture is an all-black 640x480 JPEG, written straight to the file behind
        // EXTRA_OUTPUT, so that URI must carry a file path the test can write.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", new File(sortie.getPath()));
        // The result Intent is empty, so the screen has to load the picture from the file it
        // named, not from the result data.
        shadowOf(ecran).receiveResult(capture, Activity.RESULT_OK, new Intent());
        // Runs the work the result posted on the main thread, so the picture is shown before the
        // caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JsonNode recu(int n) {
        // Waits until the server holds exactly n uploads and returns the last one: recu(1) after
        // the first send, recu(2) once a second send has arrived in the same test.
        attend(() -> server.etat.liste("photos_recues").size() == n);
        return server.etat.liste("photos_recues").get(n - 1);
    }

    @Test
    public void anIdPhotoIsTakenAndUploadedWithTheDocumentData() throws Exception {
        Activity donnees = donnees("Photo d’identité", DOCUMENT);
        String vu = String.join("/", lignes((ListView) donnees.findViewById(R.id.lv_pid_donnees)));
        // Of the document's entries, the list shows the Nom and Prenom values but neither the
        // Titre value nor the IPP value.
        assertTrue(vu, vu.contains("DURAND") && vu.contains("Hélène"));
        assertFalse(vu, vu.contains("Dossier") || vu.contains("501"));

        donnees.findViewById(R.id.bt_valid).performClick();
        // A controller is kept instead of the activity alone so the screen can be recreated while
        // the camera app is out.
        ActivityController<PID_PhotoActivity> c = Robolectric.buildActivity(PID_PhotoActivity.class, suivante(donnees)).setup();
        c.get().findViewById(R.id.bt_photo).performClick();
        // Turned while the camera app is open: the screen made again gets the photo
        Intent capture = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        // recreate destroys the screen and builds a new instance, so c.get() must be read again,
        // and the new instance must still know where the capture taken before was written.
        c.recreate();
        PID_PhotoActivity pid = c.get();
        photo(pid, capture);
        assertNotNull(((ImageView) pid.findViewById(R.id.iv_pid_photo_2)).getDrawable());

        pid.findViewById(R.id.bt_env).performClick();
        oui();
        JsonNode envoi = recu(1);
        // The identity photo is sent under the key PHIDDTY; the type is checked with startsWith so
        // extra parameters after image/jpeg still pass.
        assertTrue(envoi.get("fichiers").get("PHIDDTY").get("type").asText().startsWith("image/jpeg"));
        JsonNode champs = envoi.get("champs");
        assertEquals("DOC-77", champs.get("id").asText());
        assertEquals("1.2", champs.get("ver").asText());
        assertEquals("DURAND", champs.get("Nom").asText());
        assertEquals("501", champs.get("IPP").asText());
        assertEquals("Hélène", champs.get("Prenom").asText());
        assertEquals("Plâtre\nà revoir", champs.get("Note").asText());
        // Every data entry listed above is sent as a field, along with id and ver, but the url and
        // id_cam are not.
        assertFalse(champs.has("url") || champs.has("id_cam"));

        // Once the upload's answer is in, the screen closes 3 s later
        attend(() -> pid.findViewById(R.id.bt_env).isEnabled());
        // The closing is on a 3 s delay, so the looper clock has to be moved forward before the
        // screen can be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(pid.isFinishing());
    }

    @Test
    public void filePhotosAreTakenCommentedOneDeletedAndUploaded() throws Exception {
        Activity donnees = donnees("Photos dossier", DOCUMENT);
        donnees.findViewById(R.id.bt_valid).performClick();
        PDP_PhotoActivity pdp = Robolectric.buildActivity(PDP_PhotoActivity.class, suivante(donnees)).setup().get();
        EditText commentaire = pdp.findViewById(R.id.et_pdp_photo_1);
        Gallery galerie = pdp.findViewById(R.id.gal_pdp_photo);

        pdp.findViewById(R.id.bt_add).performClick();
        photo(pdp);
        commentaire.setText("Plaie genou gauche");
        pdp.findViewById(R.id.bt_add).performClick();
        photo(pdp);
        commentaire.setText("Cicatrice");
        pdp.findViewById(R.id.bt_add).performClick();
        photo(pdp);
        // Three adds, each followed by a photo, give three pictures in the gallery; one delete
        // leaves two, which is also the number of JPEG files the upload must carry.
        assertEquals(3, galerie.getCount());
        pdp.findViewById(R.id.bt_del).performClick();
        // The deletion is applied through main-thread work, so the looper is idled before the
        // count is read again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, galerie.getCount());

        pdp.findViewById(R.id.bt_env).performClick();
        oui();
        JsonNode envoi = recu(1);
        JsonNode fichiers = envoi.get("fichiers");
        int photos = 0;
        StringBuilder commentaires = new StringBuilder();
        // Each entry under "fichiers" is either a JPEG photo or, for any other type, comment text
        // sent as Base64 UTF-8, decoded and joined for the check below.
        for (java.util.Iterator<String> it = fichiers.fieldNames(); it.hasNext(); ) {
            JsonNode f = fichiers.get(it.next());
            if (f.get("type").asText().startsWith("image/jpeg")) {
                photos++;
                // The photo sent is as large as the one shown
                BufferedImage envoyee = ImageIO.read(new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(f.get("contenu").asText())));
                assertTrue(envoyee.getWidth() + "x" + envoyee.getHeight(), envoyee.getWidth() >= galerie.getWidth() && envoyee.getHeight() >= galerie.getHeight());
            } else {
                commentaires.append(new String(java.util.Base64.getDecoder().decode(f.get("contenu").asText()), "UTF-8"));
            }
        }
        // Exactly two photos are sent, so the deleted one is not uploaded, while both typed
        // comments must still be among the files.
        assertEquals(2, photos);
        assertTrue(commentaires.toString(), commentaires.toString().contains("Plaie genou gauche") && commentaires.toString().contains("Cicatrice"));
        assertEquals("DOC-77", envoi.get("champs").get("id").asText());
    }

    /** The photo ID screen of the document, one photo taken and sent. */
    private PID_PhotoActivity envoiID(String document) throws Exception {
        Activity donnees = donnees("Photo d’identité", document);
        donnees.findViewById(R.id.bt_valid).performClick();
        PID_PhotoActivity pid = Robolectric.buildActivity(PID_PhotoActivity.class, suivante(donnees)).setup().get();
        pid.findViewById(R.id.bt_photo).performClick();
        photo(pid);
        pid.findViewById(R.id.bt_env).performClick();
        oui();
        return pid;
    }

    /** The file photos screen of the document, one photo taken and sent. */
    private PDP_PhotoActivity envoiDossier(String document) throws Exception {
        Activity dossier = donnees("Photos dossier", document);
        dossier.findViewById(R.id.bt_valid).performClick();
        PDP_PhotoActivity pdp = Robolectric.buildActivity(PDP_PhotoActivity.class, suivante(dossier)).setup().get();
        pdp.findViewById(R.id.bt_add).performClick();
        photo(pdp);
        pdp.findViewById(R.id.bt_env).performClick();
        oui();
        return pdp;
    }

    @Test
    public void bothScreensSendToAnHttpsAddress() throws Exception {
        // Only the scheme and host of the url change, so the upload must still reach the server
        // and arrive in the same "photos_recues" list.
        String https = DOCUMENT.replace("http://localhost/", "https://www.cn-server.example/");
        envoiID(https);
        assertEquals("DOC-77", recu(1).get("champs").get("id").asText());
        // The second upload adds to the list filled by the first one, hence recu(2).
        envoiDossier(https);
        assertEquals("DOC-77", recu(2).get("champs").get("id").asText());
    }

    @Test
    public void anUploadThatCantReachItsServerSaysSoAndStays() throws Exception {
        // The url is changed so that the upload fails.
        String ailleurs = DOCUMENT.replace("http://localhost/", "http://localhost:9/");
        PID_PhotoActivity pid = envoiID(ailleurs);
        attend(() -> pid.getString(R.string.TR_ERR_MSG).equals(ShadowToast.getTextOfLatestToast()));
        // Three seconds is the delay after which a successful upload closes the screen; after a
        // failure the screen must still be open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(pid.isFinishing());

        // Without the reset, the wait below could be met by the toast the identity screen already
        // showed.
        ShadowToast.reset();
        PDP_PhotoActivity pdp = envoiDossier(ailleurs);
        attend(() -> pdp.getString(R.string.TR_ERR_MSG).equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(pdp.isFinishing());
    }

    @Test
    public void aDocumentOfAnotherVersionOrMalformedIsRefused() {
        // A version other than 1.2 is refused with TR_PHOTOID_11.
        donnees("Photo d’identité", DOCUMENT.replace("\"ver\":\"1.2\"", "\"ver\":\"2.0\""));
        assertEquals(main.getString(R.string.TR_PHOTOID_11), ShadowToast.getTextOfLatestToast());
        // A document holding only "sw" is refused with TR_PHOTOID_10, a different message from the
        // wrong version's.
        donnees("Photos dossier", "{\"sw\":\"AMC\"}");
        assertEquals(main.getString(R.string.TR_PHOTOID_10), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutTheLocalNetworkNothingIsSent() throws Exception {
        Activity donnees = donnees("Photo d’identité", DOCUMENT);
        donnees.findViewById(R.id.bt_valid).performClick();
        PID_PhotoActivity pid = Robolectric.buildActivity(PID_PhotoActivity.class, suivante(donnees)).setup().get();
        pid.findViewById(R.id.bt_photo).performClick();
        photo(pid);
        // The network is switched to a connected TYPE_MOBILE one only after the photo is taken, so
        // the check happens when sending, not when the screen opens.
        shadowOf((ConnectivityManager) pid.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        pid.findViewById(R.id.bt_env).performClick();
        oui();
        // The toast is read right after the click, with no wait, and the server must have received
        // nothing.
        assertEquals(pid.getString(R.string.TR_PHOTOID_17), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.etat.liste("photos_recues").size());
    }

    @Test
    public void homeAndUp() {
        Activity donnees = donnees("Photo d’identité", DOCUMENT);
        donnees.findViewById(R.id.bt_valid).performClick();
        // The same Intent opens both photo screens, which shows that either one accepts what the
        // data screen passes on.
        Intent cache = suivante(donnees);
        PID_PhotoActivity pid = Robolectric.buildActivity(PID_PhotoActivity.class, cache).setup().get();
        shadowOf(pid).clickMenuItem(R.id.menu_accueil);
        // The home item starts MainActivity.
        assertEquals(MainActivity.class.getName(), suivante(pid).getComponent().getClassName());
        PDP_PhotoActivity pdp = Robolectric.buildActivity(PDP_PhotoActivity.class, cache).setup().get();
        // The up item only finishes the screen.
        shadowOf(pdp).clickMenuItem(android.R.id.home);
        assertTrue(pdp.isFinishing());
    }
}
