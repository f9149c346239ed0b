/*
 * Reads QR codes with the camera, parses each code's text as JSON and acts on its integer
 * "service" field. Services 2 and 3 open a bracelet or bed screen with the ids from the code. Any
 * other service except 1 fetches patient details over HTTP in RecupPatTask, which then opens the
 * forms screen. Camera permission is checked on every resume, and a grant restarts the activity.
 * The scanner pauses after each result, so every path that stays on this screen calls
 * resumeCameraPreview.
 */
package fr.syverio.amicare_s_pps;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.Result;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONObject;

import tools.Constants;
import tools.Cust_Dial;

public class QRCodeReaderActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    protected final static String TAG = "DEBUG_QRCODE";

    /**
     * Service codes compared with the JSON "service" value. Being final with constant
     * initializers, they are constant expressions, which lets them serve as switch case labels.
     */
    private final int BORNE = 1;
    private final int BRACELET_PAT = 2;
    private final int LIT = 3;

    /**
     * Null until aff_cam runs. onPause checks for null, but handleResult and RecupPatTask use it
     * directly, since results only arrive once the scanner is running.
     */
    private ZXingScannerView qrc_scanner;
    private Cust_Dial c_dial;
    /**
     * Progress dialog created in the default branch just before RecupPatTask starts; onPostExecute
     * dismisses it.
     */
    private Dialog p_dial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_reader);

        c_dial = new Cust_Dial();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so each resume with permission held builds and
        // shows a new scanner view.
        if(cam_perm_ok())
            aff_cam();
        else{
            String [] PERMISSION_CAMERA = {Manifest.permission.CAMERA};
            // The request code 1 is not checked when the answer arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,PERMISSION_CAMERA,1);
        }
    }

    private void aff_cam()
    {
        qrc_scanner = new ZXingScannerView(this);
        setContentView(qrc_scanner);
        qrc_scanner.setResultHandler(this);
        qrc_scanner.startCamera();
    }

    private boolean cam_perm_ok(){
        boolean ret = false;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            ret=true;
        return ret;
    }

    @Override
    public void onRequestPermissionsResult(int reqCode,@NonNull String[] permissions,@NonNull int[] results){
        // On a grant the activity finishes and relaunches its own intent, so onCreate and onResume
        // rerun with permission. A denial or an empty results array, as from a cancelled request,
        // closes the activity.
        if((results.length > 0)&&(results[0]==PackageManager.PERMISSION_GRANTED)){
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
                finish();
                startActivity(getIntent());
            }
            else
                finish();
        }
        else
            finish();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Stays null when permission was never granted, so there is no camera to stop.
        if(qrc_scanner!=null)
            qrc_scanner.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        Log.i(TAG, "type = " + rawResult.getBarcodeFormat().toString());
        Log.i(TAG,"text = "+rawResult.getText());

        Boolean err = false;

        String content = rawResult.getText();

        // Empty text skips parsing and goes straight to the error toast.
        if(content.length()>0) {
            try {
                JSONObject code_content = new JSONObject(content);
                // getInt throws if "service" is missing or not numeric, and the catch turns that
                // into the error toast. Example: {"service":2,"id_ambu":5,"id_site":1} opens
                // BraceletPatActivity with id_ambu 5 and id_site 1.
                switch (code_content.getInt("service")) {
                    // Service 1 only logs and scans on: there is no navigation and no error toast.
                    case BORNE:
                        Log.i(TAG, "service Borne");
                        qrc_scanner.resumeCameraPreview(this);
                        break;
                    case BRACELET_PAT:
                        Log.i(TAG, "service Bracelet pat");
                        if(code_content.has("id_ambu")&&code_content.has("id_site")) {
                            Intent intent = new Intent(this, BraceletPatActivity.class);
                            intent.putExtra("id_ambu", code_content.getInt("id_ambu"));
                            intent.putExtra("id_site",code_content.getInt("id_site"));
                            startActivity(intent);
                            finish();
                        }
                        else
                            err = true;
                        break;
                    case LIT:
                        Log.i(TAG, "service Lit");
                        if(code_content.has("id_lit")&&code_content.has("id_site")) {
                            Intent intent = new Intent(this, LitPatActivity.class);
                            intent.putExtra("id_lit", code_content.getInt("id_lit"));
                            intent.putExtra("id_site",code_content.getInt("id_site"));
                            startActivity(intent);
                            finish();
                        }
                        else
                            err = true;
                        break;
                    // Every service value other than 1, 2 or 3, including 0, expects "id_pat". A
                    // missing key throws and reaches the catch, and a value of 0 or less sets err.
                    default:
                        Log.i(TAG, "service default");
                        if (code_content.getInt("id_pat")>0) {
                            p_dial = c_dial.aff_prog_dial(this, R.string.TR_QRCODE_3);
                            RecupPatTask task = new RecupPatTask();
                            task.context = this;
                            task.id_pat = code_content.getInt("id_pat");
                            // The thread-pool executor runs this task in parallel instead of
                            // queuing it behind other AsyncTasks on the default serial executor.
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                        else
                            err = true;
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                err = true;
            }
        }
        else
            err = true;

        if (err == true) {
            Toast.makeText(this,R.string.TR_QRCODE_2, Toast.LENGTH_LONG).show();
            qrc_scanner.resumeCameraPreview(this);  // the next code can be scanned
        }
    }



    /**
     * An inner class, so it can reach qrc_scanner and p_dial. context and id_pat must be set
     * before execution, because the request URL is built from id_pat and not from the execute
     * arguments.
     */
    class RecupPatTask extends AsyncTask<URL, Integer, String>
    {
        public Context context;
        public int id_pat;
        String contentString = null;

        @Override
        protected String doInBackground(URL... urls) {
            try {
                // The service path is a format string filled with id_pat, then appended to
                // Constants.HOST.
                URL url = new URL(Constants.HOST + String.format(Constants.WS_PAT_DET, id_pat));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("GET");
                conn.connect();

                // Any status other than 200 leaves contentString null, which onPostExecute treats
                // like a "false" body.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    contentString = "";
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while ((line = br.readLine()) != null)
                    {
                        // Lines are joined without separators, which keeps a JSON body parseable.
                        contentString += line;
                    }
                    br.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                // A network or read failure yields an empty string, which later fails JSON
                // parsing.
                contentString = "";
            }
            return contentString;
        }

        @Override
        protected void onPostExecute(String result) {
            p_dial.dismiss();
            // A null result (non-200) or a literal "false" body shows nothing. An empty string
            // fails to parse below and is swallowed. Where no form opens, the scanner goes on.
            // The form opens only if the object has "pai_ser", which is passed as "pat_id" with
            // the type this screen was given, or else the one chosen as for a new form.
            if (result == null || result.trim().equalsIgnoreCase("false"))
            {
                qrc_scanner.resumeCameraPreview(QRCodeReaderActivity.this);
            }
            else
            {
                try {
                    JSONObject object = new JSONObject(result);
                    if(object.has("pai_ser")) {
                        Intent intent = new Intent(QRCodeReaderActivity.this, FormulairesActivity.class);
                        intent.putExtra("pat_id", object.getString("pai_ser"));
                        intent.putExtra("formtype", getIntent().getIntExtra("formtype", ListeFormTypeActivity.type_par_defaut(QRCodeReaderActivity.this)));
                        startActivity(intent);
                    }
                    else
                        qrc_scanner.resumeCameraPreview(QRCodeReaderActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                    qrc_scanner.resumeCameraPreview(QRCodeReaderActivity.this);
                }
            }
        }
    }

}
