/*
 * Sends a JSON POST with id_util and type to the server path in chemin, with an Authorization
 * header from Sync.creer_auth. The parsed reply is handed to the delegate. The public fields must
 * all be set before execute, because doInBackground reads them from another thread.
 */
package task;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tools.Constants;
import tools.Sync;

/**
 * Demande au serveur une liste de tâches brancardier (le chemin dit laquelle). La réponse
 * {"body":{"code_rep","mess_err","taches"}} est remise au délégué sur le thread UI ; une réponse
 * HTTP autre que 200 donne son code comme code_rep.
 */
public class ListeTachesTask extends AsyncTask<URL, Integer, JSONObject> {
	public String chemin;
	public int id_util;
	public String type;
	public Context context;
	public ListeTachesResponse delegate = null;

	@Override
	protected JSONObject doInBackground(URL... urls) {
		// Stays 0 when the failure comes before any response, for example an unreachable host, so
		// the delegate then sees code_rep 0.
		int code = 0;
		try {
			HttpURLConnection cnx = (HttpURLConnection) new URL(Constants.HOST + chemin).openConnection();
			cnx.setRequestProperty("Authorization", Sync.creer_auth(context));
			cnx.setRequestMethod("POST");
			cnx.setDoInput(true);
			cnx.setDoOutput(true);
			cnx.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

			JSONObject params = new JSONObject();
			params.put("id_util", id_util);
			params.put("type", type);

			OutputStream os = cnx.getOutputStream();
			os.write(params.toString().getBytes("UTF-8"));
			os.close();

			code = cnx.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				String rep = "";
				String ligne;
				BufferedReader br = new BufferedReader(new InputStreamReader(cnx.getInputStream(), "UTF-8"));
				while ((ligne = br.readLine()) != null) {
					// Lines are joined without separators; the missing line breaks do not change
					// how the JSON parses.
					rep += ligne;
				}
				return new JSONObject(rep);
			}
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}

		// Reached after a non-200 status or an exception. A 200 reply whose body is not JSON also
		// ends here, with code_rep 200.
		try {
			JSONObject body = new JSONObject();
			body.put("code_rep", code);
			body.put("mess_err", "");
			return new JSONObject().put("body", body);
		} catch (JSONException e) {
			// With literal keys and an int and a string as values, put does not throw here; the
			// checked exception is only rewrapped to satisfy the compiler.
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void onPostExecute(JSONObject rep) {
		// Runs on the UI thread; delegate must be assigned before execute, since the field
		// defaults to null.
		delegate.finish_listeTachesResponse(rep);
	}

	public interface ListeTachesResponse {
		void finish_listeTachesResponse(JSONObject rep);
	}
}
