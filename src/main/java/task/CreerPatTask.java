package task;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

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
 * Creates a patient record under account id_compte in the background: callers set the patient
 * fields, id_interface, cont and delegate, then execute. doInBackground formats id_compte into the
 * patient-sheet path and posts a form body of these values plus fixed defaults. It returns the
 * reply text on a 200 or null otherwise, and onPostExecute hands that to delegate and logs it.
 */
public class CreerPatTask extends AsyncTask<URL,Integer, String> {
	public String nom;
	public String pnom;
	public String dn;
	public String genre;
	public int id_compte;
	public int id_interface;
	public CreerPatResponse delegate = null;
	public Context cont;
	public int form_hosp = 0;

	@Override
	protected String doInBackground(URL... params) {
		String rep_str = null;

		try {
			URL url = new URL(Constants.HOST+String.format(Constants.WS_PAT_FICHE, id_compte));
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();

			conn.setRequestProperty("Authorization",  Sync.creer_auth(cont));

			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);

			conn.connect();


			ContentValues cv = new ContentValues();

			cv.put("mail", Constants.def_mail_pat);

			if(nom != null && !nom.isEmpty())
				cv.put("nom", nom);

			if(pnom != null && !pnom.isEmpty())
				cv.put("pnom", pnom);

			// form_hosp is sent only when set to something other than its default 0.
			if(form_hosp != 0)
				cv.put("form_hosp", form_hosp);

			cv.put("tel", Constants.def_tel_pat);

			cv.put("prov", "S");

			cv.put("id_dossier", 1);// par défaut

			// Unlike the names, dn and genre are put without a null or empty check.
			cv.put("date_naissance", dn);

			// Language, nationality, spoken languages and the empty medical and identity fields
			// are the same for every patient created here.
			cv.put("lang", "zh");

			cv.put("allergies", "");

			cv.put("antecedents", "");

			cv.put("traitements", "");

			cv.put("passport_cni", "");

			cv.put("nat", "zh");

			cv.put("genre", genre);

			cv.put("langues", "['zh']");

			cv.put("id_interface", id_interface);

			StringBuilder builder = Misc.prep_post_param(cv);

			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());

			wr.writeBytes(builder.toString());

			wr.flush();
			wr.close();

			InputStream in;

			try {

				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					in = new BufferedInputStream(conn.getInputStream());

					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					// An empty 200 reply returns "" rather than null; lines are joined without
					// breaks.
					rep_str = "";
					String tmp;
					while ((tmp = reader.readLine()) != null)
						rep_str += tmp;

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
		delegate.finish_creerPatResponse(result);
		// String.valueOf logs a null result as the text "null".
		Log.i("test",String.valueOf(result));// test
	}

	public interface CreerPatResponse {
		void finish_creerPatResponse(String result);
	}

}
