/*
 * Tests the settings screen reached from the doctor's home screen. parametres clicks the settings
 * button, builds ParamActivity from the intent that click started, and returns the ParamFragment
 * held in the content view. choisit and clique change preferences by calling their listeners as
 * the dialogs would, and the effects are checked on freshly built activities. Each test forces the
 * default locale to French, and tearDown restores it along with closing the WAMP connection,
 * because the language checks read screen text and Locale is global to the JVM. Storage
 * permissions are granted up front for the version download.
 */
package fr.syverio.amicare_s_pps;

import static fr.syverio.amicare_s_pps.AppStart.attend;
import static fr.syverio.amicare_s_pps.AppStart.attendLignes;
import static fr.syverio.amicare_s_pps.AppStart.ecran;
import static fr.syverio.amicare_s_pps.AppStart.suivante;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;

import standin.StandInServer;
import tools.Data;
import tools.Sync;

@RunWith(RobolectricTestRunner.class)
public class ParametresTest {
    /**
     * Captured when the test instance is created, before setUp changes the locale, so tearDown can
     * put the original back.
     */
    private final Locale locale = Locale.getDefault();
    private StandInServer server;
    private MainActivity main;

    @Before
    public void setUp() {
        Locale.setDefault(Locale.FRENCH);
        server = StandInServer.demarre();
        AppStart.wifi();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        Sync.disconnect_wamp();
        Locale.setDefault(locale);
    }

    private void accueil() {
        main = MainActivityTest.accueil("dupont", "medecin1").get();
        // Waits for form_type.json, so the synced data that the settings and form screens read is
        // on disk before a test starts.
        attend(() -> Data.existe("form_type.json", main));
    }

    private ParamFragment parametres() {
        main.findViewById(R.id.bt_config).performClick();
        // suivante(main) supplies the intent the click started, so ParamActivity receives the same
        // extras as in the app.
        ParamActivity p = Robolectric.buildActivity(ParamActivity.class, suivante(main)).setup().get();
        return (ParamFragment) p.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void choisit(ListPreference p, String valeur) {
        // What the list's dialog does with the user's choice
        if (p.getOnPreferenceChangeListener() == null || p.getOnPreferenceChangeListener().onPreferenceChange(p, valeur)) {
            p.setValue(valeur);
        }
    }

    private static void clique(Preference p) {
        // Throws NullPointerException when the preference has no click listener, so a missing
        // handler fails the test.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
    }

    @Test
    public void theChosenLanguageHoldsNowAndAtTheNextStart() {
        accueil();
        ParamFragment f = parametres();
        choisit((ListPreference) f.findPreference("pref_syncLangue"), "en");
        // Rebuilt from the intent ParamActivity started after the language change, so its titles
        // come out in English.
        ParamActivity relance = Robolectric.buildActivity(ParamActivity.class, suivante(f.getActivity())).setup().get();
        ParamFragment en = (ParamFragment) relance.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("App version", en.findPreference("pref_syncVersion").getTitle().toString());

        // Started again: the home screen is in English
        Locale.setDefault(Locale.FRENCH);
        MainActivity encore = Robolectric.buildActivity(MainActivity.class).setup().get();
        String vu = ecran(encore);
        assertTrue(vu, vu.contains("Settings") && vu.contains("Diary") && !vu.contains("Paramètres"));

        // And back to French
        choisit((ListPreference) en.findPreference("pref_syncLangue"), "fr");
        MainActivity fr = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(ecran(fr).contains("Paramètres"));
    }

    @Test
    public void theHospitalFiltersTheFormsAndNamesTheWelcome() {
        accueil();
        ParamFragment f = parametres();
        ListPreference hop = (ListPreference) f.findPreference("pref_syncHosp");
        // Value 2 is the doctor's hospital before any change.
        assertEquals("2", hop.getValue());
        choisit(hop, "4");
        MainActivity encore = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A freshly built home screen names the chosen hospital under the welcome line.
        assertTrue(ecran(encore), ecran(encore).contains("Bienvenue Jean Dupont\n(Hôpital Saint-Louis)"));
        ListeFormActivity formulaires = Robolectric.buildActivity(ListeFormActivity.class).setup().get();
        // Exactly one line containing HSL- is expected in the form list once hospital 4 is chosen.
        assertEquals(1, attendLignes(formulaires, R.id.list_form, "HSL-").size());
        assertTrue(formulaires.getTitle().toString().endsWith(" - Hôpital Saint-Louis"));
    }

    @Test
    public void aNewerVersionIsOfferedAndAForeignArchiveRefused() {
        // A higher version on the server makes the home screen offer an update after login.
        server.etat.set("version", com.fasterxml.jackson.databind.node.TextNode.valueOf("1.1"));
        accueil();
        attend(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.bt_download) != null);
        Dialog version = ShadowDialog.getLatestDialog();
        version.findViewById(R.id.bt_download).performClick();

        // The download arrives, then the archive, not this app signed alike, is deleted and not installed
        attend(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress() == 100
                && !ShadowDialog.getLatestDialog().isShowing());
        // The downloaded archive does not match the installed app's signature, so it is removed
        // from storage.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "AmiCare/AmiCarePPS.apk").exists());
        Intent i;
        // Drains every intent started so far; none of them may be an install request.
        while ((i = shadowOf(main).getNextStartedActivity()) != null) {
            assertFalse(Intent.ACTION_INSTALL_PACKAGE.equals(i.getAction()));
        }

        // From the settings, a download that can't be written says so
        ParamFragment f = parametres();
        File dossier = new File(Environment.getExternalStorageDirectory(), "AmiCare");
        // If the folder still held files, delete would fail, createNewFile would return false, and
        // the assertion would stop the test.
        dossier.delete();
        // A plain file where the folder should be makes writing the download fail.
        try { assertTrue(dossier.createNewFile()); } catch (java.io.IOException e) { throw new AssertionError(e); }
        clique(f.findPreference("pref_syncVersion"));
        attend(() -> ShadowDialog.getLatestDialog().findViewById(R.id.bt_download) != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_download).performClick();
        // The toast text is compared exactly as written, whatever the locale.
        attend(() -> "Erreur dans le process d enregistrement du fichier".equals(ShadowToast.getTextOfLatestToast()));

        // "Don't show again" stops the later prompts
        clique(f.findPreference("pref_syncVersion"));
        attend(() -> ShadowDialog.getLatestDialog().findViewById(R.id.cb_notshow) != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog encore = ShadowDialog.getLatestDialog();
        ((CheckBox) encore.findViewById(R.id.cb_notshow)).setChecked(true);
        encore.findViewById(R.id.bt_ok).performClick();
        // Ticking the box and pressing OK stores deja_notif in prefs_ver.
        assertTrue(main.getSharedPreferences("prefs_ver", 0).getBoolean("deja_notif", false));
    }

    @Test
    public void equalVersionsOfferNothingAndTheLastSyncIsShown() {
        accueil();
        // Written straight into the default preferences, so the summary can be compared with a
        // known value.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("date_der_synchro", "15-12-2026 10:30").apply();
        ParamFragment f = parametres();
        clique(f.findPreference("pref_syncVersion"));
        // With equal versions, the check dialog closes and never shows a download button.
        attend(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.bt_download));
        assertEquals("15-12-2026 10:30", f.findPreference("pref_syncData").getSummary().toString());
    }

    @Test
    public void aModuleUntickedHidesItsHomeButton() {
        accueil();
        PreferenceScreen modules = (PreferenceScreen) parametres().findPreference("pref_syncModules");
        // Seven modules, one for each home-screen button checked in MainActivityTest.
        assertEquals(7, modules.getPreferenceCount());
        CheckBoxPreference videos = (CheckBoxPreference) modules.findPreference("pref_btn_videos");
        assertEquals("Vidéos", videos.getTitle().toString());
        // Unticking writes the preference at once, and the home screen built next reads it.
        videos.setChecked(false);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(ecran(c.get()).contains("Vidéos"));
        videos.setChecked(true);
        // The resume reads the preference again and brings the button back.
        c.pause().resume();
        assertTrue(ecran(c.get()).contains("Vidéos"));
    }

    @Test
    public void loggingOutForgetsTheUser() {
        accueil();
        // Waits for a chat file, so the test can show that logging out deletes it as well.
        attend(() -> Data.existe("chat_dial_1.json", main));
        ParamFragment f = parametres();
        clique(f.findPreference("pref_deco"));
        // Logging out finishes the settings screen and starts the login screen.
        assertTrue(f.getActivity().isFinishing());
        assertEquals(LaunchActivity.class.getName(), suivante(f.getActivity()).getComponent().getClassName());
        assertFalse(main.getSharedPreferences("prefs_cnx", 0).contains("identifiant"));
        assertFalse(Data.existe("util_infos.json", main));
        assertFalse(Data.existe("chat_dial_1.json", main));

        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // With no stored user, the launch screen stays put and starts nothing, and the identifier
        // field is empty.
        assertNull(shadowOf(launch).getNextStartedActivity());
        assertEquals("", ((TextView) launch.findViewById(R.id.et_connec_id)).getText().toString());
    }
}
