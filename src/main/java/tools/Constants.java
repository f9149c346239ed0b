/*
 * Holds the app-wide configuration as static fields: customer settings, names of the JSON files
 * kept in internal storage, preference file names, date patterns, language and user-type codes,
 * and web-service path templates, many with %d or %s placeholders for String.format. HOST and
 * CHAT_URL are mutable and shared by every caller. fixe_url sets them together, and choix_pays or
 * fixe_pays pick the server from the SIM country or from the "serveur" value stored in PREFS_CNX,
 * so one of them should run before any request builds a URL from HOST. The TLS helpers wrap the
 * platform's default X509 trust manager and hostname verifier as explicit objects that connections
 * can install.
 */
package tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class Constants {
    // constants personalisation application par client
    public static String APP = "AmiCare PPS"; // nom application
    public static String NOM_BIN = "AmiCarePPS.apk"; // nom du binaire a télécharger
    public static int NUM_APP = 1; // code application
    public static String def_mail_pat = "patient@mail.example";
    public static String def_tel_pat = "0100000000";

    // fichiers
    public static final String FILE_UTIL_INFOS = "util_infos.json";
    public static final String FILE_EVENT_MED = "events_med.json";
    public static final String FILE_MED_INFOS = "med_infos.json";
    public static final String FILE_ALT_INFOS = "alertes_infos.json";
    public static final String FILE_FORM_TYPE = "form_type.json";
    public static final String FILE_FORM_MED = "form_med.json";
    public static final String FILE_FORM_NT = "form_nt.json";
    public static final String FILE_RDV_MED = "rdv_med.json";
    public static final String FILE_CHAT_DIAL = "chat_dial.json";
    public static final String FILE_HOSP_INFOS = "med_hosp.json";
    public static final String FILE_CHAT_CNX = "chat_cnx.json";
    /**
     * One file per chat conversation, named by passing the conversation number to String.format;
     * Misc.vide_user turns this template into a regex to find every such file.
     */
    public static final String FILE_CHAT_MSG = "chat_dial_%d.json";

    // préférences
    public static final String PREFS_CNX = "prefs_cnx";
    public static final String PREFS_VER = "prefs_ver";

    // codes serveur
    public static final int CODE_CHINA = 0;
    public static final int CODE_FRA = 1;


    /**
     * Not final: fixe_url overwrites HOST and CHAT_URL at run time, and every web-service path
     * below is appended to HOST.
     */
    public static String HOST = "https://www.main-server.example"; // nom du serveur par defaut
    public static String CHAT_URL = "wss://www.main-server.example/ws"; // adresse du serveur ws par defaut
    public static final String HOST_ZH = "https://www.cn-server.example"; // nom du serveur chinois
    public static final String HOST_FR = "https://www.cn-server.example"; // nom du serveur francais
    public static final String CHAT_ZH = "wss://www.main-server.example/ws"; // adresse du serveur ws chinois
    public static final String CHAT_FR = "wss://www.main-server.example/ws"; // adresse du serveur ws francais

    public static boolean DEMO = false; // application en mode demo ou non

    // clé API KONTAKT.io
    public static final String KEY_API_KONTAKT = "YOUR_KONTAKT_API_KEY";

    // formats date
    public static final String FORMAT_DATE_1 = "MM/dd/yyyy";
    public static final String FORMAT_DATE_AFF_1 = "EEEE dd MMM yyyy HH:mm";
    public static final String FORMAT_DATE_AFF_2 = "HH:mm";
    public static final String FORMAT_DATE_AFF_3 = "dd MMM HH:mm";
    public static final String FORMAT_DATE_AFF_4 = "dd/MM HH:mm";
    public static final String FORMAT_DATE_AFF_5 = "hh:mm aa";
    public static final String FORMAT_DATE_AFF_6 = "MMM dd aa hh:mm";
    /**
     * Compact server timestamp pattern with a literal T between date and time; both Format date
     * methods parse with it before reformatting for display.
     */
    public static final String FORMAT_DATE_ISODATETIME = "yyyyMMdd'T'HHmmss";

    // paramètre tableaux
    public static final int SENS_DESC = 0;
    public static final int SENS_ASC = 1;

    // codes langues
    public static final int LANG_FR = 1;
    public static final int LANG_EN = 2;
    public static final int LANG_ZH = 3;
    public static final int LANG_JA = 4;
    public static final int LANG_DE = 5;

    // libellés application
    public static final String NOM_APP = "Care PPS";

    // type d'utilisateur
    public static final String TYPE_BIOM = "A";
    public static final String TYPE_BRANC = "B";
    public static final String TYPE_MED = "M";

    // Web Services
    public static final String WS_REGISTER_GCM = "/services/mobile/compte";
    public static final String WS_APP_VERSION = "/services/app/%s/version";
    public static final String WS_UTIL_CONNEC = "/services/util/connexion";
    public static final String WS_PAT_FICHE = "/services/patient/%d";
    public static final String WS_PAT_COMPTE = "/services/patient";
    public static final String WS_PAT_SIH = "/services/patient/fiche/ihm/%d";
    public static final String WS_PAT_DET = "/services/patient/fiche/%d";
    public static final String WS_SYNC_UTIL_INFOS = "/services/sync/util/infos";
    public static final String WS_SYNC_EVENT_MED = "/services/sync/medecin/events";
    public static final String WS_SYNC_MED_INFOS = "/services/sync/medecin/infos";
    public static final String WS_SYNC_ALT_INFOS = "/services/sync/alertes/types";
    public static final String WS_SYNC_FORM_TYPE = "/services/sync/formulaires/types";
    public static final String WS_SYNC_FORM_MED = "/services/sync/medecin/form";
    public static final String WS_SYNC_RDV_MED = "/services/sync/medecin/rdv";
    public static final String WS_BASE_FORM = "/services/formulaires/%d";
    public static final String WS_RDV_ARCH = "/services/rdv/%d/medecin/archive";
    public static final String WS_RDV_ANN = "/services/rdv/%d/medecin/annule";
    public static final String WS_ALERTE = "/services/alertes";
    public static final String WS_CHAT_FICHIER = "/services/tchat/%d/fichier";
    public static final String WS_LIT_PAT = "/services/patient/lit";
    public static final String WS_BEACON_DETECTE = "/services/beacon/detecte";
    public static final String WS_FORM_TRANSM = "/services/formulaires/transmission";
    public static final String WS_BRACELET_PAT = "/services/patient/bracelet";
    public static final String WS_DER_FORM = "/services/formulaires/%d/dernier";
    public static final String WS_HOSP_INFOS = "/services/medecins/%d/hopitaux";

    // fixe le serveur et l'adresse ws associee
    private static void fixe_url(String URL) {
        Constants.HOST = URL;
        if (URL.equals(HOST_ZH)) {
            Constants.CHAT_URL = CHAT_ZH;
        } else if (URL.equals(HOST_FR)) {
            Constants.CHAT_URL = CHAT_FR;
        }
    }

    /**
     * Returns the first X509TrustManager from the default TrustManagerFactory initialised with a
     * null KeyStore, which makes it use the system's default trusted certificates; returns null
     * when none is found or the factory throws.
     */
    private static X509TrustManager recup_trust_manager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Built once at class load; the wrappers below test it for null on every call, so a missing
     * platform manager becomes a CertificateException rather than a NullPointerException.
     */
    private static final X509TrustManager platformTrustManager = recup_trust_manager();
    private static final HostnameVerifier platformHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Array form ready to pass to SSLContext.init; every method delegates to platformTrustManager,
     * so certificate checks follow the system defaults.
     */
    public static TrustManager[] trustManagers = new TrustManager[]{new X509TrustManager() {
        public X509Certificate[] getAcceptedIssuers() {
            if (platformTrustManager == null) {
                return new X509Certificate[0];
            }
            return platformTrustManager.getAcceptedIssuers();
        }

        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
            if (platformTrustManager == null) {
                throw new CertificateException("No X509TrustManager available");
            }
            platformTrustManager.checkClientTrusted(certs, authType);
        }

        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
            if (platformTrustManager == null) {
                throw new CertificateException("No X509TrustManager available");
            }
            platformTrustManager.checkServerTrusted(certs, authType);
        }
    }
    };

    /**
     * Delegates to the platform default verifier and rejects every host when that verifier was
     * null.
     */
    public static HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return platformHostnameVerifier != null && platformHostnameVerifier.verify(hostname, session);
        }
    };

    /*
    choix_pays Choisit le serveur selon le pays de la carte SIM
     */
    public static void choix_pays(Context context) {
        SharedPreferences prefs;
        SharedPreferences.Editor edt;

        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String locale = tm.getSimCountryIso();

        prefs = context.getSharedPreferences(PREFS_CNX, Context.MODE_PRIVATE);
        edt = prefs.edit();
        if (locale.contains("fr") || locale.contains("be")) {
            fixe_url(HOST_FR);
            edt.putInt("serveur", CODE_FRA);
        } else {
            edt.putInt("serveur", CODE_CHINA);
        }
        edt.apply();
        fixe_url(HOST_ZH);
        edt = prefs.edit();
        edt.putInt("serveur", CODE_CHINA);
        edt.apply();
        Log.i("test", HOST);
    }

    /**
     * Restores the server from the stored "serveur" value; with nothing stored it defaults to
     * CODE_CHINA, and any value other than CODE_CHINA selects the French host.
     */
    public static void fixe_pays(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_CNX, Context.MODE_PRIVATE);
        SharedPreferences.Editor edt;

        final int serveur = prefs.getInt("serveur", CODE_CHINA);
        if (serveur == CODE_CHINA) {
            fixe_url(HOST_ZH);
        } else {
            fixe_url(HOST_FR);
        }

        fixe_url(HOST_ZH);
        edt = prefs.edit();
        edt.putInt("serveur", CODE_CHINA);
        edt.apply();
        Log.i("test", HOST);
    }
}
