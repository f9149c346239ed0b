/*
 * Fetches the app version check response from the web service on a background thread and hands the
 * body text to a callback. VerifVersionTask builds the request URL from Constants and reads the
 * whole response in doInBackground. It then passes the result to delegate in onPostExecute, so
 * delegate must be set before the task completes.
 */
package tools;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class Version {

    public interface VerifVersionResponse {
        void finish_verifVersionResponse(String output);
    }

    public static class VerifVersionTask extends AsyncTask<URL, Integer, String> {

        public Context cont;
        public VerifVersionResponse delegate = null;

        @Override
        protected String doInBackground(URL... urls) {
            HttpURLConnection cnx;
            InputStream in;
            String rep_str = null;

            try {
                // The address comes from Constants alone: NUM_APP is formatted into WS_APP_VERSION
                // and the result is appended to HOST.
                URL url = new URL(Constants.HOST + String.format(Constants.WS_APP_VERSION,
                        Constants.NUM_APP));
                cnx = (HttpURLConnection) url.openConnection();
                cnx.setRequestMethod("GET");
                cnx.setDoInput(true);
                cnx.connect();

                try {
                    if (cnx.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        in = new BufferedInputStream(cnx.getInputStream());
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        String line;
                        // rep_str stays null on any non-200 status or I/O error, and becomes ""
                        // for a 200 response with an empty body. readLine drops line terminators,
                        // so a body of "a\nb" arrives as "ab".
                        rep_str = "";
                        while ((line = reader.readLine()) != null) {
                            rep_str += line;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                cnx.disconnect();

            } catch (IOException e) {
                e.printStackTrace();
            }

            return rep_str;
        }

        @Override
        protected void onPostExecute(String result) {
            delegate.finish_verifVersionResponse(result);
        }
    }
}
