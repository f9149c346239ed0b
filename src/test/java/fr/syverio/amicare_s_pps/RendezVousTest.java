/*
 * Tests the appointment screens, reached from the agenda, against appointment records held by the
 * server the tests talk to. setUp waits until the login's sync has written rdv_med.json before it
 * opens the agenda, so the lists have data to show. The tests check the confirmed and cancelled
 * lists, recycled rows, empty lists, and cancelling and then archiving an appointment. They also
 * check cancelling with no network and the home and up menu items. A change on the server reaches
 * a list only after a refresh from its menu or, for the cancelled list, after it is resumed or
 * built again.
 */
package fr.syverio.amicare_s_pps;

import static fr.syverio.amicare_s_pps.AppStart.attend;
import static fr.syverio.amicare_s_pps.AppStart.attendLignes;
import static fr.syverio.amicare_s_pps.AppStart.bouton;
import static fr.syverio.amicare_s_pps.AppStart.clic;
import static fr.syverio.amicare_s_pps.AppStart.lignes;
import static fr.syverio.amicare_s_pps.AppStart.oui;
import static fr.syverio.amicare_s_pps.AppStart.ouvre;
import static fr.syverio.amicare_s_pps.AppStart.suivante;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import standin.StandInServer;
import tools.Data;
import tools.Sync;

@RunWith(RobolectricTestRunner.class)
public class RendezVousTest {
    private StandInServer server;
    private AgendaActivity agenda;

    @Before
    public void setUp() {
        server = StandInServer.demarre();
        AppStart.wifi();
        MainActivity main = MainActivityTest.accueil("dupont", "medecin1").get();
        // Opening the agenda before the appointments file exists would show lists that are not
        // filled yet.
        attend(() -> Data.existe("rdv_med.json", main));
        agenda = Robolectric.buildActivity(AgendaActivity.class, bouton(main, "Agenda")).setup().get();
    }

    @After
    public void tearDown() {
        Sync.disconnect_wamp();
    }

    private ListeRDVActivity liste() {
        // The list is reached through the agenda's menu; ouvre builds the activity the click
        // started.
        shadowOf(agenda).clickMenuItem(R.id.menu_liste_rdv);
        return ouvre(ListeRDVActivity.class, agenda);
    }

    private static String texte(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void theAgendaMenuOpensTheConfirmedThenTheCancelledAppointments() {
        ListeRDVActivity liste = liste();
        // The confirmed appointments come in this order: Durand Alice, Moreau Bruno, Petit Chloé.
        // Later tests rely on Durand Alice at row 0 and Moreau Bruno at row 1.
        List<String> rdv = attendLignes(liste, R.id.list_rdv, "Petit Chloé");
        assertEquals(3, rdv.size());
        assertTrue(rdv.toString(), rdv.get(0).endsWith("Durand Alice") && rdv.get(1).endsWith("Moreau Bruno") && rdv.get(2).endsWith("Petit Chloé"));
        // An appointment with no number: its row, even a reused one, shows none of another's
        ListView lv = liste.findViewById(R.id.list_rdv);
        ((com.fasterxml.jackson.databind.node.ObjectNode) server.etat.liste("rdv").get(0)).putNull("rvc_ser");
        shadowOf(liste).clickMenuItem(R.id.menu_rafraichir);
        // Both waits are needed: first until the refresh has written the null into the file, then
        // until the list has its three rows again.
        attend(() -> Data.lire("rdv_med.json", liste).contains("\"rvc_ser\":null"));
        attend(() -> lv.getAdapter().getCount() == 3);
        // Row 1's view is passed as the view to reuse for row 0, so any text left over from row 1
        // would show; the number-less row must leave both its title and its content empty.
        View ligne = lv.getAdapter().getView(0, lv.getAdapter().getView(1, null, lv), lv);
        assertEquals("", ((TextView) ligne.findViewById(R.id.tv_l1_titre)).getText().toString() + ((TextView) ligne.findViewById(R.id.tv_l1_contenu)).getText());

        shadowOf(liste).clickMenuItem(R.id.menu_liste_rdv_ann);
        ListeRDVAnnActivity annules = ouvre(ListeRDVAnnActivity.class, liste);
        List<String> ann = attendLignes(annules, R.id.list_rdv_ann, "Roux David");
        assertEquals(1, ann.size());
        // Roux David is the only cancelled appointment, and its row begins with the
        // TR_LISTE_RDV_ANN_3 text.
        assertTrue(ann.get(0).startsWith(annules.getString(R.string.TR_LISTE_RDV_ANN_3)));
    }

    @Test
    public void emptyListsShowTheirRowAndARefreshRecordsTheSync() {
        ListeRDVActivity liste = liste();
        attendLignes(liste, R.id.list_rdv, "Petit Chloé");
        shadowOf(liste).clickMenuItem(R.id.menu_liste_rdv_ann);
        // A controller is kept so this screen can later be paused and resumed to reload.
        ActivityController<ListeRDVAnnActivity> annules = Robolectric.buildActivity(ListeRDVAnnActivity.class, suivante(liste)).setup();
        attendLignes(annules.get(), R.id.list_rdv_ann, "Roux David");

        // All gone on the server: refreshed, each list shows its row, which opens nothing
        server.etat.liste("rdv").removeAll();
        // Removing the saved sync date means the wait below can only be met once this refresh
        // writes a new one.
        PreferenceManager.getDefaultSharedPreferences(liste).edit().remove("date_der_synchro").apply();
        shadowOf(liste).clickMenuItem(R.id.menu_rafraichir);
        attend(() -> PreferenceManager.getDefaultSharedPreferences(liste).getString("date_der_synchro", null) != null);
        // With no appointments left, the list holds one row, the TR_LISTE_RDV_2 text.
        assertEquals(Arrays.asList(liste.getString(R.string.TR_LISTE_RDV_2)), attendLignes(liste, R.id.list_rdv, liste.getString(R.string.TR_LISTE_RDV_2)));
        clic(liste.findViewById(R.id.list_rdv), 0);
        // That row starts no activity.
        assertNull(shadowOf(liste).getNextStartedActivity());

        // Resuming the cancelled list makes it read the data again, and it then shows its own
        // empty row, TR_LISTE_RDV_ANN_2.
        annules.pause().resume();
        attendLignes(annules.get(), R.id.list_rdv_ann, liste.getString(R.string.TR_LISTE_RDV_ANN_2));
        clic(annules.get().findViewById(R.id.list_rdv_ann), 0);
        assertNull(shadowOf(annules.get()).getNextStartedActivity());
    }

    @Test
    public void anAppointmentIsShownCancelledThenArchived() {
        ListeRDVActivity liste = liste();
        attendLignes(liste, R.id.list_rdv, "Moreau Bruno");
        clic(liste.findViewById(R.id.list_rdv), 1);
        DetailsRDVActivity details = ouvre(DetailsRDVActivity.class, liste);
        // A confirmed appointment shows the TR_DET_RDV_3 status, the TR_DET_RDV_6 comment and a
        // date that starts with TR_DET_RDV_5.
        assertEquals(details.getString(R.string.TR_DET_RDV_3), texte(details, R.id.tv_rdv_status));
        assertEquals("Moreau Bruno", texte(details, R.id.tv_patient));
        assertEquals(details.getString(R.string.TR_DET_RDV_6), texte(details, R.id.tv_commentaire));
        assertTrue(texte(details, R.id.tv_date_prise).startsWith(details.getString(R.string.TR_DET_RDV_5)));

        details.findViewById(R.id.bt_annule).performClick();
        oui();
        // The details screen finishes once the cancel is done; the server then holds a cancel date
        // on the record whose rvc_ser is "2".
        attend(details::isFinishing);
        assertTrue(server.etat.trouve("rdv", "rvc_ser", "2").has("rvc_date_ann"));

        // After the next sync it is listed as cancelled
        shadowOf(liste).clickMenuItem(R.id.menu_rafraichir);
        // The cancel shows in the lists only after a refresh, which takes Moreau off the confirmed
        // list.
        attend(() -> !String.join("/", lignes(liste.findViewById(R.id.list_rdv))).contains("Moreau"));
        shadowOf(liste).clickMenuItem(R.id.menu_liste_rdv_ann);
        ListeRDVAnnActivity annules = ouvre(ListeRDVAnnActivity.class, liste);
        List<String> ann = attendLignes(annules, R.id.list_rdv_ann, "Moreau Bruno");
        // The row is found by its text, since the position of Moreau Bruno among the cancelled
        // rows is not fixed.
        clic(annules.findViewById(R.id.list_rdv_ann), ann.indexOf(ann.stream().filter(l -> l.contains("Moreau")).findFirst().get()));

        DetailsRDVActivity annule = ouvre(DetailsRDVActivity.class, annules);
        assertEquals(annule.getString(R.string.TR_DET_RDV_4), texte(annule, R.id.tv_rdv_status));
        // The archive button is shown for a cancelled appointment, which carries the TR_DET_RDV_4
        // status.
        assertEquals(View.VISIBLE, annule.findViewById(R.id.bt_archive).getVisibility());
        annule.findViewById(R.id.bt_archive).performClick();
        oui();
        attend(annule::isFinishing);

        assertTrue(server.etat.trouve("rdv", "rvc_ser", "2").path("rvc_archive").asBoolean());
        // A cancelled list built from scratch must leave out the archived appointment.
        ListeRDVAnnActivity apres = Robolectric.buildActivity(ListeRDVAnnActivity.class).setup().get();
        attend(() -> !String.join("/", lignes(apres.findViewById(R.id.list_rdv_ann))).contains("Moreau"));
    }

    @Test
    public void cancellingOfflineSaysItCannot() {
        ListeRDVActivity liste = liste();
        attendLignes(liste, R.id.list_rdv, "Durand Alice");
        clic(liste.findViewById(R.id.list_rdv), 0);
        DetailsRDVActivity details = ouvre(DetailsRDVActivity.class, liste);
        // A null active network means there is none, so the cancel is refused in the dialog.
        shadowOf((ConnectivityManager) details.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        details.findViewById(R.id.bt_annule).performClick();
        assertEquals(details.getString(R.string.TR_DET_RDV_11), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
        // Record "1", Durand Alice at row 0, must still have no cancel date.
        assertEquals(false, server.etat.trouve("rdv", "rvc_ser", "1").has("rvc_date_ann"));
    }

    @Test
    public void homeAndUpOnEachScreen() {
        ListeRDVActivity liste = liste();
        attendLignes(liste, R.id.list_rdv, "Durand Alice");
        clic(liste.findViewById(R.id.list_rdv), 0);
        DetailsRDVActivity details = ouvre(DetailsRDVActivity.class, liste);
        shadowOf(liste).clickMenuItem(R.id.menu_liste_rdv_ann);
        ListeRDVAnnActivity annules = ouvre(ListeRDVAnnActivity.class, liste);

        // On each screen the home item must both start MainActivity and finish the screen.
        for (Activity ecran : new Activity[]{agenda, liste, annules, details}) {
            shadowOf(ecran).clickMenuItem(R.id.menu_accueil);
            Intent accueil = shadowOf(ecran).getNextStartedActivity();
            assertEquals(ecran.toString(), MainActivity.class.getName(), accueil.getComponent().getClassName());
            assertTrue(ecran.isFinishing());
        }
        // Up is checked on a list built without an Intent, where it only finishes the screen.
        ListeRDVActivity autre = Robolectric.buildActivity(ListeRDVActivity.class).setup().get();
        shadowOf(autre).clickMenuItem(android.R.id.home);
        assertTrue(autre.isFinishing());
    }
}
