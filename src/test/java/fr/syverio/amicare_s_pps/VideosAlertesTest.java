/*
 * Tests the video catalogue, playback with or without a kept copy, and the list of alert types,
 * all fed by the server the tests talk to after logging in through MainActivityTest.accueil. joue
 * opens a catalogue row in DetailsVideoActivity and returns the URI its VideoView plays. The alert
 * tests wait until the sync has written alertes_infos.json, since the alert list is read from that
 * file.
 */
package fr.syverio.amicare_s_pps;

import static fr.syverio.amicare_s_pps.AppStart.attend;
import static fr.syverio.amicare_s_pps.AppStart.bouton;
import static fr.syverio.amicare_s_pps.AppStart.clic;
import static fr.syverio.amicare_s_pps.AppStart.lignes;
import static fr.syverio.amicare_s_pps.AppStart.message;
import static fr.syverio.amicare_s_pps.AppStart.oui;
import static fr.syverio.amicare_s_pps.AppStart.suivante;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import standin.StandInServer;
import tools.Data;
import tools.Sync;

@RunWith(RobolectricTestRunner.class)
public class VideosAlertesTest {
    private StandInServer server;
    private MainActivity main;

    @Before
    public void setUp() {
        server = StandInServer.demarre();
        AppStart.wifi();
        main = MainActivityTest.accueil("dupont", "medecin1").get();
    }

    @After
    public void tearDown() {
        Sync.disconnect_wamp();
    }

    private VideosActivity videos() {
        return Robolectric.buildActivity(VideosActivity.class, bouton(main, "Vidéos")).setup().get();
    }

    private static String joue(VideosActivity v, int position) {
        // Clicks the row, then builds the details screen from the Intent the click started.
        clic(v.findViewById(R.id.list_videos), position);
        DetailsVideoActivity d = Robolectric.buildActivity(DetailsVideoActivity.class, suivante(v)).setup().get();
        return shadowOf((VideoView) d.findViewById(R.id.vv_video)).getVideoURIString();
    }

    @Test
    public void theCatalogueShowsNamesPricesAndThumbnailsFromTheServer() {
        VideosActivity v = videos();
        ListView lv = v.findViewById(R.id.list_videos);
        List<String> l = lignes(lv);
        // Ten videos, each row shown as name|price.
        assertEquals(10, l.size());
        assertTrue(l.toString(), l.contains("Ablation plâtre|free") && l.contains("Montage Dujarier|10 rmb"));
        View ligne = lv.getAdapter().getView(0, null, lv);
        // The thumbnail arrives after the row is built, so the test waits for its drawable.
        attend(() -> ((ImageView) ligne.findViewById(R.id.iv_thumb)).getDrawable() != null);
    }

    @Test
    public void withKeepingOnTheSecondWatchPlaysTheCopy() {
        VideosActivity v = videos();
        shadowOf(v).clickMenuItem(R.id.menu_sauv);
        // The message shows the keeping setting's current state, TR_NON, before oui turns it on.
        assertEquals(v.getString(R.string.TR_LISTE_VIDEOS_1) + "\n" + v.getString(R.string.TR_LISTE_VIDEOS_2) + " " + v.getString(R.string.TR_NON), message());
        oui();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(v).getBoolean("sauv_vid", false));

        // The first watch of row 1 plays straight from the server.
        assertEquals("https://www.cn-server.example/videos/A%20-%20allen-480p.mp4", joue(v, 1));
        File copie = new File(v.getFilesDir(), "video_2.mp4");
        // The copy is written in the background as video_2.mp4, and its length must match the
        // server's file before the second watch plays it from local storage.
        attend(copie::exists);
        assertEquals(16, copie.length());
        assertEquals(android.net.Uri.fromFile(copie).toString(), joue(v, 1));
    }

    @Test
    public void withKeepingOffNothingIsKept() {
        VideosActivity v = videos();
        joue(v, 0);
        // With keeping left at its default of off, watching row 0 twice must write no copy.
        joue(v, 0);
        assertFalse(new File(v.getFilesDir(), "video_1.mp4").exists());
    }

    @Test
    public void theAlertTypesAreListedByNameAndFollowTheServer() {
        attend(() -> Data.existe("alertes_infos.json", main));
        AlertesActivity a = Robolectric.buildActivity(AlertesActivity.class, bouton(main, "Alertes")).setup().get();
        List<String> l = lignes(a.findViewById(R.id.list_alertes));
        // Three types, each shown as name|comment, ordered by name.
        assertEquals(List.of("Chute|Chute du patient signalée", "Glycémie|Glycémie hors des bornes", "Tension|Tension artérielle élevée"), l);

        // A change on the server shows after the next sync
        server.etat.trouve("alertes_types", "sly_ser", "3").put("sly_nom", "Arythmie").put("sly_comm", "Rythme cardiaque irrégulier");
        // A new MainActivity is built, and the test then waits until the file holds the new name.
        MainActivity encore = Robolectric.buildActivity(MainActivity.class).setup().get();
        attend(() -> Data.lire("alertes_infos.json", encore).contains("Arythmie"));
        AlertesActivity apres = Robolectric.buildActivity(AlertesActivity.class).setup().get();
        assertEquals("Arythmie|Rythme cardiaque irrégulier", lignes(apres.findViewById(R.id.list_alertes)).get(0));
    }

    @Test
    public void noAlertFileYetGivesAnEmptyListAndHomeAndUpWork() {
        attend(() -> Data.existe("alertes_infos.json", main));
        // With its file deleted, the alert list opens empty without error.
        main.deleteFile("alertes_infos.json");
        AlertesActivity a = Robolectric.buildActivity(AlertesActivity.class).setup().get();
        assertEquals(0, lignes(a.findViewById(R.id.list_alertes)).size());
        shadowOf(a).clickMenuItem(R.id.menu_accueil);
        assertEquals(MainActivity.class.getName(), suivante(a).getComponent().getClassName());
        VideosActivity v = videos();
        shadowOf(v).clickMenuItem(android.R.id.home);
        assertTrue(v.isFinishing());
    }
}
