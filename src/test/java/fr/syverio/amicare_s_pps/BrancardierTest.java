package fr.syverio.amicare_s_pps;

import static fr.syverio.amicare_s_pps.AppStart.attend;
import static fr.syverio.amicare_s_pps.AppStart.attendLignes;
import static fr.syverio.amicare_s_pps.AppStart.bouton;
import static fr.syverio.amicare_s_pps.AppStart.clic;
import static fr.syverio.amicare_s_pps.AppStart.suivante;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import standin.StandInServer;
import tools.Constants;
import tools.Sync;

@RunWith(RobolectricTestRunner.class)
public class BrancardierTest {
    private StandInServer server;
    /**
     * Logged-in home screen; its buttons supply the Intents that open the task screens.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // The server and Wi-Fi must be in place before the home screen logs in, because every test
        // starts from a logged-in home screen.
        server = StandInServer.demarre();
        AppStart.wifi();
        main = MainActivityTest.accueil("bernard", "brancard1").get();
    }

    @After
    public void tearDown() {
        // Sync and Constants hold static state that outlives one test; DEMO can be left on by
        // demoModeStillShowsTheBuiltInList, so it is reset here.
        Sync.disconnect_wamp();
        Constants.DEMO = false;
    }

    /**
     * Passes once the error text is visible and equal to the expected message, and the retry
     * button must be visible with it, so an error is never shown without a way to retry.
     */
    private static void erreur(Activity a, String attendue) {
        TextView tv = a.findViewById(R.id.tv_msg_err);
        attend(() -> tv.getVisibility() == View.VISIBLE && tv.getText().toString().equals(attendue));
        assertEquals(View.VISIBLE, a.findViewById(R.id.b_retry).getVisibility());
    }

    @Test
    public void myTasksAreListedAndTheProgressCloses() {
        ActivityController<BrancTaskActivity> c = Robolectric.buildActivity(BrancTaskActivity.class, bouton(main, "Mes tâches")).setup();
        BrancTaskActivity t = c.get();
        // Rows read time|status|route|patient. Waiting for the second task's patient means both
        // rows are drawn, and by then the progress dialog must be closed.
        List<String> l = attendLignes(t, R.id.lv_taches, "Mme DURAND Alice");
        assertEquals(2, l.size());
        assertEquals("09:30|P|Chambre 14 => Radiologie|Mme DURAND Alice", l.get(0));
        assertEquals("11:00|P|Chambre 12 => Bloc 2|Mr MOREAU Bruno", l.get(1));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A row opens the task's dialog, which its button closes
        clic(t.findViewById(R.id.lv_taches), 1);
        // Row 1 opens the dialog of the second task, so its patient and route must be that row's.
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Mr MOREAU Bruno", ((TextView) d.findViewById(R.id.tv_nom_pat)).getText().toString());
        assertEquals("Chambre 12 => Bloc 2", ((TextView) d.findViewById(R.id.tv_trajet)).getText().toString());
        d.findViewById(R.id.b_valid).performClick();
        assertFalse(d.isShowing());

        // A task not numbered yet: its row, even a reused one, shows none of another task's data
        server.etat.liste("taches").addObject().put("brancardier", "13").put("statut", "P").put("nom_pat", "Mr BLANC Paul");
        // Pause then resume makes the screen load again, and the test relies on this to see the
        // third task it added to the server state.
        c.pause().resume();
        attend(() -> ((ListView) t.findViewById(R.id.lv_taches)).getAdapter().getCount() == 3);
        ListView lv = t.findViewById(R.id.lv_taches);
        // Row 2 is drawn into the view already filled for row 0, passed as convertView. Any field
        // the adapter leaves unset for a task without those values would still show row 0's text,
        // so all four fields must be empty, which joins to "|||".
        View ligne = lv.getAdapter().getView(2, lv.getAdapter().getView(0, null, lv), lv);
        assertEquals("|||", String.join("|", Arrays.asList(((TextView) ligne.findViewById(R.id.tv_date_prev)).getText(),
                ((TextView) ligne.findViewById(R.id.tv_stat)).getText(), ((TextView) ligne.findViewById(R.id.tv_trajet)).getText(),
                ((TextView) ligne.findViewById(R.id.tv_nom_pat)).getText())));
    }

    @Test
    public void thePoolListsTheTasksNobodyHasTaken() {
        BrancPoolActivity p = Robolectric.buildActivity(BrancPoolActivity.class, bouton(main, "Tâches à prendre")).setup().get();
        // The pool uses the same row format; it holds two tasks and lists the 14:00 one first.
        List<String> l = attendLignes(p, R.id.lv_taches, "Mme ROUX Emma");
        assertEquals(2, l.size());
        assertEquals("14:00|A|Urgences => Chambre 20|Mr PETIT Louis", l.get(0));
    }

    @Test
    public void errorsGiveTheRetryViewAndRetryAsksAgain() {
        ObjectNode bernard = server.etat.utilisateur("bernard");
        // The user's id is changed on the server before the screen opens, so the first load ends
        // in the error view with TR_BRACELET_PAT_7.
        bernard.put("id_util", 99);
        BrancTaskActivity t = Robolectric.buildActivity(BrancTaskActivity.class, bouton(main, "Mes tâches")).setup().get();
        erreur(t, t.getString(R.string.TR_BRACELET_PAT_7));

        // A wrong password on the server makes the retried call fail with HTTP 401, and the code
        // is formatted into TR_BRACELET_PAT_8.
        bernard.put("mdp", "change");
        t.findViewById(R.id.b_retry).performClick();
        erreur(t, String.format(t.getString(R.string.TR_BRACELET_PAT_8), 401));

        // With both values restored, the third try loads the list and the retry button is hidden
        // (GONE) again.
        bernard.put("mdp", "brancard1").put("id_util", 13);
        t.findViewById(R.id.b_retry).performClick();
        attendLignes(t, R.id.lv_taches, "Mme DURAND Alice");
        assertEquals(View.GONE, t.findViewById(R.id.b_retry).getVisibility());
    }

    @Test
    public void withoutLocalNetworkOrUserNothingIsAsked() {
        // The active network is mobile, not Wi-Fi: the pool screen answers with the
        // TR_BRANC_TASK_1 toast.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        Robolectric.buildActivity(BrancPoolActivity.class).setup();
        assertEquals(main.getString(R.string.TR_BRANC_TASK_1), ShadowToast.getTextOfLatestToast());

        AppStart.wifi();
        // With Wi-Fi back but id_util removed from prefs_cnx, the task screen shows the error view
        // with TR_BRANC_TASK_3.
        main.getSharedPreferences("prefs_cnx", 0).edit().remove("id_util").apply();
        BrancTaskActivity t = Robolectric.buildActivity(BrancTaskActivity.class).setup().get();
        erreur(t, t.getString(R.string.TR_BRANC_TASK_3));
    }

    @Test
    public void demoModeStillShowsTheBuiltInList() {
        // Five taps on the home text switch to demo mode, and the task screen then lists four
        // built-in rows while the server holds two tasks.
        for (int i = 0; i < 5; i++) {
            main.findViewById(R.id.tv_accueil_1).performClick();
        }
        BrancTaskActivity t = Robolectric.buildActivity(BrancTaskActivity.class, bouton(main, "Mes tâches")).setup().get();
        assertEquals(4, attendLignes(t, R.id.lv_taches, "Mr PETIT Lucas").size());
    }

    @Test
    public void homeMenuAndUp() {
        // The home button and the home menu item both start MainActivity, while Up
        // (android.R.id.home) finishes the pool screen.
        BrancTaskActivity t = Robolectric.buildActivity(BrancTaskActivity.class, bouton(main, "Mes tâches")).setup().get();
        t.findViewById(R.id.b_home).performClick();
        assertEquals(MainActivity.class.getName(), suivante(t).getComponent().getClassName());
        BrancPoolActivity p = Robolectric.buildActivity(BrancPoolActivity.class).setup().get();
        shadowOf(p).clickMenuItem(R.id.menu_accueil);
        assertEquals(MainActivity.class.getName(), suivante(p).getComponent().getClassName());
        BrancPoolActivity p2 = Robolectric.buildActivity(BrancPoolActivity.class).setup().get();
        shadowOf(p2).clickMenuItem(android.R.id.home);
        assertTrue(p2.isFinishing());
    }
}
