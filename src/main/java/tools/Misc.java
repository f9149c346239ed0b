/*
 * Shared helpers for activities: network and device checks, language detection and date
 * formatting, POST body building, and session handling. The session methods rely on PREFS_CNX:
 * est_connect reads the stored account, and deconnexion erases it together with the user's cached
 * JSON files through vide_user before returning to LaunchActivity. decodeUri loads a picked image
 * downsampled for display.
 */
package tools;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import fr.syverio.amicare_s_pps.LaunchActivity;
import fr.syverio.amicare_s_pps.R;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Misc {
    /*
    verifie_reseau
    Verifie si l'application est connectee a internet
     */
    public static boolean verifie_reseau(Activity act) {
        final ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo netinfo = cm.getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when there is no network at all, so both checks are
        // needed.
        return (netinfo != null && netinfo.isConnected());
    }

    /**
     * file URIs give their last path segment; content URIs are queried for the display name of the
     * first row; any other scheme, or an empty cursor, yields an empty string.
     */
    public static String recup_fich_nom(Context context, Uri uri) {
        String res = "";
        String scheme = uri.getScheme();

        if (scheme.equals("file")) {
            res = uri.getLastPathSegment();
        } else if (scheme.equals("content")) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.getCount() != 0) {
                int columnIndex = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
                cursor.moveToFirst();
                res = cursor.getString(columnIndex);
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        return res;
    }

    /**
     * Parses a MM/dd/yyyy date and renders it in the full long form of the device language, French
     * and English using the device default locale; a parse failure returns an empty string.
     */
    public static String format_date_1(String date_init) {
        String date_ret = "";
        SimpleDateFormat sdf = new SimpleDateFormat(Constants.FORMAT_DATE_1, Locale.ENGLISH);
        Date date;

        try {
            date = sdf.parse(date_init);
            switch (recup_lang()) {
                case Constants.LANG_ZH:
                    date_ret = SimpleDateFormat.getDateInstance(DateFormat.FULL, Locale.CHINA).format(date);
                    break;
                case Constants.LANG_JA:
                    date_ret = SimpleDateFormat.getDateInstance(DateFormat.FULL, Locale.JAPAN).format(date);
                    break;
                case Constants.LANG_DE:
                    date_ret = SimpleDateFormat.getDateInstance(DateFormat.FULL, Locale.GERMANY).format(date);
                    break;
                default:
                    date_ret = SimpleDateFormat.getDateInstance(DateFormat.FULL).format(date);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date_ret;
    }

    /**
     * Maps the device language to a Constants LANG_ code, defaulting to LANG_FR for any language
     * not listed.
     */
    public static int recup_lang() {
        int ret = Constants.LANG_FR;

        String locale = Locale.getDefault().getLanguage();
        switch (locale) {
            case "en":
            case "en_US":
            case "en_GB":
                ret = Constants.LANG_EN;
                break;
            case "zh":
            case "zh_CN":
                ret = Constants.LANG_ZH;
                break;
            case "ja":
            case "ja_JP":
                ret = Constants.LANG_JA;
                break;
            case "de":
            case "de_DE":
                ret = Constants.LANG_DE;
                break;
        }
        return ret;
    }

    /**
     * Builds a URL-encoded form body in the iteration order of the ContentValues: the three id
     * keys are written as integers without encoding, all other values as UTF-8 URL-encoded
     * strings; e.g. spe=3 and nom=a b give spe=3&nom=a+b.
     */
    public static StringBuilder prep_post_param(ContentValues cv) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (String key : cv.keySet()) {
            try {
                if (!first)
                    builder.append("&");
                if (key.equals("spe") || key.equals("id_dossier") || key.equals("id_interface")) {
                    builder.append(key)
                            .append("=")
                            .append(cv.getAsInteger(key));
                } else {
                    builder.append(key)
                            .append("=")
                            .append(URLEncoder.encode(cv.getAsString(key), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            first = false;
        }
        return builder;
    }

    /**
     * Defaults to CODE_FRA when nothing is stored, so a fresh install does not count as China
     * here.
     */
    public static boolean est_chine(Context cont) {
        SharedPreferences prefs = cont.getSharedPreferences(Constants.PREFS_CNX, Context.MODE_PRIVATE);
        boolean ret;

        ret = prefs.getInt("serveur", Constants.CODE_FRA) == Constants.CODE_CHINA;

        return ret;
    }

    /**
     * A session counts as logged in only when a non-zero id_compte, an identifiant and a mdp are
     * all stored.
     */
    public static boolean est_connect(Context cont) {
        SharedPreferences prefs = cont.getSharedPreferences(Constants.PREFS_CNX, Context.MODE_PRIVATE);
        boolean ret = true;

        if (prefs.getInt("id_compte", 0) == 0) {
            ret = false;
        } else {
            if (prefs.getString("identifiant", null) == null) {
                ret = false;
            } else {
                if (prefs.getString("mdp", null) == null) {
                    ret = false;
                }
            }
        }

        return ret;
    }

    /**
     * True only when HOST parses as a URL with the https scheme; a malformed HOST gives false.
     */
    public static boolean est_https() {
        Boolean ret = false;
        URL url;

        try {
            url = new URL(Constants.HOST);
            Log.i("??", Constants.HOST);
            if ("https".equals(url.getProtocol())) {
                ret = true;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Any orientation other than landscape, including undefined, counts as portrait.
     */
    public static boolean est_portrait(Context cont) {
        Boolean ret = true;
        int or = cont.getResources().getConfiguration().orientation;

        if (or == Configuration.ORIENTATION_LANDSCAPE) {
            ret = false;
        }

        return ret;
    }

    /**
     * Reads a boolean resource, so the answer comes from whichever resource qualifiers match the
     * device.
     */
    public static boolean est_tablette(Context cont) {
        Boolean ret = false;

        if (cont.getResources().getBoolean(R.bool.est_tablette)) {
            ret = true;
        }

        return ret;
    }

    /**
     * Deletes the signed-in user's cached files, leaving the other Constants files such as
     * FILE_MED_INFOS and the form files in place.
     */
    public static void vide_user(Context cont) {
        Data.supprime(Constants.FILE_UTIL_INFOS, cont);
        Data.supprime(Constants.FILE_RDV_MED, cont);
        Data.supprime(Constants.FILE_CHAT_DIAL, cont);
        // Un fichier de messages par conversation (chat_dial_<n>.json)
        for (String fichier : cont.fileList()) {
            // %d becomes \d+, so chat_dial_12.json matches while chat_dial.json, deleted above,
            // does not.
            if (fichier.matches(Constants.FILE_CHAT_MSG.replace("%d", "\\d+"))) {
                Data.supprime(fichier, cont);
            }
        }
        Data.supprime(Constants.FILE_HOSP_INFOS, cont);
        Data.supprime(Constants.FILE_EVENT_MED, cont);
    }

    /**
     * Files are deleted first, then the account ids, type and credentials are removed from
     * PREFS_CNX while the stored server choice is kept, so est_connect returns false afterwards.
     */
    public static void deconnexion(Context cont) {
        SharedPreferences prefs = cont.getSharedPreferences(Constants.PREFS_CNX, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        Intent intent;

        vide_user(cont);
        edit.remove("identifiant");
        edit.remove("id_compte");
        edit.remove("id_util");
        edit.remove("type");
        edit.remove("mdp");
        edit.apply();
        intent = new Intent(cont, LaunchActivity.class);
        cont.startActivity(intent);
    }

    /**
     * Opens the image twice: first to read only its bounds, then to decode the pixels with a
     * power-of-two sample size; halving continues while both halves stay at least 140, e.g.
     * 1000x600 goes to 500x300 and 250x150, stops because 125 is below 140, and decodes at scale
     * 4. Throws FileNotFoundException when the URI cannot be opened.
     */
    public static Bitmap decodeUri(Uri selectedImage, Context cont) throws FileNotFoundException {
        Bitmap b;
        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(cont.getContentResolver().openInputStream(selectedImage), null, o);

        // The new size we want to scale to
        final int REQUIRED_SIZE = 140;

        // Find the correct scale value. It should be the power of 2.
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;
        while (true) {
            if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        b = BitmapFactory.decodeStream(cont.getContentResolver().openInputStream(selectedImage), null, o2);

        return b;
    }
}
