package fr.syverio.amicare_s_pps;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Photo d'identité, première étape : lit le document d'un code scanné et le passe (extra "data")
 * à l'écran des données
 */
public class PhotoIDActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView scanner;

    /**
     * Écran qui reçoit le document
     */
    protected Class<?> ecran_donnees() {
        return PID_DonneesActivity.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_reader);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            scanner = new ZXingScannerView(this);
            setContentView(scanner);
            scanner.setResultHandler(this);
            scanner.startCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, @NonNull String[] permissions, @NonNull int[] results) {
        if (results.length == 0 || results[0] != PackageManager.PERMISSION_GRANTED) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (scanner != null) {
            scanner.stopCamera();
        }
    }

    @Override
    public void handleResult(Result rawResult) {
        Intent intent = new Intent(this, ecran_donnees());
        intent.putExtra("data", rawResult.getText());
        startActivity(intent);
        finish();
    }
}
