/*
 * Sends the detected beacons to the beacon web service off the UI thread and hands back a status
 * string. Callers set liste_beacons, id_util, type, context and delegate, then execute.
 * doInBackground posts one JSON body holding id_util, type and a beacons array, and onPostExecute
 * passes its result to delegate.
 */
package task;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;

import models.MyBeacon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.Constants;
import tools.Sync;

public class BeaconDetecteTask extends AsyncTask<URL,Integer, String> {
	/**
	 * Membership is by object identity, since MyBeacon has no equals or hashCode, so two entries
	 * with the same id are both sent.
	 */
	public HashSet<MyBeacon> liste_beacons = new HashSet<>();
	public BeaconDetecteResponse delegate = null;
	public int id_util;
	public String type;
	public Context context;

	@Override
	protected String doInBackground(URL... uri) {
		HttpURLConnection cnx = null;
		String rep = null;

		URL url = null;

		try {
			url = new URL(Constants.HOST+Constants.WS_BEACON_DETECTE);

			cnx = (HttpURLConnection) url.openConnection();

			cnx.setRequestProperty("Authorization", Sync.creer_auth(context));

			cnx.setRequestMethod("POST");

			cnx.setDoInput(true);
			cnx.setDoOutput(true);

			cnx.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

			cnx.connect();


			JSONObject params = new JSONObject();

			JSONArray js_beacons = new JSONArray();

			params.put("id_util",id_util);
			params.put("type",type);

			for(MyBeacon beacon : liste_beacons) {
				JSONObject js_beac = new JSONObject();

				// A beacon that fails to serialize is logged and left out, while the others are
				// still sent.
				try {
					js_beac.put("bei_id_unq", beacon.id);
					js_beac.put("bei_nom", beacon.nom);
					js_beac.put("dist", beacon.dist);
					js_beacons.put(js_beac);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			params.put("beacons", js_beacons);

			OutputStream os = cnx.getOutputStream();
			os.write(params.toString().getBytes("UTF-8"));
			os.close();


			int responseCode = cnx.getResponseCode();

			if(responseCode == HttpURLConnection.HTTP_UNAUTHORIZED){// si pas autorisé --> resync
				Sync.reinit_app(context);
				rep = String.valueOf(responseCode);
			}else if(responseCode != HttpURLConnection.HTTP_OK){
				rep = String.valueOf(responseCode);
			}

		} catch (IOException | JSONException e) {
			e.printStackTrace();
			rep = "0";
		}
		// Runs after success and after a caught exception alike; cnx stays null only if the URL or
		// connection could not be created.
		if (cnx != null)
			cnx.disconnect();

		// Null means a 200 reply; any other status comes back as its number in text, and no
		// answer at all as "0".
		return rep;
	}

	protected void onPostExecute(String result) {
		// delegate must be set before execute, or this throws on the UI thread.
		delegate.finish_beaconDetecteResponse(result);
	}

	public interface BeaconDetecteResponse {
		void finish_beaconDetecteResponse(String result);
	}

}
