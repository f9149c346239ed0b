/*
 * Turns compact server timestamps into display strings chosen by the device language, and builds
 * form serial numbers. Both date methods parse with FORMAT_DATE_ISODATETIME and return the input
 * unchanged when parsing fails, so callers always get a string to show.
 */
package tools;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Format {

    /**
     * Chinese devices get the month, day, AM/PM and time pattern; every other language gets the
     * full French weekday form.
     */
    public String format_isodatetime(String date_source) {
        SimpleDateFormat sdf_2, sdf_1;
        String date_dest;
        Date d1;
        String locale;

        sdf_1 = new SimpleDateFormat(Constants.FORMAT_DATE_ISODATETIME, Locale.FRENCH);
        try {
            d1 = sdf_1.parse(date_source);
            locale = Locale.getDefault().getLanguage();
            switch (locale) {
                case "zh":
                case "zh_CN":
                    sdf_2 = new SimpleDateFormat(Constants.FORMAT_DATE_AFF_6, Locale.CHINESE);
                    break;
                default:
                    sdf_2 = new SimpleDateFormat(Constants.FORMAT_DATE_AFF_1, Locale.FRENCH);
                    // date par defaut 1 si la langue d'affichage n'est pas traitee ou ne compte un format de date specifique
                    break;
            }
            date_dest = sdf_2.format(d1);
        } catch (ParseException e) {
            e.printStackTrace();
            date_dest = date_source;
        }
        return date_dest;
    }

    /**
     * Chat timestamps show only the time for a message from today and add the date otherwise;
     * DateUtils.isToday compares in the device time zone.
     */
    public String format_datechat(String date_source) {
        String date_dest;
        SimpleDateFormat sdf_2, sdf_1;
        Date d1;
        String locale;

        sdf_1 = new SimpleDateFormat(Constants.FORMAT_DATE_ISODATETIME, Locale.FRENCH);
        try {
            d1 = sdf_1.parse(date_source);
            locale = Locale.getDefault().getLanguage();
            switch (locale) {
                case "zh":
                case "zh_CN":
                    if (DateUtils.isToday(d1.getTime())) {
                        sdf_2 = new SimpleDateFormat(Constants.FORMAT_DATE_AFF_5, Locale.FRENCH);
                    } else {
                        sdf_2 = new SimpleDateFormat(Constants.FORMAT_DATE_AFF_6, Locale.FRENCH);
                    }
                    break;

                default:
                    if (DateUtils.isToday(d1.getTime())) {
                        sdf_2 = new SimpleDateFormat(Constants.FORMAT_DATE_AFF_2, Locale.FRENCH);
                    } else {
                        sdf_2 = new SimpleDateFormat(Constants.FORMAT_DATE_AFF_3, Locale.FRENCH);
                    }
                    break;
            }
            date_dest = sdf_2.format(d1);
        } catch (ParseException e) {
            e.printStackTrace();
            date_dest = date_source;
        }
        return date_dest;
    }

    /**
     * Pads rang with leading zeros to four digits, then joins login, the current year and the
     * padded rank with dashes; e.g. login u7 and rang 42 give u7-<year>-0042, while rang 12345 is
     * kept whole.
     */
    public static String format_ser_form(String login, int rang) {
        String ret;
        String srang = "";
        String year = "";
        Calendar cal;

        if (rang < 10) {
            srang = "000" + String.valueOf(rang);
        } else if (rang < 100) {
            srang = "00" + String.valueOf(rang);
        } else if (rang < 1000) {
            srang = "0" + String.valueOf(rang);
        } else {
            srang = String.valueOf(rang);
        }

        cal = Calendar.getInstance();

        year = String.valueOf(cal.get(Calendar.YEAR));

        ret = login + "-" + year + "-" + srang;

        return ret;
    }
}
