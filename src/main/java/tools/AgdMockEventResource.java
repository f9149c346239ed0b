/*
 * Supplies calendar events to a yadview view from two JSON files in local storage: the confirmed
 * appointments and the other events. get turns each entry into an Event with Julian start and end
 * days, minute-of-day times, millisecond bounds and a title led by the start time, then sorts both
 * lists together by start millis. Every stored event is returned, whatever day range is asked for.
 * A JSON or date error stops only the file being read, keeping the events already built from it
 * and those from the other file.
 */
package tools;

import android.content.Context;
import android.text.format.Time;

import com.google.code.yadview.Event;
import com.google.code.yadview.EventResource;
import com.google.code.yadview.Predicate;
import com.google.common.collect.Lists;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
    Les événements sont lus depuis le stockage local
 */

public class AgdMockEventResource implements EventResource {
    /**
     * Each event gets one of these three colours at random, so its colour may differ from one load
     * to the next.
     */
    int[] colours = {0xffB467B5, 0xff677DB5, 0xff67B59F};
    Context cont;

    public AgdMockEventResource(Context context){
        cont = context;
    }

    @Override
    public List<Event> get(int startJulianDay, int numDays, Predicate continueLoading) {
        List<Event> events = Lists.newArrayList();

        // One formatter, with the FORMAT_DATE_ISODATETIME pattern and the French locale, parses
        // every start and end date in both files.
        SimpleDateFormat sdf_1 = new SimpleDateFormat(Constants.FORMAT_DATE_ISODATETIME, Locale.FRENCH);

        // RDV MEDEC
        try{
            // The appointments file holds an object whose rdv_conf array lists the entries, while
            // the other file below is a bare array.
            JSONObject l_rdv = new JSONObject(Data.lire(Constants.FILE_RDV_MED, cont));
            JSONArray l_rdv_conf = l_rdv.getJSONArray("rdv_conf");

            if(l_rdv_conf.length() > 0){
                for(int i = 0; i < l_rdv_conf.length(); i++){
                    JSONObject event = l_rdv_conf.getJSONObject(i);
                    Event ev = new Event();

                    Date d1 = sdf_1.parse(event.getString("rvc_date_deb"));
                    Date d2 = sdf_1.parse(event.getString("rvc_date_fin"));

                    Time t1 = new Time();
                    t1.set(d1.getTime());

                    Time t2 = new Time();
                    t2.set(d2.getTime());

                    ev.setAllDay(false);

                    // Day numbers use the local GMT offset of each instant, so they follow its local
                    // date.
                    ev.setEndDay(Time.getJulianDay(d2.getTime(), t2.gmtoff));
                    ev.setId(event.getInt("rvc_ser"));

                    ev.setStartDay(Time.getJulianDay(d1.getTime(), t1.gmtoff));

                    ev.setColor(randomColour());

                    ev.setAmicare(true);// RDV

                    // Times are minutes after midnight, e.g. an end at 14:35 gives 14*60+35 = 875.
                    ev.setEndTime(d2.getHours()*60+d2.getMinutes());

                    ev.setStartTime(d1.getHours()*60+d1.getMinutes());

                    // scratch rebuilds the instant from the local day plus hour and minute, so
                    // seconds are dropped from the millis.
                    Time scratch = new Time();

                    scratch.setJulianDay(Time.getJulianDay(d1.getTime(), t1.gmtoff));
                    scratch.hour = d1.getHours();
                    scratch.minute = d1.getMinutes();

                    ev.setStartMillis(scratch.toMillis(false));

                    // The end millis are taken on the end day, at the end hour and minute.
                    scratch.setJulianDay(Time.getJulianDay(d2.getTime(), t2.gmtoff));
                    scratch.hour = d2.getHours();
                    scratch.minute = d2.getMinutes();

                    ev.setEndMillis(scratch.toMillis(false));

                    // Hour and minute are padded to two digits, e.g. 9 and 5 become "09:05".
                    String hours = d1.getHours() < 10 ? "0"+d1.getHours() : String.valueOf(d1.getHours());
                    String minutes = d1.getMinutes() < 10 ? "0"+d1.getMinutes() : String.valueOf(d1.getMinutes());

                    // The title is the start time, the surname and the first-name initial with a
                    // period, when there is a first name.
                    String titre = hours+":"+minutes+" "+event.getString("pai_nom")+(event.getString("pai_pnom").isEmpty() ? "" : " "+event.getString("pai_pnom").charAt(0)+".");

                    ev.setTitle(titre);

                    events.add(ev);
                }
            }
        }catch(JSONException | ParseException e){
            e.printStackTrace();
        }

        // AUTRES EVENTS
        try {
            // Read even when the appointments file failed, since it has its own try.
            JSONArray l_events = new JSONArray(Data.lire(Constants.FILE_EVENT_MED, cont));

            if (l_events.length() > 0) {
                for (int i = 0; i < l_events.length(); i++) {
                    JSONObject event = l_events.getJSONObject(i);
                    Event ev = new Event();

                    Date d1 = sdf_1.parse(event.getString("sid_date_deb"));
                    Date d2 = sdf_1.parse(event.getString("sid_date_fin"));

                    Time t1 = new Time();
                    t1.set(d1.getTime());

                    Time t2 = new Time();
                    t2.set(d2.getTime());

                    ev.setAllDay(false);

                    ev.setEndDay(Time.getJulianDay(d2.getTime(), t2.gmtoff));
                    ev.setId(event.getInt("sid_ser"));

                    ev.setStartDay(Time.getJulianDay(d1.getTime(), t1.gmtoff));

                    ev.setColor(randomColour());

                    ev.setEndTime(d2.getHours() * 60 + d2.getMinutes());

                    ev.setStartTime(d1.getHours() * 60 + d1.getMinutes());

                    Time scratch = new Time();

                    scratch.setJulianDay(Time.getJulianDay(d1.getTime(), t1.gmtoff));
                    scratch.hour = d1.getHours();
                    scratch.minute = d1.getMinutes();

                    ev.setStartMillis(scratch.toMillis(false));

                    // Here the end millis keep scratch on the start day and change only the hour
                    // and minute.
                    scratch.hour = d2.getHours();
                    scratch.minute = d2.getMinutes();

                    ev.setEndMillis(scratch.toMillis(false));

                    String hours = d1.getHours() < 10 ? "0" + d1.getHours() : String.valueOf(d1.getHours());
                    String minutes = d1.getMinutes() < 10 ? "0" + d1.getMinutes() : String.valueOf(d1.getMinutes());

                    String titre = hours + ":" + minutes + " ";

                    // With sid_nom_pat present, a blank or "null" surname falls back to sid_lib,
                    // and sid_pnom_pat must then exist too, or getString throws and ends this
                    // file's loop; e.g. "Li" and "Wei" at 09:05 give "09:05 Li W. ". Without the
                    // key, the title is the time and sid_lib.
                    if(event.has("sid_nom_pat")) {
                        if(event.getString("sid_nom_pat").trim().length() > 0 && !event.getString("sid_nom_pat").equals("null"))
                            titre += event.getString("sid_nom_pat")+" ";
                        else
                            titre += event.getString("sid_lib");

                        if(event.getString("sid_pnom_pat").trim().length() > 0 && !event.getString("sid_pnom_pat").equals("null"))
                            titre += event.getString("sid_pnom_pat").charAt(0)+". ";
                    }else
                        titre += event.getString("sid_lib");

                    ev.setTitle(titre);

                    events.add(ev);
                }
            }
        }catch(JSONException | ParseException e){
            e.printStackTrace();
        }

        // Ascending by start millis, using the sign of the long difference rather than a cast to
        // int; the sort is stable, so equal starts keep appointments before other events.
        Collections.sort(events, new Comparator<Event>() {
            @Override
            public int compare(Event lhs, Event rhs) {
                long l = lhs.getStartMillis() - rhs.getStartMillis();

                return l < 0 ? -1 : l > 0 ? 1 : 0;
            }
        });

        return events;
    }

    @Override
    public int getEventAccessLevel(Event e) {
        // Every event gets access level 1.
        return 1;
    }

    public int randomColour() {
        final Random rand = new Random();
        return colours[rand.nextInt( colours.length )];
    }
}
