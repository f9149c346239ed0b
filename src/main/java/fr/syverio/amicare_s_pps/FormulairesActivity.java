/*
 * Shows a form page in a WebView, either fetched from the host or, without network, taken from
 * cached HTML copies in the app's files directory. Online, a known form id is loaded directly.
 * Otherwise FormDerTask asks the server about the last form of the type, the user confirms, and
 * CreerFormTask creates a form whose returned id is then loaded. Each online load also starts
 * recup_form, whose two SyncFormTask downloads refresh the English and Chinese caches and set the
 * preference flags that offline loading requires. The page calls back through the "app" bridge to
 * flag edits, switch language, leave, or submit, and a submit saves the form into the
 * non-transmitted list before returning to ListeFormActivity.
 */
package fr.syverio.amicare_s_pps;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Constants;
import tools.Data;
import tools.Format;
import tools.Misc;
import tools.Reseau;

public class FormulairesActivity extends AppCompatActivity {

    /**
     * The %d is filled with id_hosp and the result is appended to Constants.HOST. For example,
     * id_hosp 3 gives "/form/3/biom.php".
     */
    private final String FORM_URL = "/form/%d/biom.php";
    /**
     * Cache files in getFilesDir(), written by SyncFormTask and read by charge_off_form.
     * Constants.LANG_ZH selects the _zh file and every other language value selects the English
     * one.
     */
    private final String FORM_FILE = "biom_form_en.php";
    private final String FORM_FILE_ZH = "biom_form_zh.php";

    /**
     * Shared by onCreate, the dialog listener, the tasks and the bridge, which all load pages into
     * it.
     */
    WebView webView;
    private Intent intent;
    /**
     * Set only by the bridge's modif_form and never cleared here; while it is true, leaving the
     * page asks for confirmation first.
     */
    private boolean modif = false;

    /**
     * Set once in onCreate by recup_hosp_med; 0 when no form type matched. Every form URL uses it.
     */
    private int id_hosp;
    /**
     * Either empty or "form_type=N". It always follows a "&", so without the extra a URL ends in
     * "&", e.g. "...?id_form=12&".
     */
    private String param_type;

    //privé pour boite de dialogue bouton return
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setClass(FormulairesActivity.this, ListeFormActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        }
    };

    /**
     * Used by the dialog FormDerTask shows. Yes creates a new form on the server and prepares the
     * WebView to show it; No closes the activity.
     */
    DialogInterface.OnClickListener valid_dial_listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    // Assigned before the task starts, so whichever of the page-finished client or
                    // CreerFormTask's failure branch runs later dismisses this dialog.
                    charge_dial = ProgressDialog.show(FormulairesActivity.this, "", getResources().getString(R.string.TR_FORMS_23));
                    SharedPreferences id_pref = getSharedPreferences(Constants.PREFS_CNX, MODE_PRIVATE);
                    // 0 when no account id has been stored.
                    int id = id_pref.getInt("id_compte", 0);
                    String pat_id = intent.getStringExtra("pat_id");

                    CreerFormTask creer_form = new CreerFormTask();
                    creer_form.emet = id;
                    creer_form.pat = pat_id;
                    creer_form.form_type = intent.getIntExtra("formtype", 0);
                    creer_form.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    // onPostExecute runs on the UI thread only after this click handler returns,
                    // so this client is in place before CreerFormTask loads the new page.
                    webView.setWebViewClient(new WebViewClient() {
                        public void onPageFinished(WebView view, String url) {
                            charge_dial.dismiss();
                        }
                    });
                    // Pages loaded afterwards reach the bridge under the name "app".
                    webView.addJavascriptInterface(new WebViewJavaScriptInterface(FormulairesActivity.this), "app");

                    recup_form();

                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    finish();
                    break;
            }
        }
    };

    /**
     * The current progress dialog; each loading path reassigns it and a page-finished client or a
     * task result dismisses it.
     */
    private ProgressDialog charge_dial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_formulaires);

        intent = getIntent();
        //webview form
        webView = (WebView) findViewById(R.id.wv_form);
        webView.setWebChromeClient(new WebChromeClient());
        // The page's own scripts and the "javascript:" calls made from charge_off_form need
        // JavaScript.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);

        //chercher la valeur de retour
        boolean transmis = true;
        if (intent.hasExtra("form"))
            transmis = intent.getBooleanExtra("transmis", true);

        param_type = "";
        if (intent.hasExtra("formtype"))
            param_type = "form_type=" + intent.getIntExtra("formtype", 0);

        id_hosp = recup_hosp_med();

        // Three cases: online with a form id loads it from the host; online without an id asks the
        // server for the last form first; otherwise the cached page is used.
        if (Misc.verifie_reseau(this) && transmis) {
            //d'abord checker le type de requete envoyé
            if (intent.hasExtra("form")) {
                charge_dial = ProgressDialog.show(this, "", getResources().getString(R.string.TR_FORMS_23));

                // Example: HOST + "/form/3/biom.php?id_form=12&form_type=5".
                webView.loadUrl(Constants.HOST + String.format(FORM_URL, id_hosp) +
                        "?id_form=" + intent.getIntExtra("form", 0) +
                        "&" + param_type);

                // WebView loading is asynchronous, so setting the client right after loadUrl still
                // catches the finished page and its dismiss.
                webView.setWebViewClient(new WebViewClient() {
                    public void onPageFinished(WebView view, String url) {
                        charge_dial.dismiss();
                    }
                });
                webView.addJavascriptInterface(new WebViewJavaScriptInterface(this), "app");

                recup_form();
            } else {
                charge_dial = ProgressDialog.show(this, "", getResources().getString(R.string.TR_WAIT));

                // The progress dialog shown above is dismissed in FormDerTask.onPostExecute.
                FormDerTask form_der = new FormDerTask();
                form_der.form_type = intent.getIntExtra("formtype", 0);
                form_der.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            // Offline always opens the English cache first. A form id reopens that stored draft,
            // and -1 gives a blank form.
            if (intent.hasExtra("form"))
                charge_off_form(intent.getIntExtra("form", -1), Constants.LANG_EN);
            else
                charge_off_form(-1, Constants.LANG_EN);
        }
    }

    /**
     * Scans the form-type list read through Data.lire and returns sfo_hosp of the entry whose
     * sfo_ser equals the "formtype" extra. The last match wins, and the result is 0 when nothing
     * matches or the JSON fails to parse. Example: [{"sfo_ser":5,"sfo_hosp":3}] with formtype 5
     * returns 3.
     */
    public int recup_hosp_med() {
        int ret = 0;

        try {
            //je recherche l'hôpital associé au type de formulaire
            JSONArray l_form = new JSONArray(Data.lire(Constants.FILE_FORM_TYPE, this));
            for (int i = 0; i < l_form.length(); i++) {
                JSONObject form = l_form.getJSONObject(i);
                if (form.getInt("sfo_ser") == intent.getIntExtra("formtype", 0)) {
                    ret = form.getInt("sfo_hosp");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Loads the cached page for langue and, once it has finished, pushes offline mode, the draft's
     * content, the sender and the patient into it. It is also reached from the bridge's
     * change_lang, so switching language reloads the same draft in the other cache. id_form -1
     * means a blank form.
     */
    private void charge_off_form(int id_form, int langue) {
        try {
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

            // Both flags are set only by successful SyncFormTask writes, so both languages must
            // have been downloaded at least once. Otherwise an alert is shown and the activity
            // closes.
            if (sharedPref.getBoolean("form_zh_offline", false) && sharedPref.getBoolean("form_en_offline", false)) {
                JSONObject form_cour = null;

                Log.i("form to load", String.valueOf(id_form));
                if (id_form != -1) {
                    //il faut recup les form non-transmis puis en deduire le fichier
                    if (Data.existe(Constants.FILE_FORM_NT, this)) {
                        JSONArray l_form_nt = new JSONArray(Data.lire(Constants.FILE_FORM_NT, this));
                        if (l_form_nt.length() > 0) {
                            for (int i = 0; i < l_form_nt.length(); i++) {
                                JSONObject form_nt = l_form_nt.getJSONObject(i);
                                // The last draft whose sfh_ser equals id_form wins. If none
                                // matches, form_cour stays null and the page opens blank.
                                if (form_nt.getInt("sfh_ser") == id_form)
                                    form_cour = form_nt;
                            }
                        }
                    }
                }

                // Final copy so the anonymous client below can capture it.
                final JSONObject form_a_repr = form_cour;

                File file = null;
                BufferedReader br = null;

                File amc_dir = getFilesDir();
                if (langue == Constants.LANG_ZH) {
                    file = new File(amc_dir, FORM_FILE_ZH);
                    br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                } else {
                    file = new File(amc_dir, FORM_FILE);
                    br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                }

                String line = "";
                String fileCont = line;
                // readLine strips line ends, so each line is rejoined with "\n" to keep the page's
                // scripts intact.
                while ((line = br.readLine()) != null)
                    fileCont += line + "\n";
                br.close();

                charge_dial = ProgressDialog.show(this, "", getResources().getString(R.string.TR_FORMS_23));

                webView.loadData(fileCont, "text/html; charset=UTF-8", null);

                // Each "javascript:" URL runs a function of the loaded page, in this order, after
                // loading has finished.
                webView.setWebViewClient(new WebViewClient() {
                    public void onPageFinished(WebView view, String url) {
                        charge_dial.dismiss();

                        webView.loadUrl("javascript:set_horsligne(1)");

                        if (form_a_repr != null) {
                            try {
                                // Backslashes are escaped before quotes so the quote escapes are
                                // not doubled, letting the JSON sit inside a double-quoted JS
                                // string. For example, {"a":"b"} becomes "{\"a\":\"b\"}".
                                webView.loadUrl("javascript:charge_donnees(\"" + form_a_repr.getJSONObject("sfh_content").toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\")");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        SharedPreferences id_pref = getSharedPreferences(Constants.PREFS_CNX, MODE_PRIVATE);
                        // The sender defaults to 0 when no account id is stored.
                        int id = id_pref.getInt("id_compte", 0);

                        webView.loadUrl("javascript:aj_emet('" + id + "')");

                        // The patient is only pushed when the opening intent carried pat_id.
                        if (getIntent().hasExtra("pat_id")) {
                            String pat_id = getIntent().getStringExtra("pat_id");
                            webView.loadUrl("javascript:aj_pat(\"" + pat_id + "\");");
                        }
                    }
                });

                webView.addJavascriptInterface(new WebViewJavaScriptInterface(this), "app");
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.TR_FORMS_8))
                        .setCancelable(true)
                        .setPositiveButton(getResources().getString(R.string.TR_OK), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.dismiss();
                                finish();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        //return à la liste des formulaire
        if (modif) {
            aff_warning_ret();
        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(this, ListeFormActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press counts (repeat count 0), so holding the key does not open several
        // dialogs.
        if ((Integer.parseInt( Build.VERSION.SDK ) > 5)
                && (keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {

            // Unlike onBackPressed, an unedited page also asks for confirmation when
            // Reseau.verif_co reports no connection.
            if(modif)
                aff_warning_ret();
            else{
                if(Reseau.verif_co(FormulairesActivity.this)) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setClass(FormulairesActivity.this, ListeFormActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
                else {
                    aff_warning_ret();
                }
            }

            // Returning true consumes the event, so the default back handling does not run as
            // well.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The Yes and No answers are handled by dialogClickListener.
     */
    public void aff_warning_ret(){
        new android.support.v7.app.AlertDialog.Builder(FormulairesActivity.this)
                .setMessage(R.string.TR_FORMS_24)
                .setPositiveButton(R.string.TR_OUI, dialogClickListener)
                .setNegativeButton(R.string.TR_NON, dialogClickListener).show();
    }

    /**
     * The two downloads run in parallel on the thread pool and each writes its own file and flag,
     * so one language can be refreshed while the other fails.
     */
    private void recup_form() {
        //lancer la tache de synchronisation des fichiers de formulaire
        SyncFormTask sync_form_en = new SyncFormTask();
        sync_form_en.langue = Constants.LANG_EN;
        sync_form_en.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        SyncFormTask sync_form_zh = new SyncFormTask();
        sync_form_zh.langue = Constants.LANG_ZH;
        sync_form_zh.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //recup html from asset
    private String readAsset(String filename) {
        BufferedReader reader = null;
        String ret = "";

        try {
            reader = new BufferedReader(
                    new InputStreamReader(getAssets().open(filename), "UTF-8"));

            // do reading, usually loop until end of file reading
            String mLine;
            while ((mLine = reader.readLine()) != null) {
                //process line
                ret += mLine;
            }
        } catch (IOException e) {
            //log the exception
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    //log the exception
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    class SyncFormTask extends AsyncTask<URL, Integer, String> {
        /**
         * Defaults to English in the constructor; callers set it before execute.
         */
        public int langue;

        public SyncFormTask() {
            langue = Constants.LANG_EN;
        }

        // Do the long-running work in here
        protected String doInBackground(URL... url) {

            String rep = null;
            try {
                // Example: HOST + "/form/3/biom.php?lang=" + langue + "&form_type=5".
                URL url_con = new URL(Constants.HOST + String.format(FORM_URL, id_hosp) + "?lang=" + langue + "&" + param_type);
                HttpURLConnection cnx = (HttpURLConnection) url_con.openConnection();
                cnx.setRequestMethod("GET");
                cnx.setDoInput(true);
                cnx.connect();

                // Only HTTP 200 gives a non-null result; other codes and IO errors leave rep null,
                // which keeps the old cache.
                if (cnx.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    rep = "";

                    BufferedReader br = new BufferedReader(new InputStreamReader(cnx.getInputStream(), "UTF-8"));
                    String line;
                    // the page's scripts need their line breaks
                    while ((line = br.readLine()) != null) {
                        rep += line + "\n";
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return rep;
        }

        // This is called when doInBackground() is finished
        protected void onPostExecute(final String rep) {
            //pas de formulaire recupere : garder les fichiers existants
            if (rep == null)
                return;

            // Runs on the UI thread. It overwrites the cache file for langue, then sets that
            // language's offline flag; apply writes the flag in the background.
            try {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(FormulairesActivity.this);
                SharedPreferences.Editor editor = sharedPref.edit();

                File file = null;
                OutputStreamWriter out = null;
                FileOutputStream fos = null;

                //creer fichiers form en recup form
                File amc_dir = FormulairesActivity.this.getFilesDir();
                if (langue == Constants.LANG_ZH) {
                    file = new File(amc_dir, FORM_FILE_ZH);
                    fos = new FileOutputStream(file);
                    out = new OutputStreamWriter(fos, "UTF-8");
                    out.write(rep);
                    out.close();

                    editor.putBoolean("form_zh_offline", true);
                    editor.apply();
                } else {
                    file = new File(amc_dir, FORM_FILE);
                    fos = new FileOutputStream(file);
                    out = new OutputStreamWriter(fos, "UTF-8");
                    out.write(rep);
                    out.close();

                    editor.putBoolean("form_en_offline", true);
                    editor.apply();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * POSTs {"emetteur": account id, "patient": pat_id} to WS_BASE_FORM formatted with the form
     * type. The response body is then used as the new form's id.
     */
    class CreerFormTask extends AsyncTask<URL, Integer, String> {
        public int emet;
        public String pat;
        public int form_type;

        // Do the long-running work in here
        protected String doInBackground(URL... url) {

            String rep = null;
            try {
                URL url_con = new URL(Constants.HOST + String.format(Constants.WS_BASE_FORM, form_type));
                HttpURLConnection cnx = (HttpURLConnection) url_con.openConnection();
                cnx.setRequestMethod("POST");
                cnx.setDoInput(true);
                cnx.setDoOutput(true);
                cnx.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                cnx.connect();

                JSONObject params = new JSONObject();
                params.put("emetteur", emet);
                params.put("patient", pat);

                Log.i("test", params.toString());

                OutputStream os = cnx.getOutputStream();
                os.write(params.toString().getBytes("UTF-8"));
                os.close();

                //maintenant lire la reponse de la requete

                if (cnx.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    rep = "";

                    BufferedReader br = new BufferedReader(new InputStreamReader(cnx.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = br.readLine()) != null) {
                        rep += line;
                    }
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }

            return rep;
        }

        // This is called when doInBackground() is finished
        protected void onPostExecute(final String rep) {
            // On failure the progress dialog is closed and an error message shown; the activity
            // stays open.
            if (rep == null) {
                charge_dial.dismiss();
                new android.support.v7.app.AlertDialog.Builder(FormulairesActivity.this).setMessage(R.string.TR_ERR_MSG).setPositiveButton(R.string.TR_OK, null).show();
                return;
            }
            // Example: a body of "42" loads HOST + "/form/3/biom.php?id_form=42&form_type=5".
            webView.loadUrl(Constants.HOST + String.format(FORM_URL, id_hosp) +
                    "?id_form=" + rep +
                    "&" + param_type);
        }
    }

    /**
     * GETs WS_DER_FORM for the form type. The body is either a JSON object describing the last
     * form or "false".
     */
    class FormDerTask extends AsyncTask<URL, Integer, String> {

        public int form_type;

        // Do the long-running work in here
        protected String doInBackground(URL... url) {

            // Errors and non-200 answers both end as "", which onPostExecute sends to the error
            // dialog because it fails to parse.
            String rep = "";
            try {
                URL url_con = new URL(Constants.HOST + String.format(Constants.WS_DER_FORM, form_type));
                HttpURLConnection cnx = (HttpURLConnection) url_con.openConnection();
                cnx.setRequestMethod("GET");
                cnx.connect();

                if (cnx.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(cnx.getInputStream()));
                    String line = "";
                    while ((line = br.readLine()) != null)
                        rep += line;
                }
            } catch (Exception e) {
                e.printStackTrace();
                rep = "";
            }
            return rep;
        }

        // This is called when doInBackground(Params...) is finished
        protected void onPostExecute(String result) {
            Log.i("test", result);
            charge_dial.dismiss();
            // A body of "false", trimmed and in any case, ends here with no dialog.
            if (result != null && !result.trim().equalsIgnoreCase("false")) {
                try {
                    JSONObject object = new JSONObject(result);
                    // The proposed number uses shp_code_pps and the next rank, e.g. sfh_rang_sais
                    // 7 passes 8 to Format.format_ser_form. Yes and No go to valid_dial_listener.
                    String id_cust_form = Format.format_ser_form(object.getString("shp_code_pps"), object.getInt("sfh_rang_sais") + 1);

                    new android.support.v7.app.AlertDialog.Builder(FormulairesActivity.this)
                            .setMessage(getResources().getString(R.string.TR_FORMS_29).concat(" ").concat(id_cust_form))
                            .setPositiveButton(getResources().getString(R.string.TR_OUI), valid_dial_listener)
                            .setNegativeButton(getResources().getString(R.string.TR_NON), valid_dial_listener).show();
                } catch (Exception e) {
                    // no answer, or not the last form's number
                    e.printStackTrace();
                    new android.support.v7.app.AlertDialog.Builder(FormulairesActivity.this).setMessage(R.string.TR_ERR_MSG).setPositiveButton(R.string.TR_OK, null).show();
                }
            }
        }
    }

    public class WebViewJavaScriptInterface {

        private Context context;

        public WebViewJavaScriptInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void change_lang(final int id_lang, final String id_form) {
            // exécuter sur le thread de l'interface
            FormulairesActivity.this.webView.post(new Runnable() {
                @Override
                public void run() {
                    Log.i("form to change lang", id_form);
                    charge_off_form(Integer.valueOf(id_form), id_lang);
                }
            });
        }

        @JavascriptInterface
        public void modif_form() {
            modif = true;
        }

        @JavascriptInterface
        public void back() {
            // With a connection it leaves straight away, even with unsaved edits; without one it
            // asks first.
            if (Reseau.verif_co(FormulairesActivity.this)) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setClass(FormulairesActivity.this, ListeFormActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                // called on the page's bridge thread: the dialog is built on the UI thread
                runOnUiThread(new Runnable() {
                    public void run() {
                        aff_warning_ret();
                    }
                });
            }
        }

        @JavascriptInterface
        public String getFileContents(String filename) {
            return readAsset(filename);
        }

        @JavascriptInterface
        public void submit(String form_json) {
            Log.i("submited form json", form_json);

            try {
                JSONObject nv_form = new JSONObject(form_json);

                int id_nv_form = 0;
                // the stored draft to change; none when the form's id is not among them
                int index = -1;
                JSONArray l_form_nt = new JSONArray();

                if (Data.existe(Constants.FILE_FORM_NT, FormulairesActivity.this)) {
                    l_form_nt = new JSONArray(Data.lire(Constants.FILE_FORM_NT, FormulairesActivity.this));
                    if (l_form_nt.length() > 0) {
                        // Drafts are only searched when the form carries an id_form whose valeur
                        // is not -1.
                        if (nv_form.has("id_form") && nv_form.getString("id_form").length() > 0 &&
                                nv_form.getJSONObject("id_form").getInt("valeur") != -1) {
                            for (int i = 0; i < l_form_nt.length(); i++) {
                                JSONObject form_nt = l_form_nt.getJSONObject(i);
                                // The last matching draft wins.
                                if (form_nt.getInt("sfh_ser") == Integer.parseInt(nv_form.getJSONObject("id_form").getString("valeur"))) {
                                    index = i;
                                }
                            }
                        }
                        // The next id is one more than the last draft's sfh_ser, since new drafts
                        // are appended. For example, drafts ending at 4 give 5, and with no stored
                        // drafts the id stays 0.
                        JSONObject der_form = l_form_nt.getJSONObject(l_form_nt.length() - 1);
                        id_nv_form = der_form.getInt("sfh_ser") + 1;
                    }
                }

                SimpleDateFormat sdf_1 = new SimpleDateFormat(Constants.FORMAT_DATE_ISODATETIME, Locale.FRENCH);
                String date_nv_form = sdf_1.format(new Date());

                if (index != -1) {
                    //modification d'un_form existant
                    l_form_nt.getJSONObject(index).put("sfh_content", nv_form);
                    l_form_nt.getJSONObject(index).put("sfh_date", date_nv_form);
                }
                //ajout d'un nouveau formulaire
                else {
                    // The id is written into the content as {"valeur": id, "occur": 0}, so
                    // reopening the draft matches it through sfh_ser.
                    JSONObject nv_id_form = new JSONObject();
                    nv_id_form.put("valeur", id_nv_form);
                    nv_id_form.put("occur", 0);
                    nv_form.put("id_form", nv_id_form);

                    JSONObject form = new JSONObject();
                    form.put("sfh_ser", id_nv_form);
                    form.put("sfh_date", date_nv_form);
                    form.put("sfh_transmis", false);
                    // id_pat.valeur must be an integer, or the JSONException aborts the whole
                    // submit.
                    form.put("sfh_pat", nv_form.getJSONObject("id_pat").getInt("valeur"));
                    form.put("sfh_content", nv_form);
                    form.put("sfh_sfo_p", getIntent().getIntExtra("formtype", 0));

                    l_form_nt.put(form);
                }

                // MODE_PRIVATE replaces the file, so the whole list is rewritten each time.
                FileOutputStream fos = openFileOutput(Constants.FILE_FORM_NT, Context.MODE_PRIVATE);
                OutputStreamWriter out = new OutputStreamWriter(fos, "UTF-8");
                out.write(l_form_nt.toString());
                out.close();

                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setClass(FormulairesActivity.this, ListeFormActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
