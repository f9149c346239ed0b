package task;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import tools.Constants;
import tools.Misc;
import tools.Sync;

/**
 * Task qui créé le compte patient.
 */
public class CreerCompteTask extends AsyncTask<URL,Integer, String> {
	/**
	 * Fields for a background account-creation request: callers set nom, pnom, cont and delegate,
	 * then execute. doInBackground posts a form body with the default mail and phone, any given
	 * names and prov "S" to the account service, and onPostExecute hands the reply text to
	 * delegate.
	 */
	public String nom;
	public String pnom;
	public CreerCompteResponse delegate = null;
	public Context cont;

	@Override
	protected String doInBackground(URL... params) {
		String rep_str = null;

		try {
			URL url = new URL(Constants.HOST+Constants.WS_PAT_COMPTE);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();

			conn.setRequestProperty("Authorization",  Sync.creer_auth(cont));

			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);

			conn.connect();

			ContentValues cv = new ContentValues();

			cv.put("mail", Constants.def_mail_pat);

			// A null or empty name is left out of the body rather than sent blank.
			if(nom != null && !nom.isEmpty())
				cv.put("nom", nom);

			if(pnom != null && !pnom.isEmpty())
				cv.put("pnom", pnom);

			cv.put("tel", Constants.def_tel_pat);

			cv.put("prov", "S");

			StringBuilder builder = Misc.prep_post_param(cv);

			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());

			// writeBytes keeps only the low byte of each char, so the body is sent as single-byte
			// text.
			wr.writeBytes(builder.toString());

			wr.flush();
			wr.close();

			InputStream in;

			try {

				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					in = new BufferedInputStream(conn.getInputStream());

					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					// Only a 200 sets rep_str, so an empty 200 reply gives "" while another status
					// or an I/O failure gives null; lines are joined without breaks.
					rep_str = "";
					String tmp;
					while ((tmp = reader.readLine()) != null)
						rep_str += tmp;
					reader.close();

				}

			} catch (IOException e) {
				e.printStackTrace();
			}

			conn.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return rep_str;
	}

	protected void onPostExecute(String result) {
		delegate.finish_creerCompteResponse(result);
	}

	public interface CreerCompteResponse {
		void finish_creerCompteResponse(String result);
	}

}
