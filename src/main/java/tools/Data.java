/*
 * Small helpers over the app's private files directory: read a whole file as one string, test
 * whether a file exists, and delete it, each taking a bare file name such as the Constants FILE_
 * names.
 */
package tools;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class Data {

    /**
     * Lines are joined without their line breaks, which suits the JSON stored here; a missing or
     * unreadable file yields an empty string, which callers cannot tell apart from an empty file.
     */
    public static String lire(String nom_fichier, Context context) {
        String ret = "";
        try {
            FileInputStream inputStream = context.openFileInput(nom_fichier);
            InputStreamReader stream = new InputStreamReader(inputStream, "UTF-8");
            StringBuilder sb = new StringBuilder();
            String line;
            BufferedReader br = new BufferedReader(stream);
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            ret = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static Boolean existe(String nom_fichier, Context context) {
        Boolean ret = false;

        final String path = context.getFilesDir().getPath();
        File file = new File(path + "/" + nom_fichier);
        if (file.exists()) {
            ret = true;
        }
        return ret;
    }

    /**
     * Does nothing when the file is absent; a failed delete is only logged.
     */
    public static void supprime(String nom_fichier, Context context) {
        final String path = context.getFilesDir().getPath();
        File file = new File(path + "/" + nom_fichier);
        if (file.exists()) {
            if (!file.delete()) {
                Log.i("AMICARE S", "FILE DELETE NOK");
            }
        }
    }
}
