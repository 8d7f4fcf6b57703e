/*
 * Converts timestamps in the yyyy-MM-dd'T'HH:mm:ss'Z' pattern into an MM/dd/yyyy date string or a
 * short elapsed-time label. getTimePassedStr calls getTimePassedMillisec, which parses the input
 * and subtracts it from getCurrentTime. The two patterns are shared static fields, and each method
 * builds its own SimpleDateFormat from them. A parse failure is printed and gives an empty string
 * or a zero difference instead of an exception.
 */
package com.cydeto.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeParse {

    static final String date_format_out = "MM/dd/yyyy";
    static final String date_format_string = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    public static String getDateFromString(String input) {
        SimpleDateFormat uiFormat  = new SimpleDateFormat(date_format_string);
        SimpleDateFormat formatter = new SimpleDateFormat(date_format_out);
        Date dateFromInput;
        // Stays empty when parsing fails, so callers get "" rather than an exception.
        String outDate = "";
        try {
            dateFromInput = uiFormat.parse(input);
            outDate       = formatter.format(dateFromInput);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return outDate;
    }

    /**
     * Picks the largest unit (min, h, d, w, m, y) whose count is at least one, counting a week as
     * 7 days, a month as 4 weeks and a year as 12 such months. For example, 90000 seconds is 1500
     * minutes and 25 hours, so it gives "1" + space + "d".
     */
    public String getTimePassedStr(String date_input, String space) {
        long time_passed_sec = getTimePassedMillisec(date_input)/1000;
        String unit;
        if (time_passed_sec < 60)
        {
            unit = "just now";
            // A negative difference means the timestamp lies ahead of the shifted current time,
            // and that case returns "0" instead of "just now".
            if ((int) time_passed_sec < 0)
                return "0";
        }
        else {
            long passed_min = time_passed_sec/60;
            int passed_min_int = (int) time_passed_sec / 60;
            if (passed_min < 60)
            {
                unit = String.valueOf(passed_min_int) + space + "min";
                if (passed_min_int == 1)
                    unit = String.valueOf(passed_min_int) + space + "min";
            }
            else {
                long passed_hours = passed_min / 60;
                int passed_hours_int = (int) time_passed_sec / 60 / 60;
                if (passed_hours < 24)
                {
                    unit = String.valueOf(passed_hours_int) + space + "h";
                    if (passed_hours_int == 1)
                        unit = String.valueOf(passed_hours_int) + space + "h";
                }
                else {
                    long passed_days = passed_hours / 24;
                    int passed_days_int = (int) time_passed_sec / 60 / 60 / 24;
                    if (passed_days < 7)
                    {
                        unit = String.valueOf(passed_days_int) + space + "d";
                        if (passed_days_int == 1)
                            unit = String.valueOf(passed_days_int) + space + "d";
                    }
                    else {
                        long pass_week = passed_days / 7;
                        int passed_week_int = (int) time_passed_sec / 60 / 60 / 24 / 7;
                        if (pass_week < 4) {
                            unit = String.valueOf(passed_week_int) + space + "w";
                            if (passed_week_int == 1)
                                unit = String.valueOf(passed_week_int) + space + "w";
                        }
                        else {

                            long passed_month = pass_week /4;
                            int passed_month_int = (int) time_passed_sec / 60 / 60 / 24 / 7 / 4;

                            if (passed_month < 12){
                                unit = String.valueOf(passed_month_int) + space + "m";
                                if (passed_month_int == 1)
                                    unit = String.valueOf(passed_month_int) + space + "m";
                            }

                            else
                            {
                                int passed_year = (int) time_passed_sec / 60 / 60 / 24 / 7 / 4 / 12;
                                unit = String.valueOf(passed_year) + space + "y";
                                if (passed_year == 1)
                                    unit = String.valueOf(passed_year) + space + "y";
                            }
                        }

                    }
                }

            }

        }
        return unit;
    }

    /**
     * The result is zero when parsing fails, and getTimePassedStr then shows that as "just now".
     */
    public long getTimePassedMillisec(String date_input) {
        Date past_Date;
        long diff = 0;
        SimpleDateFormat uiFormat  = new SimpleDateFormat(date_format_string);
        try {
            past_Date = uiFormat.parse(date_input);
            long epoch_time_past = past_Date.getTime();
            long epoch_time_now = getCurrentTime() ;
            diff = epoch_time_now - epoch_time_past;
        } catch (ParseException e) {
            e.printStackTrace();
        }
         return diff;
    }

    /**
     * The pattern's 'Z' is a literal, so parse reads the wall-clock time in the default zone, and
     * this shifts now into the same frame. For example, in UTC+2 at 10:00 UTC, "...T10:00:00Z"
     * parses to 08:00 UTC and this returns 10:00 minus 2 h, so the difference is zero.
     */
    public long getCurrentTime() {
        Date date = new Date();
        TimeZone tz = TimeZone.getDefault();
        return date.getTime() - (tz.getOffset(date.getTime()));
    }

}
