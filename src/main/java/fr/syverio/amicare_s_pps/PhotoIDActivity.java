/*
 * Scans a code with the reader inherited from QRCodeReaderActivity. The decoded text goes to a
 * data screen chosen by ecran_donnees, which subclasses override.
 */
package fr.syverio.amicare_s_pps;

import android.content.Intent;

import com.google.zxing.Result;

/**
 * Photo d'identité, première étape : lit le code comme QRCodeReaderActivity, puis passe le
 * document (extra "data") à l'écran des données
 */
public class PhotoIDActivity extends QRCodeReaderActivity {

    /**
     * Écran qui reçoit le document
     */
    protected Class<?> ecran_donnees() {
        return PID_DonneesActivity.class;
    }

    @Override
    public void handleResult(Result rawResult) {
        Intent intent = new Intent(this, ecran_donnees());
        intent.putExtra("data", rawResult.getText());
        startActivity(intent);
        // Finishing the scanner means that Back from the data screen does not return to it.
        finish();
    }
}
