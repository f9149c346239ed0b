/*
 * Checks which appointments and events the agenda's day view shows, using data served by
 * StandInServer after logging in as dupont. setUp sets the JVM zone to UTC+8, logs in, waits until
 * both agenda files are synced and opens the agenda from the home button. tearDown disconnects
 * WAMP and restores the saved zone so later tests run in the real one. affiche reads the day
 * view's child text views, retrying through attend until an expected title appears. The tests
 * change the day by swiping, by using the date picker, or by building a fresh activity.
 */
package fr.syverio.amicare_s_pps;

import static fr.syverio.amicare_s_pps.AppStart.attend;
import static fr.syverio.amicare_s_pps.AppStart.bouton;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.code.yadview.DayView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.TimeZone;

import standin.StandInServer;
import tools.Data;
import tools.Sync;

/** Run in China's time zone (UTC+8): an appointment from 07:00 to 07:30 is on the previous day in UTC. */
@RunWith(RobolectricTestRunner.class)
public class AgendaActivityTest {
    /**
     * Captured before setUp changes the default, so that tearDown can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private StandInServer server;
    private AgendaActivity agenda;

    @Before
    public void setUp() {
        // Set before any activity or data exists, so every Calendar the app builds uses this zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        server = StandInServer.demarre();
        AppStart.wifi();
        MainActivity main = MainActivityTest.accueil("dupont", "medecin1").get();
        // The agenda is opened only once the appointment file and the event file have both been
        // written.
        attend(() -> Data.existe("rdv_med.json", main) && Data.existe("events_med.json", main));
        agenda = Robolectric.buildActivity(AgendaActivity.class, bouton(main, "Agenda")).setup().get();
    }

    @After
    public void tearDown() {
        Sync.disconnect_wamp();
        TimeZone.setDefault(zone);
    }

    private DayView jour() {
        return (DayView) ((ViewSwitcher) agenda.findViewById(R.id.view_switcher)).getCurrentView();
    }

    /** The titles the day view shows, once it shows the one expected. */
    private String affiche(String attendu) {
        StringBuilder sb = new StringBuilder();
        attend(() -> {
            // Cleared on every try, so only the latest reading of the view is returned.
            sb.setLength(0);
            for (int i = 0; i < jour().getChildCount(); i++) {
                // Every child of the DayView is assumed to be a TextView.
                sb.append(((TextView) jour().getChildAt(i)).getText()).append('\n');
            }
            return sb.toString().contains(attendu);
        });
        return sb.toString();
    }

    private String date() {
        return ((TextView) agenda.findViewById(R.id.rs_date_curr)).getText().toString();
    }

    private void glisse(float de, float a) {
        long t = SystemClock.uptimeMillis();
        View dv = jour();
        // Down and up are 100 ms apart at the same height, y 300, so only the horizontal distance
        // counts. Going from 600 to 100 gives -500, beyond the 100 px threshold.
        dv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, de, 300, 0));
        dv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, a, 300, 0));
    }

    @Test
    public void theDayShowsItsAppointmentsAndEventsOnly() {
        String vu = affiche("07:00 Durand A.");
        assertTrue(vu, vu.contains("10:30 Moreau B.") && vu.contains("14:00 Réunion de service"));
        // These names must not appear on the day shown first.
        assertFalse(vu, vu.contains("Petit") || vu.contains("Lefèvre") || vu.contains("Roux"));
        assertFalse(date().isEmpty());

        // A patient with no first name: no initial in the title
        server.etat.trouve("rdv", "rvc_ser", "2").put("pai_pnom", "");
        shadowOf(agenda).clickMenuItem(R.id.menu_liste_rdv);
        ListeRDVActivity liste = AppStart.ouvre(ListeRDVActivity.class, agenda);
        attend(() -> Data.lire("rdv_med.json", liste).contains("\"pai_pnom\":\"\""));
        // A new agenda instance reads the rewritten file. The expected "10:30 Moreau\n" ends at
        // the line break, so an initial after the name would fail the match.
        agenda = Robolectric.buildActivity(AgendaActivity.class).setup().get();
        assertTrue(affiche("10:30 Moreau\n").contains("07:00 Durand A."));
    }

    @Test
    public void swipingMovesToTheNextAndPreviousDay() {
        affiche("07:00 Durand A.");
        String aujourdhui = date();

        // A right-to-left swipe (dx -500) moves to the next day, which shows Petit and Lefèvre and
        // no Durand.
        glisse(600, 100);
        String vu = affiche("09:00 Petit C.");
        assertTrue(vu, vu.contains("16:00 Lefèvre E."));
        assertFalse(vu, vu.contains("Durand"));
        assertNotEquals(aujourdhui, date());

        // The opposite swipe (dx +500) must bring back the first day and its date text.
        glisse(100, 600);
        assertFalse(affiche("07:00 Durand A.").contains("Petit"));
        assertTrue(aujourdhui.equals(date()));
    }

    @Test
    public void theDatePickerShowsThePickedDay() {
        affiche("07:00 Durand A.");
        shadowOf(agenda).clickMenuItem(R.id.menu_calendar);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar demain = Calendar.getInstance();
        demain.add(Calendar.DATE, 1);
        // DatePickerDialog months are zero-based like Calendar.MONTH, so the fields pass straight
        // through.
        picker.updateDate(demain.get(Calendar.YEAR), demain.get(Calendar.MONTH), demain.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Tomorrow shows Petit and not Durand, the same day the left swipe reaches.
        assertFalse(affiche("09:00 Petit C.").contains("Durand"));
    }
}
