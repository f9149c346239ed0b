/*
 * Tests the home screen after a real login through the launch screen. accueil logs in and waits
 * for the WAMP subscription that Sync sets up. Tests then wait for the JSON files the sync writes,
 * check the visible text for each account type, and trigger further syncs with pause and resume.
 * Sync and Constants hold static state shared across tests, so tearDown closes the WAMP connection
 * and turns demo mode off. ParametresTest and PatientsTest reuse accueil to reach the same
 * starting point.
 */
package fr.syverio.amicare_s_pps;

import static fr.syverio.amicare_s_pps.AppStart.attend;
import static fr.syverio.amicare_s_pps.AppStart.ecran;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import standin.StandInServer;
import tools.Constants;
import tools.Data;
import tools.Sync;
import ws.wamp.jawampa.WampClient;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StandInServer server;

    @Before
    public void setUp() {
        server = StandInServer.demarre();
        AppStart.wifi();
    }

    @After
    public void tearDown() {
        Sync.disconnect_wamp();
        Constants.DEMO = false;
    }

    /** Logs in and waits for the home screen's WAMP listeners, as a user reading it would. */
    static ActivityController<MainActivity> accueil(String identifiant, String mdp) {
        // Cleared first, so the wait below cannot succeed on a subscription left over from an
        // earlier test in the same JVM.
        Sync.sub_ecoute_ferm_cnx = null;
        ActivityController<MainActivity> c = AppStart.connecte(Robolectric.buildActivity(LaunchActivity.class).setup().get(), identifiant, mdp);
        // A non-null subscription shows that the home screen's WAMP listeners are in place.
        attend(() -> Sync.sub_ecoute_ferm_cnx != null);
        return c;
    }

    @Test
    public void doctorHomeShowsItsButtonsWelcomeLineAndSyncs() throws Exception {
        ActivityController<MainActivity> c = accueil("dupont", "medecin1");
        MainActivity main = c.get();
        // Each file is awaited in turn; the order does not matter, since all of them must exist
        // before the test goes on.
        for (String f : new String[]{"util_infos.json", "med_hosp.json", "alertes_infos.json", "rdv_med.json", "events_med.json", "form_med.json", "form_type.json"}) {
            attend(() -> Data.existe(f, main));
        }
        // The router accepts the home screen's WAMP connection
        Sync.wampclient.statusChanged().filter(etat -> etat instanceof WampClient.ConnectedState)
                .timeout(20, TimeUnit.SECONDS).toBlocking().first();

        // The welcome line and the buttons are read after a pause and resume, once the synced
        // files are in place.
        c.pause().resume();
        String vu = ecran(main);
        assertTrue(vu, vu.contains("Bienvenue Jean Dupont"));
        for (String bouton : new String[]{"Agenda", "Formulaires", "Alertes", "Messagerie", "Vidéos", "Photo d’identité", "Photos dossier"}) {
            assertTrue(bouton, vu.contains(bouton));
        }
        // A doctor account never gets this button.
        assertFalse(vu.contains("Mes tâches"));

        // The next resume sends the stored file and applies the patch that comes back
        server.etat.trouve("rdv", "rvc_ser", "2").put("rvc_comm", "Apporter les résultats");
        c.pause().resume();
        attend(() -> Data.lire("rdv_med.json", main).contains("Apporter les résultats"));
        // The entry at index 0 still holds its earlier comment, so the patch changed only the
        // matching entry and did not overwrite the list.
        assertEquals("Bilan à jeun", new JSONObject(Data.lire("rdv_med.json", main)).getJSONArray("rdv_conf").getJSONObject(0).getString("rvc_comm"));
    }

    @Test
    public void aStretcherBearerIsWelcomedByNameWithoutFormTypes() {
        ActivityController<MainActivity> c = accueil("bernard", "brancard1");
        attend(() -> Data.existe("util_infos.json", c.get()));
        c.pause().resume();
        // This account gets no form_type.json, even after a second sync.
        assertFalse(Data.existe("form_type.json", c.get()));
        assertTrue(ecran(c.get()), ecran(c.get()).contains("Bienvenue Paul Bernard"));
    }

    @Test
    public void a401OnASyncLogsTheUserOut() {
        ActivityController<MainActivity> c = accueil("martin", "biomed1");
        attend(() -> Data.existe("util_infos.json", c.get()));
        // Clears earlier starts, so the wait below sees only the start caused by the 401.
        shadowOf(c.get()).clearNextStartedActivities();
        ((ObjectNode) server.etat.utilisateur("martin")).put("mdp", "change");

        // Changing the password on the server makes the app's stored credentials fail on this
        // sync, which answers 401.
        c.pause().resume();
        attend(() -> {
            // peekNextStartedActivity leaves the intent in the queue, so the wait can poll it
            // again and again.
            Intent i = shadowOf(c.get()).peekNextStartedActivity();
            return i != null && i.getComponent().getClassName().equals(LaunchActivity.class.getName());
        });
        // The logout removes both the saved identifier and the cached user file.
        assertFalse(c.get().getSharedPreferences("prefs_cnx", 0).contains("identifiant"));
        assertFalse(Data.existe("util_infos.json", c.get()));
    }

    @Test
    public void fiveTapsOnTheNameSwitchDemoModeOnAndOff() {
        MainActivity main = accueil("bernard", "brancard1").get();
        // Five taps turn demo mode on; five more turn it off, and each switch is confirmed by its
        // own toast.
        for (int i = 0; i < 5; i++) {
            main.findViewById(R.id.tv_accueil_1).performClick();
        }
        assertTrue(Constants.DEMO);
        assertEquals(main.getString(R.string.TR_MAIN_1), ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 5; i++) {
            main.findViewById(R.id.tv_accueil_1).performClick();
        }
        assertFalse(Constants.DEMO);
        assertEquals(main.getString(R.string.TR_MAIN_2), ShadowToast.getTextOfLatestToast());
    }
}
