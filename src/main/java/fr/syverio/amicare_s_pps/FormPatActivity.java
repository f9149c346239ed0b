/*
 * Lets a user choose the patient for a set of forms by QR code, beacon screen or manual entry,
 * then opens FormulairesActivity with the patient id and the form type this activity was started
 * with. Manual entry opens PatDialog when Misc.verifie_reseau returns true, otherwise PatHLDialog,
 * which only takes an id. PatDialog first looks the id up on the server with RecupPatTask. A found
 * patient opens the forms at once, while an unknown one goes through CreerCompteTask and then
 * CreerPatTask before the forms open. The fields et_pat_dn, charge_dial, id_pat and formtype are
 * shared between the activity and its dialogs.
 */
package fr.syverio.amicare_s_pps;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import task.CreerCompteTask;
import task.CreerPatTask;

import tools.Constants;
import tools.Cust_Dial;
import tools.Data;
import tools.Misc;
import tools.Sync;

public class FormPatActivity extends AppCompatActivity {
	/**
	 * Date picker state, set to today in onCreate and replaced by each picked date; d_month is
	 * zero-based, as Calendar and DatePickerDialog use it.
	 */
	private int d_year;
	private int d_month;
	private int d_day;
	/**
	 * Id passed to showDialog and matched in onCreateDialog; the Activity's managed-dialog
	 * mechanism calls onCreateDialog only the first time the id is shown and reuses that dialog
	 * afterwards.
	 */
	private static final int DATE_DIALOG_ID = 999;
	
	/**
	 * Progress dialog opened by PatDialog before a lookup or an account creation and dismissed by
	 * the matching callback; it holds only the last one shown.
	 */
	protected ProgressDialog charge_dial;
	
	/**
	 * Set from PatDialog's id field on each lookup click and after a patient is created; inside
	 * RecupPatTask its own int id_pat hides this field.
	 */
	protected String id_pat;
	
	/**
	 * Bound by PatDialog.onCreate and written by sel_date_dial, so a date can only be picked once
	 * a PatDialog has been created, and each newer PatDialog replaces the reference.
	 */
	private EditText et_pat_dn;
	
	/**
	 * Read from the launch intent, 0 when the extra is absent; forwarded to the QR reader and
	 * FormulairesActivity and used to pick sfo_hosp for new patients.
	 */
	private int formtype;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_form_pat);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
	    setSupportActionBar(toolbar);
	    if (getSupportActionBar() != null) {
	    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
	    Button bt_qrcode = (Button) findViewById(R.id.bt_pat_qrcode);
		assert bt_qrcode != null;
		// formtype is read when the button is clicked, so the value set later in onCreate is the
		// one sent.
		bt_qrcode.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(FormPatActivity.this, QRCodeReaderActivity.class);
				intent.putExtra("formtype", formtype);
				startActivity(intent);
			}
		});
			
		Button bt_beacon = (Button) findViewById(R.id.bt_pat_beacon);
		assert bt_beacon != null;
		bt_beacon.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(FormPatActivity.this, LitPatActivity.class);
				startActivity(intent);
			}
		});
		
		Button bt_manuel = (Button) findViewById(R.id.bt_pat_manuel);
		assert bt_manuel != null;
		bt_manuel.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				aff_popup();
			}
		});
		
		Calendar cal = Calendar.getInstance();
		d_year = cal.get(Calendar.YEAR);
		d_month = cal.get(Calendar.MONTH);
		d_day = cal.get(Calendar.DAY_OF_MONTH);
		
		if (getIntent().hasExtra("formtype")) {
			formtype = getIntent().getIntExtra("formtype",0);
		}
	}
	
	/**
	 * The dialog is chosen on each click, so the network state is checked again every time.
	 */
	private void aff_popup() {
		if (Misc.verifie_reseau(this)) {
			PatDialog dial = new PatDialog(this);
			dial.show();
		} else {
			PatHLDialog dial = new PatHLDialog(this);
			dial.show();
		}
	}
	
	/**
	 * Only DATE_DIALOG_ID builds a dialog; any other id returns null. The picker opens on the
	 * d_year, d_month and d_day values held when it is first created.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DATE_DIALOG_ID:
				dialog = new DatePickerDialog(this, R.style.datepickdial, sel_date_dial, d_year, d_month, d_day);
				// Initialise the date picker to work with date on or before today's date
				((DatePickerDialog) dialog).getDatePicker().setMaxDate(((new Date()).getTime()) - 1000);
		}
		return dialog;
	}
	
	
	/**
	 * Stores the picked date and shows it in the date field in the device locale's short date
	 * format. Example: picking 5 March 1980 gives sel_year 1980, sel_month 2, sel_day 5.
	 */
	private final DatePickerDialog.OnDateSetListener sel_date_dial = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker v, int sel_year, int sel_month,
							  int sel_day) {
			d_year = sel_year;
			d_month = sel_month;
			d_day = sel_day;
			
			// The deprecated Date constructor counts years from 1900 and months from zero, so the
			// example above becomes new Date(80, 2, 5) at local midnight.
			Date date = new Date(d_year - 1900, d_month, d_day);
	    	
	    	String date_format = DateFormat.getDateInstance(DateFormat.SHORT).format(date);
	    	
	    	et_pat_dn.setText(date_format);
			
		}
	};
	
	/** Create menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_alertes, menu);
		return true;
	}
	/** Gere la selection d'item du menu */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true; 
		int id = item.getItemId();
		// The home item clears every activity above MainActivity before closing this one; the up
		// arrow only closes this screen.
		if (id == R.id.menu_accueil) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClass(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
		else if (id == android.R.id.home) {
			finish();
		}
		else 
			ret = super.onOptionsItemSelected(item);
		return ret;
	}
	
	/**
	 * Online patient dialog. verif_click runs RecupPatTask, whose result sets id_valide and locks
	 * the name fields for a found patient. valid_click then either opens the forms for that
	 * patient or starts CreerCompteTask, whose callback starts CreerPatTask, whose callback opens
	 * the forms.
	 */
	public class PatDialog extends Dialog implements CreerCompteTask.CreerCompteResponse,CreerPatTask.CreerPatResponse {
		
		private Context mContext;
		private EditText et_pat_id,et_pat_nom, et_pat_pnom;
		private RadioGroup rg_pat_genre;
		
		/**
		 * True only after the last lookup returned a JSON object with pai_ser; every lookup result
		 * resets it to false first.
		 */
		private boolean id_valide;
		/**
		 * The found patient's JSON with pai_interface set to the typed id; null until a lookup
		 * finds one.
		 */
		private JSONObject patient; 

		public PatDialog(Context context) {
			super(context);
			mContext = context;
			id_valide = false;
			patient = null;
		}
		
		@SuppressLint("InflateParams")
		@Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setTheme(R.style.AppTheme);
            View v = LayoutInflater.from(mContext).inflate(R.layout.pat_id_dialog, null);
            setContentView(v);
            
            final Button bt_valid = (Button) findViewById(R.id.b_valid);
            bt_valid.setOnClickListener(valid_click);
            
            Button bt_verif = (Button) findViewById(R.id.b_verif);
            bt_verif.setOnClickListener(verif_click);
            
            et_pat_id = (EditText) findViewById(R.id.et_pat_id);
            et_pat_nom = (EditText) findViewById(R.id.et_pat_nom);
            et_pat_pnom = (EditText) findViewById(R.id.et_pat_pnom);
             
            // Writes the activity's field, not a field of this dialog, so the activity's date
            // listener can reach it.
            et_pat_dn = (EditText) findViewById(R.id.et_pat_dn);
    		assert et_pat_dn != null;
    	    et_pat_dn.setOnClickListener(sel_date_click);
            
    	    rg_pat_genre = (RadioGroup) findViewById(R.id.rg_pat_sex);
		}
		
		private final View.OnClickListener sel_date_click = new View.OnClickListener() {
	    	public void onClick(View av) {
	    		showDialog(DATE_DIALOG_ID);
	    	}
	    };
		
		/**
		 * True only when the id, nom, pnom and date fields are all non-empty; the gender choice is
		 * not checked.
		 */
		private boolean verif_champs_rempl() {
			boolean ret = false;
			if ((et_pat_id.getText().length() > 0)
					&& (et_pat_nom.getText().length() > 0)
					&& (et_pat_pnom.getText().length() > 0)
					&& (et_pat_dn.getText().length() > 0))
				ret = true;
			return ret;
		}

		@Override
		public void finish_creerPatResponse(String result) {
			// Closes the progress dialog opened in valid_click, which stayed up through both
			// account and patient creation. Only the text "true", after trimming, counts as
			// success; anything else shows the TR_FORMS_22 error and keeps this dialog open.
			FormPatActivity.this.charge_dial.dismiss();
			if (result.trim().contentEquals("true")) {
				// Unlike the found-patient path in valid_click, success here closes the dialog but
				// leaves this activity open.
				id_pat = et_pat_id.getText().toString();
	
				Intent intent = new Intent(FormPatActivity.this, FormulairesActivity.class);
				intent.putExtra("pat_id", id_pat);
				intent.putExtra("formtype", formtype);
				startActivity(intent);
	
				dismiss();
			} 
			else {
				Cust_Dial dial = new Cust_Dial();
				dial.aff_dial(FormPatActivity.this, R.string.TR_ERREUR,
						R.string.TR_FORMS_22,
						R.string.TR_OK);
			}
		}
		
		// En sortie de creation compte
		public void finish_creerCompteResponse(String result) {
			try {
				// The account task's result must be a decimal account id; any other text throws
				// NumberFormatException and lands in the catch below.
				int id_compte = Integer.parseInt(result);
						
				Log.i("AMICARE", "CREATION DU COMPTE OK");
				
				CreerPatTask task = new CreerPatTask();
				task.delegate = this;
				task.cont = mContext;
				
				// If any field is empty, placeholders are sent instead: id 1234 gives nom and pnom
				// "XX_1234" and date "XX". valid_click uses the same rule, so the account and the
				// patient get matching names.
				if (verif_champs_rempl()) {
					task.nom = et_pat_nom.getText().toString();
					task.pnom = et_pat_pnom.getText().toString();
					task.dn = et_pat_dn.getText().toString();
				} else {
					task.nom = "XX_" + et_pat_id.getText().toString();
					task.pnom = "XX_" + et_pat_id.getText().toString();
					task.dn = "XX";
				}
				
				task.id_compte = id_compte;
				// A non-numeric or out-of-range id throws here and also ends in the catch.
				task.id_interface = Integer.parseInt(et_pat_id.getText().toString());
				
				// Only the second radio button gives "F"; any other choice, or none (id -1), gives
				// "M".
				if (rg_pat_genre.getCheckedRadioButtonId() == R.id.rb_pat_sex_2)
					task.genre = "F";
				else
					task.genre = "M";
				
				// Takes sfo_hosp from the saved form-type entry whose sfo_ser equals formtype. If
				// several match, the last one wins, and if none match this loop leaves form_hosp
				// unset. A read or JSON error ends in the catch.
				JSONArray l_form = new JSONArray(Data.lire(Constants.FILE_FORM_TYPE, mContext));
				for (int i = 0; i < l_form.length(); i++) {
					JSONObject form = l_form.getJSONObject(i);
					if (form.getInt("sfo_ser") == formtype) 
						task.form_hosp = form.getInt("sfo_hosp");
				}
				
				// From Honeycomb on, the thread pool lets this task run alongside other AsyncTasks
				// instead of queuing on the serial default executor.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					task.execute();
			}
			catch(Exception e) { 
				// Any failure while building or starting the patient task closes the progress
				// dialog and shows the same error as a rejected creation.
				FormPatActivity.this.charge_dial.dismiss();
				Cust_Dial dial = new Cust_Dial();
				dial.aff_dial(FormPatActivity.this, R.string.TR_ERREUR,
						R.string.TR_FORMS_22,
						R.string.TR_OK);
			}
		}

		
		private View.OnClickListener valid_click = new View.OnClickListener() {
			
			@Override
		    public void onClick(View v) {	
				// A found patient opens the forms with the typed id and also closes this activity,
				// so going back skips the patient choice.
				if (id_valide) {
					
					Intent intent = new Intent(FormPatActivity.this, FormulairesActivity.class);
					intent.putExtra("pat_id", et_pat_id.getText().toString());
					intent.putExtra("formtype", formtype);
					startActivity(intent);
					
				    dismiss();
				    FormPatActivity.this.finish();
				}
				else {
					// Stays open until finish_creerPatResponse or the catch in
					// finish_creerCompteResponse dismisses it.
					charge_dial = ProgressDialog.show(FormPatActivity.this,"",getResources().getString(R.string.TR_FORMS_21));
					
					CreerCompteTask task = new CreerCompteTask();
					task.delegate = PatDialog.this;
					task.cont = mContext;
					
					// Same placeholder rule as finish_creerCompteResponse; the date is not sent at
					// this step.
					if (verif_champs_rempl()) {
						task.nom = et_pat_nom.getText().toString();
						task.pnom = et_pat_pnom.getText().toString();
					} else {
						task.nom = "XX_" + et_pat_id.getText().toString();
						task.pnom = "XX_" + et_pat_id.getText().toString();
					}
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					else
						task.execute();
				}
		    }
		};
		
		private View.OnClickListener verif_click = new View.OnClickListener() {
			@Override
		    public void onClick(View v) {					
				// Stored in the activity field before any check, so even an empty or unparsable id
				// replaces the previous value.
				id_pat = et_pat_id.getText().toString();
				// An empty id, or one too long for an int, does nothing. Otherwise the text is
				// parsed as a decimal int for the request path.
				if (id_pat.length() > 0) {
					charge_dial = ProgressDialog.show(FormPatActivity.this,"",getResources().getString(R.string.TR_FORMS_4));
					
					RecupPatTask task = new RecupPatTask();
					try {
						task.id_pat = Integer.valueOf(id_pat);
					} catch (NumberFormatException e) {
						// too long for an id: nothing is looked up
						charge_dial.dismiss();
						return;
					}
					task.context = mContext;
					
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
		    }
		};
		
		/**
		 * Fetches one patient by numeric id and updates the dialog. doInBackground returns the
		 * joined body on HTTP 200, null on any other status, and an empty string on an exception;
		 * onPostExecute maps each case to the found or unknown display.
		 */
		class RecupPatTask extends AsyncTask<URL, Integer, String> {
			AlertDialog.Builder builder;
			public Context context;
			public int id_pat;
			
			String contentString = null;
			@Override
			protected String doInBackground(URL... params) {
				try {
					// The id is formatted into the Constants.WS_PAT_SIH pattern and appended to
					// Constants.HOST; Sync.creer_auth supplies the Authorization header value.
					URL url = new URL(Constants.HOST+String.format(Constants.WS_PAT_SIH, id_pat));
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setRequestProperty("Authorization", Sync.creer_auth(FormPatActivity.this));
					conn.setRequestMethod("GET");
					conn.connect();
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						contentString = "";
						// Lines are joined without separators, which is enough for a JSON body.
						BufferedReader br = new BufferedReader(new InputStreamReader(
								(conn.getInputStream())));

						String output;
						while ((output = br.readLine()) != null) {
							contentString += output;
						}
						br.close();
					} else {
						// Views may only be touched on the UI thread, so the unknown-patient
						// message is shown through runOnUiThread; contentString stays null, and
						// onPostExecute shows the message again.
						FormPatActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								TextView tv_pat_unknown = (TextView) PatDialog.this.findViewById(R.id.tv_pat_unknown);
								tv_pat_unknown.setVisibility(View.VISIBLE);
								LinearLayout ll_pat = (LinearLayout) PatDialog.this.findViewById(R.id.ll_pat_id);
								ll_pat.setVisibility(View.VISIBLE);
							}							
						});
					}
					conn.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
					contentString = "";
				}
				return contentString;
			}
			/* En sortie de la tache asynchrone 
			 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
			 */
			@Override
			protected void onPostExecute(String result) {
				// Runs on the UI thread. It first resets the dialog to the unknown-patient form:
				// messages and the ll_pat_id block hidden, name fields cleared and editable, date,
				// gender and validate shown, and id_valide false.
				FormPatActivity.this.charge_dial.dismiss();
				TextView tv_pat_exist = (TextView) PatDialog.this.findViewById(R.id.tv_pat_exist);
				TextView tv_pat_unknown = (TextView) PatDialog.this.findViewById(R.id.tv_pat_unknown);
				LinearLayout ll_pat = (LinearLayout) PatDialog.this.findViewById(R.id.ll_pat_id);
				Button b_valid = (Button) PatDialog.this.findViewById(R.id.b_valid);
				
				tv_pat_unknown.setVisibility(View.GONE);
				tv_pat_exist.setVisibility(View.GONE);
				ll_pat.setVisibility(View.GONE);

				PatDialog.this.et_pat_nom.setText("");
				PatDialog.this.et_pat_pnom.setText("");
				PatDialog.this.et_pat_nom.setEnabled(true);
				PatDialog.this.et_pat_pnom.setEnabled(true);
				
				et_pat_dn.setVisibility(View.VISIBLE);
				PatDialog.this.rg_pat_genre.setVisibility(View.VISIBLE);
				b_valid.setVisibility(View.VISIBLE);
				
				PatDialog.this.id_valide = false;
				
				// null and "false" (any case, trimmed) mean not found; a JSON object without
				// pai_ser, or a body that is not a JSON object, is treated the same way.
				if (result != null && !result.trim().equalsIgnoreCase("false")) {
					try {
						JSONObject object = new JSONObject(result);
						// For a found patient the names come from pai_nom and pai_pnom and are
						// locked, and date and gender are hidden because the found-patient path in
						// valid_click does not use them.
						if (object.has("pai_ser")) {
							PatDialog.this.patient = object;
							PatDialog.this.patient.put("pai_interface", PatDialog.this.et_pat_id.getText().toString());
							tv_pat_exist.setVisibility(View.VISIBLE);
							PatDialog.this.et_pat_nom.setText(object.getString("pai_nom"));
							PatDialog.this.et_pat_pnom.setText(object.getString("pai_pnom"));
							PatDialog.this.et_pat_nom.setEnabled(false);
							PatDialog.this.et_pat_pnom.setEnabled(false);
							et_pat_dn.setVisibility(View.GONE);
							PatDialog.this.rg_pat_genre.setVisibility(View.GONE);
							
							ll_pat.setVisibility(View.VISIBLE);
							PatDialog.this.id_valide = true;
						}
						else {
							tv_pat_unknown.setVisibility(View.VISIBLE);
							ll_pat.setVisibility(View.VISIBLE);
						}
					} 
					catch (Exception e) {
						tv_pat_unknown.setVisibility(View.VISIBLE);
						ll_pat.setVisibility(View.VISIBLE);
					}
				}
				else {
					tv_pat_unknown.setVisibility(View.VISIBLE);
					ll_pat.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Offline patient dialog: it takes only an id and opens the forms with it, with no lookup, no
	 * check and no account or patient creation; an empty id is passed on as is.
	 */
	public class PatHLDialog extends Dialog {
		
		private Context mContext;
		private EditText et_pat_id;

		public PatHLDialog(Context context) {
			super(context);
			mContext = context;
		}
		@SuppressLint("InflateParams")
		@Override
    	protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setTheme(R.style.AppTheme);
            View v = LayoutInflater.from(mContext).inflate(R.layout.pat_id_hl_dialog, null);
            setContentView(v);
            
            final Button bt_valid = (Button) findViewById(R.id.b_valid);
            bt_valid.setOnClickListener(valid_click);
            
            et_pat_id = (EditText) findViewById(R.id.et_pat_id);
		}

		private View.OnClickListener valid_click = new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
					
				// Unlike the online found-patient path, this activity stays open after the forms
				// start.
				Intent intent = new Intent(FormPatActivity.this, FormulairesActivity.class);
				intent.putExtra("pat_id", et_pat_id.getText().toString());
				intent.putExtra("formtype", formtype);
				startActivity(intent);
					
				dismiss();
		     }
		};

	}
}
