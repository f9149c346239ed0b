package fr.syverio.amicare_s_pps;

import static fr.syverio.amicare_s_pps.AppStart.attend;
import static fr.syverio.amicare_s_pps.AppStart.connecte;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    private LaunchActivity launch;

    @Before
    public void setUp() {
        StandInServer.demarre();
        AppStart.wifi();
        // setup() runs the activity through create, start and resume, so its views exist when
        // saisit looks them up.
        launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
    }

    private void saisit(String identifiant, String mdp) {
        ((EditText) launch.findViewById(R.id.et_connec_id)).setText(identifiant);
        ((EditText) launch.findViewById(R.id.et_connec_mdp)).setText(mdp);
        launch.findViewById(R.id.btn_connec).performClick();
    }

    /**
     * titre and message are string resource ids, resolved through the activity, so the comparison
     * follows the current locale.
     */
    private void attendDialogue(int titre, int message) {
        attend(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Before any dialog is shown, getLatestDialog returns null, and a dialog without the
            // title view gives null too; both count as not there yet.
            TextView tv = d == null ? null : d.findViewById(R.id.dialog_title);
            return tv != null && tv.getText().toString().equals(launch.getString(titre));
        });
        // This runs only once the title has matched, so the latest dialog here is the expected one
        // and is not null.
        assertEquals(launch.getString(message), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
    }

    @Test
    public void goodCredentialsOpenTheHomeScreenAndAreStored() {
        MainActivity main = connecte(launch, "dupont", "medecin1").get();

        SharedPreferences prefs = main.getSharedPreferences("prefs_cnx", Context.MODE_PRIVATE);
        assertEquals("dupont", prefs.getString("identifiant", null));
        // The password is kept in this stored form rather than as typed; the test only checks this
        // exact value.
        assertEquals("50b7451601940577909e06b50e5aa68c", prefs.getString("mdp", null));
        assertEquals("M", prefs.getString("type", null));
        assertEquals(101, prefs.getInt("id_compte", 0));
        assertEquals(11, prefs.getInt("id_util", 0));

        // Already logged in: the next launch goes straight to the home screen
        LaunchActivity encore = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // A fresh launch that finds the preferences saved by the login starts MainActivity at
        // once, with no click.
        assertEquals(MainActivity.class.getName(), shadowOf(encore).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyIdentifierOrPasswordShowsTheMissingFieldsDialog() {
        // An empty password on its own is enough to trigger the missing-fields dialog.
        saisit("dupont", "");
        attendDialogue(R.string.TR_LAUNCH_4, R.string.TR_LAUNCH_5);
    }

    @Test
    public void wrongPasswordIsRefused() {
        saisit("dupont", "faux");
        attendDialogue(R.string.TR_LAUNCH_9, R.string.TR_LAUNCH_10);
        // Refused credentials start no other activity.
        assertEquals(null, shadowOf(launch).getNextStartedActivity());
    }

    @Test
    public void noNetworkShowsTheNoConnectionDialog() {
        ConnectivityManager cm = (ConnectivityManager) launch.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is removed after the activity was created, so the check that fails is the
        // one made at click time.
        shadowOf(cm).setActiveNetworkInfo(null);
        saisit("dupont", "medecin1");
        attendDialogue(R.string.TR_LAUNCH_6, R.string.TR_LAUNCH_7);
    }
}
