/*
 * Builds the settings screen from an XML preference resource, then fills parts of it at runtime: a
 * hospital list read from a stored JSON file, the APK file date, the last sync date, one checkbox
 * per custom button held by the Preferences singleton, and a logout entry shown only while
 * connected. Changing the language updates the locale and restarts the activity. Tapping the
 * version entry runs Version.VerifVersionTask with this fragment as delegate, and the response is
 * kept in res_rep. If the server version name differs and the user has not opted out, verif_perm
 * makes sure storage permission is granted before VersionDialog is shown. The dialog's download
 * button runs DlVersionTask, which saves the APK to external storage, deletes it unless its
 * signatures match the installed app, and otherwise opens the package installer.
 */
package fr.syverio.amicare_s_pps;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import controller.BoutonCust;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Constants;
import tools.Cust_Dial;
import tools.Data;
import tools.Misc;
import tools.Preferences;
import tools.Version;

/**
 * Serves as the delegate of the version check, so the server response arrives in
 * finish_verifVersionResponse.
 */
public class ParamFragment extends PreferenceFragment implements Version.VerifVersionResponse {

    /**
     * Set by verif_version and dismissed by finish_verifVersionResponse, so the callback depends
     * on verif_version having run first.
     */
    public Dialog p_dial;
    public Cust_Dial c_dial;
    /**
     * Rebuilt each time the prompt is shown, either by verif_perm or by
     * onRequestPermissionsResult.
     */
    public VersionDialog ver_dial;
    /**
     * Keeps the server response so the dialog can still be built after the permission prompt
     * returns.
     */
    public String res_rep;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findPreference call below, or those lookups find nothing.
        addPreferencesFromResource(R.xml.parametres);
        c_dial =  new Cust_Dial();
        final ListPreference p_langues            = (ListPreference) findPreference("pref_syncLangue");
        p_langues.setSummary(p_langues.getEntry());
        p_langues.setOnPreferenceChangeListener(p_langues_listener);


        try {
            final ListPreference p_hosp               = (ListPreference) findPreference("pref_syncHosp");
            // The file is parsed as a JSON array whose objects carry shp_nom as the display name
            // and sfo_ser as the numeric id; malformed content throws JSONException, which is
            // caught below and leaves the list as declared in XML.
            JSONArray l_form = new JSONArray(Data.lire(Constants.FILE_FORM_TYPE, getContext()));
            // With zero or one form type there is nothing to choose, so the else branch removes
            // the preference from the screen.
            if(l_form.length()>1)
            {
                CharSequence [] entries = new String[l_form.length()];
                CharSequence [] entryValues = new String[l_form.length()];
                for (int i=0; i<l_form.length(); i++) {
                    JSONObject form = l_form.getJSONObject(i);
                    entries[i] =  form.getString("shp_nom");
                    // ListPreference stores string values, so each id is converted, e.g. sfo_ser 7
                    // becomes "7".
                    entryValues[i]= Integer.toString(form.getInt("sfo_ser"));
                }
                p_hosp.setEntries(entries);
                p_hosp.setEntryValues(entryValues);
                // getEntry matches the stored value against the new entryValues; if no value
                // matches, the summary is null.
                p_hosp.setSummary(p_hosp.getEntry());

                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());
                // When the key was never saved, this reads "2", so setValue below runs only for an
                // explicitly stored "0".
                String def_prefs = sharedPrefs.getString("pref_syncHosp", "2");
                // A stored "0" is replaced by the default type "2", as in ListeFormTypeActivity.
                if(def_prefs.equals("0")){
                    p_hosp.setValue("2");
                }
                // The summary comes from a fixed table keyed by value; values not in the table get
                // their name from the entries above.
                p_hosp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object o) {
                    switch (o.toString())
                    {
                        case "2":
                            p_hosp.setSummary("Amicare Test Hospital");
                            break;
                        case "4":
                            p_hosp.setSummary("The first affiliated hospital Zhejiang University");
                            break;
                        case "5":
                            p_hosp.setSummary("Nanjing hospital");
                            break;
                        case "6":
                            p_hosp.setSummary("HANGZHOU FIRST PEOPLE HOSPITAL");
                            break;
                        case "7":
                            p_hosp.setSummary("NINGBO NO.2 HOSPITAL");
                            break;
                        case "8":
                            p_hosp.setSummary("TIANJIN FIRST CENTER HOSPITAL");
                            break;
                        case "9":
                            p_hosp.setSummary("TIANJIN THIRD CENTER HOSPITAL");
                            break;
                        case "10":
                            p_hosp.setSummary("ZHONGSHAN HOSPITAL XIAMEN UNIVERSITY");
                            break;
                        case "11":
                            p_hosp.setSummary("THE FIRST AFFILIATED HOSPITAL OF XI’AN MEDICAL UNIVERSITY");
                            break;
                        case "12":
                            p_hosp.setSummary("JINAN CENTRAL HOSPITAL");
                            break;
                        default:
                            // Finds the position of the new value among entryValues and shows the
                            // entry at that position, e.g. "3" at index 1 shows entries[1].
                            p_hosp.setSummary(p_hosp.getEntries()[p_hosp.findIndexOfValue(o.toString())]);
                            break;
                    }
                    // Returning true lets the framework persist the new value.
                    return true;
                }
            });}
            else{
                PreferenceScreen p_screen = getPreferenceScreen();
                p_screen.removePreference(p_hosp);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        try {
            Preference p_version          = findPreference("pref_syncVersion");

            final PackageManager pm = getActivity().getPackageManager();
            // Looks up the installed package by its fixed name; the modification time of its APK
            // file is the date shown in the summary.
            String dir_app = pm.getApplicationInfo("fr.syverio.amicare_s_pps", 0).sourceDir;
            File f_apk = new File(dir_app);
            long timeStamp = f_apk.lastModified();
            Date date = new Date(timeStamp);
            // Appends the date in parentheses to the summary declared in XML.
            p_version.setSummary(p_version.getSummary()+ " ( "+date.toLocaleString()+" ) ");
            p_version.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference arg0) {
                    // Tapping the entry starts a manual version check.
                    verif_version();
                    return true;
                }
            });

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Preference p_data             = findPreference("pref_syncData");
        // The last sync date is shown only once some sync has stored it; otherwise the XML summary
        // stays.
        if(prefs.contains("date_der_synchro"))
            p_data.setSummary(prefs.getString("date_der_synchro", ""));

        PreferenceScreen p_modules = (PreferenceScreen) findPreference("pref_syncModules");

        // Adds one checkbox per custom button; its key is the button's preference name, so the
        // framework saves the checkbox state under that key.
        for(int i=0; i<Preferences.recup_instance().getBtnCust().size();i++) {
            final BoutonCust btn    = Preferences.recup_instance().getBtnCust().get(i);
            CheckBoxPreference ckbox = new CheckBoxPreference(getActivity());

            ckbox.setKey(btn.nom_pref);
            // btn.texte is the name of a string resource, resolved at runtime into its id.
            ckbox.setTitle(getResources().getIdentifier(btn.texte, "string", getActivity().getPackageName()));
            // The default applies only while the key has no stored value.
            ckbox.setDefaultValue(btn.val_def);

            p_modules.addPreference(ckbox);
        }

        Preference p_deco             = findPreference("pref_deco");

        // The logout entry exists only while connected.
        if(!Misc.est_connect(getActivity())) {
            PreferenceScreen p_screen = getPreferenceScreen();
            p_screen.removePreference(p_deco);
        }else{
            p_deco.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference arg0) {
                    // Logs out, then closes the settings activity.
                    Misc.deconnexion(getActivity());
                    getActivity().finish();
                    return true;
                }
            });
        }

    }

    /**
     * Applies a newly chosen language code to the app's resources.
     */
    private Preference.OnPreferenceChangeListener p_langues_listener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            ListPreference pref = (ListPreference) preference;
            String code_langue = newValue.toString();
            // Shows the raw code, e.g. "fr", rather than the entry label; the next onCreate shows
            // the label again.
            pref.setSummary(code_langue);

            Locale locale = Locale.getDefault();
            // Picking the current default language only changes the summary; any other code
            // switches the locale and restarts.
            if(!locale.getLanguage().equals(code_langue)) {
                Configuration config = new Configuration();
                locale = new Locale(code_langue);
                // Changes the process-wide default locale and the base context's resources, so
                // text loaded after the restart uses the new language.
                Locale.setDefault(locale);
                config.locale = locale;
                getActivity().getBaseContext().getResources().updateConfiguration(config, null);
                redemarre();
            }

            return true;
        }
    };

    /**
     * Relaunches the activity with its own intent and finishes the current one, so every view is
     * rebuilt with the new resources.
     */
    private void redemarre() {
        Intent intent = getActivity().getIntent();
        startActivity(intent);
        getActivity().finish();
    }


    public void verif_version() {
        // Without a network nothing happens and no dialog appears.
        if (Misc.verifie_reseau(getActivity())) {
            p_dial = c_dial.aff_prog_dial(getActivity(), R.string.TR_PARAM_19);
            Version.VerifVersionTask task = new Version.VerifVersionTask();
            // The task calls finish_verifVersionResponse on this fragment and uses the activity as
            // its context.
            task.delegate = this;
            task.cont = getActivity();
            // From Honeycomb on, execute() runs AsyncTasks one at a time; the thread pool lets
            // this check start even while another task is busy.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        }
    }

    @Override
    public void finish_verifVersionResponse(String result) {
        // Relies on p_dial set by verif_version.
        p_dial.dismiss();
        res_rep = result;

        // A null or empty response, or "false" with any surrounding spaces, means there is no
        // version information, so nothing is shown.
        if (result != null && !result.isEmpty() && !result.trim().contentEquals("false")) {
            try {
                JSONObject json_rep = new JSONObject(result);
                String json_version = json_rep.getString("svm_version");
                String cour_version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0 ).versionName;
                // Any difference in version name triggers the prompt, not only a higher one, e.g.
                // server "2.1" against installed "2.0".
                if(json_version.equals(cour_version)== false)
                {
                    SharedPreferences prefs = getActivity().getSharedPreferences(Constants.PREFS_VER, Context.MODE_PRIVATE);
                    // deja_notif is set by the "do not show" checkbox in VersionDialog; once true,
                    // this path never shows the prompt again.
                    boolean deja_notif = prefs.getBoolean("deja_notif", false);
                    if(deja_notif == false)
                        verif_perm();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Offers two actions: download dismisses the dialog and starts the download, and OK closes it,
     * first saving the opt-out if the checkbox is ticked.
     */
    public class VersionDialog extends Dialog
            implements
            View.OnClickListener {


        public Activity act;
        Context mContext;
        String mVersion;


        public VersionDialog(Context context, String version) {
            super(context);
            mContext = context;
            mVersion = version;

        }


        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The layout must contain bt_download, bt_ok and cb_notshow, because their views are
            // looked up by id here and in onClick.
            setContentView(View.inflate(mContext, R.layout.version_dial, null));
            Button btn_download =(Button) findViewById(R.id.bt_download);
            btn_download.setOnClickListener(this);

            Button btn_ok =(Button) findViewById(R.id.bt_ok);
            btn_ok.setOnClickListener(this);


        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_download:
                {
                    this.dismiss();
                    // Uses the context given at construction, the activity, for both the progress
                    // dialog and the download task.
                    ParamFragment.init_download_version(mContext);
                    break;
                }
                case R.id.bt_ok:
                {
                    CheckBox cb_notshow = (CheckBox) findViewById(R.id.cb_notshow);
                    if(cb_notshow.isChecked())
                    {
                        // Uses the same file and key that finish_verifVersionResponse reads.
                        SharedPreferences prefs = mContext.getSharedPreferences(Constants.PREFS_VER, Context.MODE_PRIVATE);
                        SharedPreferences.Editor edt = prefs.edit();
                        edt.putBoolean("deja_notif", true);
                        edt.apply();
                    }
                    this.dismiss();
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Prepares a horizontal progress dialog, which the task shows in onPreExecute, and downloads
     * from HOST followed by "/" and NOM_BIN.
     */
    protected static void init_download_version(final Context cont) {
        final ProgressDialog pd = new ProgressDialog(cont);
        pd.setMessage(cont.getResources().getString(R.string.TR_VERSION_5));
        // Determinate mode, with 0 to 100 fed by onProgressUpdate.
        pd.setIndeterminate(false);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        final DlVersionTask downloadTask = new DlVersionTask(cont, pd);
        downloadTask.execute(Constants.HOST + "/" + Constants.NOM_BIN);

    }


    /**
     * From Marshmallow, storage permission is checked at runtime; if it is missing, permission is
     * requested and the dialog is shown from onRequestPermissionsResult once granted. On older
     * versions permission is granted at install, so the dialog is shown at once.
     */
    public void verif_perm(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                final String[] PERMISSION_STORAGE = {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                // Request code 1; the result handler does not read the code.
                this.requestPermissions(PERMISSION_STORAGE,
                        1);
                this.requestPermissions(PERMISSION_STORAGE,
                        1);
            } else {
                ver_dial = new VersionDialog(getActivity(), res_rep);
                ver_dial.act = getActivity();
                ver_dial.setTitle(R.string.TR_VERSION_4);
                // Skips the dialog when the activity is finishing, since its window may already be
                // gone.
                if(getActivity().isFinishing() == false)
                    ver_dial.show();
            }
        } else {
            ver_dial = new VersionDialog(getActivity(), res_rep);
            ver_dial.act = getActivity();
            ver_dial.setTitle(R.string.TR_VERSION_4);
            if(getActivity().isFinishing() == false)
                ver_dial.show();
        }
    }

    /**
     * Results follow the order of the requested array, so index 0 is the read permission; the
     * write permission is therefore checked again directly before the dialog is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String permissions[],@NonNull int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                ver_dial = new VersionDialog(getActivity(), res_rep);
                ver_dial.act = getActivity();
                ver_dial.setTitle(R.string.TR_VERSION_4);
                if(getActivity().isFinishing() == false)
                    ver_dial.show();
            }
        }
    }


    /**
     * Static, so it keeps no reference to the fragment, only the context and dialog passed in.
     * onPostExecute treats a null result as success; doInBackground returns a message string for
     * an HTTP error, a download error or a signature mismatch.
     */
    private static class DlVersionTask extends AsyncTask<String, Integer, String> {

        private Context context;
        private ProgressDialog pd;

        public DlVersionTask(Context context, ProgressDialog l_pd) {
            this.context = context;
            this.pd = l_pd;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work starts.
            pd.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            pd.setIndeterminate(false);
            // The percentage itself is computed in doInBackground.
            pd.setMax(100);
            pd.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            try{
                pd.dismiss();
                if (result == null) {
                    SharedPreferences prefs = this.context.getSharedPreferences(Constants.PREFS_CNX, Context.MODE_PRIVATE);
                    // Clears nv_ver_notif_ok in PREFS_CNX before launching the installer.
                    prefs.edit().putBoolean("nv_ver_notif_ok", false).apply();

                    Intent intent;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Same path that doInBackground wrote to and verified.
                        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AmiCare/" + Constants.NOM_BIN);
                        Uri contentUri = FileProvider.getUriForFile(this.context, this.context.getApplicationContext().getPackageName() + ".provider" , file);
                        intent = new Intent(Intent.ACTION_INSTALL_PACKAGE).setDataAndType(contentUri, "application/vnd.android.package-archive");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {

                        String destination = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AmiCare/";
                        String fileName = Constants.NOM_BIN;
                        destination += fileName;

                        // Before Nougat, a plain file URI with ACTION_VIEW is enough for the
                        // installer.
                        Uri uri = Uri.parse("file://" + destination);

                        intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    this.context.startActivity(intent);
                }
            }
            catch (Exception e){
            // Any exception while dismissing the dialog or launching the installer is logged and
            // reported in a toast.
            Log.i("ERREUR:" , e.getMessage());
            Toast tt = Toast.makeText(this.context,  "Erreur dans le post execute", Toast.LENGTH_LONG);
            tt.show();
            }

        }

        // doInBackground runs on a thread without a looper, so its messages are shown on the main one
        private void affiche(final String msg) {
            // Posts to the main looper so the toast is created on the UI thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        protected String doInBackground(String... sUrl) {
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off; the outer finally
            // releases it on every exit, including the early returns inside the inner try.
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            wakeLock.acquire();

            try {
                InputStream input = null;
                OutputStream output = null;
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(sUrl[0]);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();

                    // A non-200 status returns text such as "404 Not Found", which onPostExecute
                    // treats as failure, so nothing is installed.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return connection.getResponseCode() + " " + connection.getResponseMessage();
                    }

                    // Is -1 when the server sends no length; progress is then never published and
                    // the bar stays at 0.
                    int fileLength = connection.getContentLength();

                    input = connection.getInputStream();
                    File amc_dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AmiCare/");
                    // If the folder cannot be created, the FileOutputStream below throws and the
                    // catch reports it.
                    amc_dir.mkdirs();
                    File f_amc = new File(amc_dir, Constants.NOM_BIN);
                    output = new FileOutputStream(f_amc);

                    byte data[] = new byte[4096];
                    long total = 0;
                    int count;
                    // Reads in 4096-byte chunks until read returns -1 at end of stream.
                    while ((count = input.read(data)) != -1) {

                        if (isCancelled()) {
                            input.close();
                            return null;
                        }

                        total += count;

                        if (fileLength > 0)
                        {
                            // Multiplies before dividing in long arithmetic, so small chunks still
                            // register, e.g. total 2048 of 8192 gives 25.
                            publishProgress((int) (total * 100 / fileLength));
                        }

                        output.write(data, 0, count);
                    }
                } catch (Exception e) {
                    // Closes the progress dialog and returns the exception text, so no installer
                    // is launched.
                    pd.dismiss();
                    affiche("Erreur dans le process d enregistrement du fichier");
                    return e.toString();
                } finally {
                    // The streams are closed before verification, so the file is complete on disk
                    // when it is read.
                    try {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();
                    }
                    catch (Exception e){
                        affiche("Erreur dans le finally");}

                    if (connection != null)
                        connection.disconnect();
                }

                // Verification reads the same file that was just written.
                File f_apk = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AmiCare/", Constants.NOM_BIN);
                // A mismatching file is deleted and a message returned, so nothing is installed.
                if (!signature_conforme(f_apk)) {
                    f_apk.delete();
                    return "Signature invalide";
                }
            } catch (Exception e) {
                // Exceptions outside the inner try, such as those raised during verification, are
                // reported in a toast.
                affiche("Erreur dans le do in background");
            } finally {
                wakeLock.release();
            }
            return null;
        }

        /**
         * Returns true only if the archive parses, has at least one signature, declares this app's
         * package name, and its set of signatures equals the installed app's set; the HashSet
         * comparison ignores order and duplicates.
         */
        private boolean signature_conforme(File file) {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            try {
                Signature[] installe = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
                return installe != null
                        && new HashSet<>(Arrays.asList(installe)).equals(new HashSet<>(Arrays.asList(archive.signatures)));
            } catch (PackageManager.NameNotFoundException e) {
                // If the app's own package info cannot be read, the archive counts as not
                // matching.
                return false;
            }
        }
    }

}
