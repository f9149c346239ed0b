/*
 * Keeps the scan-and-forward flow of PhotoIDActivity but sends the scanned text to
 * PDP_DonneesActivity.
 */
package fr.syverio.amicare_s_pps;

/**
 * Photos du dossier patient, première étape : comme PhotoIDActivity, vers PDP_DonneesActivity
 */
public class PhotoDPActivity extends PhotoIDActivity {

    @Override
    protected Class<?> ecran_donnees() {
        return PDP_DonneesActivity.class;
    }
}
