package fr.syverio.amicare_s_pps;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void emptyIdentifierOrPasswordShowsTheMissingFieldsDialog() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        ((EditText) launch.findViewById(R.id.et_connec_id)).setText("medecin");
        launch.findViewById(R.id.btn_connec).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(launch.getString(R.string.TR_LAUNCH_4), ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals(launch.getString(R.string.TR_LAUNCH_5), ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
    }
}
