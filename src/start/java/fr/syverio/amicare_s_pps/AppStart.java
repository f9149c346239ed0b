/*
 * Drives the app under Robolectric from its launch screen and provides helpers shared by the UI
 * tests. The helpers rest on attend, which runs the main looper and sleeps until a condition
 * holds, because syncs and server replies finish on other threads. suivante uses attend to catch
 * the next started activity. ecran and lignes turn view trees into plain text for printing and
 * assertions. Callers start the server and call wifi before building any activity, because the app
 * checks the kind of network it is on.
 */
package fr.syverio.amicare_s_pps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * The start: runs the app in its host, Robolectric, from its manifest, against the stand-in
 * server (mvn test -Dtest=AppStart, see README). It prints the launch screen; given
 * -Didentifiant=... -Dmdp=..., it logs in and prints the home screen it reaches.
 * Its helpers (waiting for the app, reading a screen) serve the tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        // The server is started before the launch screen is built, so the app finds it listening
        // from its first request.
        StandInServer.demarre();
        // Reports a connected Wi-Fi network, which makes Reseau.verif_lan return true.
        wifi();
        // setup runs create, start, post-create, resume and visible, so the screen is fully laid
        // out when printed.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        System.out.println("== " + launch.getClass().getSimpleName() + "\n" + ecran(launch));

        String identifiant = System.getProperty("identifiant");
        // Without an identifiant property, only the launch screen is printed.
        if (identifiant == null) {
            return;
        }
        ActivityController<MainActivity> main = connecte(launch, identifiant, System.getProperty("mdp", ""));
        // The home screen shows what its syncs wrote when it is shown again
        attend(() -> main.get().getFileStreamPath("util_infos.json").exists());
        // Pausing and resuming the same instance replays onResume without building a new activity.
        main.pause().resume();
        System.out.println("== " + main.get().getClass().getSimpleName() + "\n" + ecran(main.get()));
    }

    /** Logs in from the launch screen and opens the home screen that it starts. */
    public static ActivityController<MainActivity> connecte(LaunchActivity launch, String identifiant, String mdp) {
        ((EditText) launch.findViewById(R.id.et_connec_id)).setText(identifiant);
        ((EditText) launch.findViewById(R.id.et_connec_mdp)).setText(mdp);
        // The click starts the login. suivante then waits for the intent it produces, and
        // MainActivity is built from that intent so its extras are kept.
        launch.findViewById(R.id.btn_connec).performClick();
        return Robolectric.buildActivity(MainActivity.class, suivante(launch)).setup();
    }

    /** Taps the home button with that label and returns the screen it starts. */
    public static Intent bouton(MainActivity main, String libelle) {
        // Clearing the queue of started intents makes suivante return the one this tap causes, not
        // one left from earlier.
        shadowOf(main).clearNextStartedActivities();
        // The button is expected to be the first child of the label's parent. A label that is not
        // found gives null here, and the next line then throws.
        View libelle_vu = trouve(main.getWindow().getDecorView(), libelle);
        ((ViewGroup) libelle_vu.getParent()).getChildAt(0).performClick();
        return suivante(main);
    }

    /** The visible text view that shows that text, or null. */
    public static TextView trouve(View v, String texte) {
        // Searches depth-first: a view is checked before its children, and the first match in
        // child order wins.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(texte)) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView tv = trouve(((ViewGroup) v).getChildAt(i), texte);
                if (tv != null) {
                    return tv;
                }
            }
        }
        return null;
    }

    /** What each row of a list shows. */
    public static List<String> lignes(ListView liste) {
        List<String> lignes = new ArrayList<>();
        // The null test in the loop condition gives an empty list for a ListView that has no
        // adapter yet.
        for (int i = 0; liste.getAdapter() != null && i < liste.getAdapter().getCount(); i++) {
            StringBuilder sb = new StringBuilder();
            // The adapter builds each row from scratch with no view to reuse, and the row is then
            // flattened: title A and content B become "A|B".
            ecran(liste.getAdapter().getView(i, null, liste), sb);
            lignes.add(sb.toString().trim().replace('\n', '|'));
        }
        return lignes;
    }

    /** Waits until the list of that id shows that text, then gives its rows. */
    public static List<String> attendLignes(Activity ecran, int liste, String attendu) {
        // Joining all rows into one string lets a single contains check cover every row.
        attend(() -> ecran.findViewById(liste) != null && String.join("/", lignes((ListView) ecran.findViewById(liste))).contains(attendu));
        return lignes((ListView) ecran.findViewById(liste));
    }

    /** Opens the screen that the activity starts next. */
    public static <T extends Activity> T ouvre(Class<T> ecran, Activity depuis) {
        return Robolectric.buildActivity(ecran, suivante(depuis)).setup().get();
    }

    /** Taps a row of a list. */
    public static void clic(ListView liste, int position) {
        // The position is also passed as the row id.
        liste.performItemClick(liste.getAdapter().getView(position, null, liste), position, position);
    }

    /** Answers the latest question with its positive button. */
    public static void oui() {
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.support.v7.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        // Idling runs the work the click posted to the main thread before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the latest dialog shown. */
    public static String message() {
        TextView tv = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Returns null when the latest dialog has no message view, for example a dialog built
        // around a custom view.
        return tv == null ? null : tv.getText().toString();
    }

    /** The device is on the hospital's Wi-Fi. */
    public static void wifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the type and the connected state are looked at by Reseau.verif_lan.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main thread's tasks until the condition holds (20 s at most). */
    public static void attend(BooleanSupplier condition) {
        // The deadline is 20 000 ms from now. The condition is tested right after the first idle,
        // so a condition that already holds returns without sleeping.
        long fin = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > fin) {
                throw new AssertionError("the app did not get there in time");
            }
            try {
                // The sleep gives background threads, such as the app's network tasks and the
                // server, time to progress between looper runs.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next screen that the activity starts, once it does (permission requests aside). */
    public static Intent suivante(Activity activity) {
        // A one-slot array holds the result because a lambda cannot assign a local variable.
        Intent[] suivante = new Intent[1];
        // Each call takes the next intent off the queue. Intents without a component, such as
        // implicit ones, are consumed and skipped.
        attend(() -> (suivante[0] = shadowOf(activity).getNextStartedActivity()) != null && suivante[0].getComponent() != null);
        return suivante[0];
    }

    /** What a screen shows: the text and hints of its visible views, one per line. */
    public static String ecran(Activity activity) {
        StringBuilder sb = new StringBuilder();
        ecran(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void ecran(View v, StringBuilder sb) {
        // A hidden or gone view is skipped together with all of its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            // An empty field shows its hint instead, and an EditText is bracketed: an empty field
            // with hint "Name" prints "[Name]".
            CharSequence texte = tv.length() > 0 ? tv.getText() : tv.getHint();
            if (texte != null && texte.length() > 0) {
                sb.append(v instanceof EditText ? "[" + texte + "]" : texte).append('\n');
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ecran(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
