/*
 * Shows a one-day agenda for the date held in cour_date, in epoch milliseconds. That date changes
 * through the date picker dialog or a left or right swipe. Each change updates the header text,
 * moves the DayView currently shown by the ViewSwitcher to the new day, then clears and reloads
 * its events. onResume rebuilds the switcher's views with a fresh AgdDayViewFactory and starts
 * that factory's event loader thread. onPause stops that thread, so the factory must exist before
 * either loader call.
 */
package fr.syverio.amicare_s_pps;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.code.yadview.DayView;
import com.google.code.yadview.EventResource;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import tools.AgdDayViewFactory;
import tools.AgdMockEventResource;
import tools.Constants;
import tools.Misc;
import tools.OnSwipeTouchListener;

public class AgendaActivity extends AppCompatActivity {

	private static final int DATE_DIALOG_ID = 999;

	private AgdDayViewFactory mViewFactory;
	/**
	 * Date being displayed, in epoch milliseconds; set to now in onCreate and replaced on each
	 * picker choice or swipe.
	 */
	private long cour_date;


	/**
	 * Formats cour_date with the French locale, passes the text through Misc.format_date_1, then
	 * shows it; any exception is only printed, leaving the previous text in place.
	 */
	private void affiche_date() {
		try {
			SimpleDateFormat df = new SimpleDateFormat(Constants.FORMAT_DATE_1, Locale.FRANCE);
			Date date = new Date(cour_date);
			String f_date = df.format(date.getTime());
			TextView tv_date = (TextView) findViewById(R.id.rs_date_curr);
			assert tv_date != null;
			tv_date.setText(Misc.format_date_1(f_date));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private final DatePickerDialog.OnDateSetListener sel_date_dial = new
			DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker v, int sel_year, int sel_month,
									  int sel_day) {
					// DatePicker months are zero-based like this Date constructor's, and the year
					// is given as sel_year minus 1900, so the result is local midnight of the
					// chosen day.
					Date date = new Date(sel_year - 1900,
							sel_month,sel_day);
					cour_date = date.getTime();
					affiche_date();
					ViewSwitcher vs = (ViewSwitcher) findViewById(R.id.view_switcher);
					DayView dv = (DayView) vs.getCurrentView();
					Time time = new Time();
					time.set(cour_date);
					dv.setSelected(time, false, false);
					// Cached events are cleared before reloading so the reload fetches events for
					// the newly selected day.
					dv.clearCachedEvents();
					dv.reloadEvents();
				}
			};
	private final OnSwipeTouchListener swipe = new OnSwipeTouchListener(getBaseContext()) {
		public void onSwipeLeft() {
			Date date = new Date(cour_date);
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			// Calendar.add rolls over month and year ends, so the last day of a month plus one
			// gives the first day of the next.
			c.add(Calendar.DATE,1);
			cour_date = c.getTime().getTime();
			affiche_date();
			ViewSwitcher vs = (ViewSwitcher) findViewById(R.id.view_switcher);
			DayView dv = (DayView) vs.getCurrentView();
			Time time = new Time();
			time.set(cour_date);
			dv.setSelected(time, false, false);
			dv.clearCachedEvents();
			dv.reloadEvents();
		}
		public void onSwipeRight() {
			Date date = new Date(cour_date);
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			// Swiping right steps back one day, the mirror of onSwipeLeft.
			c.add(Calendar.DATE,-1);
			cour_date = c.getTime().getTime();
			affiche_date();
			ViewSwitcher vs = (ViewSwitcher) findViewById(R.id.view_switcher);
			DayView dv = (DayView) vs.getCurrentView();
			Time time = new Time();
			time.set(cour_date);
			dv.setSelected(time, false, false);
			dv.clearCachedEvents();
			dv.reloadEvents();
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fenetre
		setContentView(R.layout.activity_agenda);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		// TOOLBAR ajout
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// Starts on today; onResume, which follows onCreate, displays this date.
		cour_date = new Date().getTime();
	}

	/**
	 * Built at field initialization with this activity, so the same resource is handed to every
	 * factory created in affiche_cal.
	 */
	private EventResource mEventResource = new AgdMockEventResource(this);


	@Override protected void onResume() {
		super.onResume();
		affiche_date();
		// Must run before the loader call below, since affiche_cal is what assigns mViewFactory.
		affiche_cal(cour_date);
		mViewFactory.getEventLoader().startBackgroundThread();
	}

	private void affiche_cal(long cur_date) {
		ViewSwitcher vs = (ViewSwitcher) findViewById(R.id.view_switcher);
		mViewFactory = new AgdDayViewFactory(vs, mEventResource,this);
		// ViewSwitcher accepts at most two children and setFactory adds two, so views left from an
		// earlier resume are removed first.
		vs.removeAllViews();
		vs.setFactory(mViewFactory);
		DayView dv = (DayView) vs.getCurrentView();
		Time time = new Time();
		time.set(cur_date);
		dv.setSelected(time, false, false);
		dv.clearCachedEvents();
		dv.reloadEvents();
		// The swipe listener is attached only to the view current at this point.
		dv.setOnTouchListener(swipe);
	}

	@Override protected void onPause() {
		super.onPause();
		// Stops the thread started in onResume; mViewFactory is replaced by a new one on the next
		// resume.
		mViewFactory.getEventLoader().stopBackgroundThread();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_agenda, menu);
		return true;
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				result = true;
				break;
			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		boolean ret_v = true;
		int id = item.getItemId();
		if (id == R.id.menu_accueil) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClass(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else if (id == R.id.menu_calendar) {
			showDialog(DATE_DIALOG_ID);
		} else if (id == R.id.menu_liste_rdv) {
			startActivity(new Intent(this, ListeRDVActivity.class));
		} else if (id == android.R.id.home) {
			finish();
		} else {
			// Any other item closes the activity and still lets the superclass handle the click.
			finish();
			ret_v = super.onOptionsItemSelected(item);
		}
		return ret_v;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dd = null;
		// Activity keeps the dialog after the first showDialog, so its starting date is cour_date
		// at that first creation.
		if (id == DATE_DIALOG_ID) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(cour_date);
			dd = new DatePickerDialog(this, sel_date_dial,cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH));
		}
		return dd;
	}
}
