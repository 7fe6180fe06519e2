/*
 * Turns counts, Time values and contacts into display strings. timeAgo and getDateString both read
 * the current year, month and day from a Calendar and compare them field by field with the Time
 * getters, treating the month as 1-based. contactFileList builds a text with one line per contact.
 */
package com.calnoza.android.util;

import com.calnoza.android.content.Time;
import com.calnoza.android.content.User;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Collection;

/**
 * Helpful Common text conversions.
 */
public class TextConverter {
    public static String reactions(int count) {
        // A count of 1 gives "1 reaction"; every other count, including 0, gives the plural.
        return count == 1 ? count + " reaction" : count + " reactions";
    }

    public static String timeAgo(Time timestamp) {
        // Get current time.

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int currentYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so adding 1 puts it on the same 1-based scale as
        // timestamp.getMonth().
        int currentMonth = calendar.get(Calendar.MONTH) + 1;
        calendar.get(Calendar.WEEK_OF_MONTH);
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);

        // Generate time text.

        String timeText;

        // Any earlier year wins whatever the month, so Dec 31 seen on Jan 1 shows "1y".
        if (timestamp.getYear() < currentYear) {
            timeText = (currentYear - timestamp.getYear()) + "y";

        } else if (timestamp.getMonth() < currentMonth - 1) {
            timeText = (currentMonth - timestamp.getMonth()) + "mon";

        } else if (timestamp.getDay() > currentDay - 7 && timestamp.getMonth() >= currentMonth) {
            if (timestamp.getDay() < currentDay) {
                timeText = (currentDay - timestamp.getDay()) + "d";

            } else if (timestamp.getHour() < currentHour) {
                timeText = (currentHour - timestamp.getHour()) + "h";

            } else if (timestamp.getMinute() < currentMinute) {
                timeText = (currentMinute - timestamp.getMinute()) + "m";

            } else {
                // Reached when day, hour and minute are all no earlier than now, which includes
                // future times.
                timeText = "just now";
            }
        } else {
            // Counts days, the earlier month at its real length: under a week gives days, else weeks
            // by integer division. Mar 20 seen on Apr 3 gives (3 - 20 + 31 + 1) / 7 = 2, so "2w",
            // and Mar 31 seen on Apr 1 gives "1d".
            calendar.set(timestamp.getYear(), timestamp.getMonth() - 1, 1);
            int days = currentDay - timestamp.getDay()
                    + (currentMonth - timestamp.getMonth()) * calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            timeText = days < 7 ? days + "d" : (days + 1) / 7 + "w";
        }

        return timeText;
    }

    /**
     * Earlier days show the locale's short month name and the day, such as "Mar 5". Today shows a
     * 12-hour clock, where hour 0 shows as "12" AM and 13 as "01" PM.
     */
    public static String getDateString(Time timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH) + 1;
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

        String timeText;

        if (timestamp.getYear() < currentYear) {
            // getShortMonths is 0-based, hence the month - 1 index.
            String monthStr = new DateFormatSymbols().getShortMonths()[timestamp.getMonth() - 1];
            timeText = monthStr + " " + timestamp.getDay();
        } else if (timestamp.getMonth() < currentMonth) {
            String monthStr = new DateFormatSymbols().getShortMonths()[timestamp.getMonth() - 1];
            timeText = monthStr + " " + timestamp.getDay();
        } else if (timestamp.getDay() < currentDay) {
            String monthStr = new DateFormatSymbols().getShortMonths()[timestamp.getMonth() - 1];
            timeText = monthStr + " " + timestamp.getDay();
        } else {
            String minuteStr = "";
            // Pads minutes to two digits, so 7 becomes "07".
            if (timestamp.getMinute() < 10) {
                minuteStr += "0";
            }
            minuteStr += timestamp.getMinute();

            int hourInt = timestamp.getHour();

            // Hour 12 is left as it is; AM or PM is taken later from the original 24-hour value.
            if (hourInt > 12) {
                hourInt = hourInt - 12;
            } else if (hourInt == 0) {
                hourInt = 12;
            }
            String hourStr = "";
            if (hourInt < 10) {
                hourStr += "0";
            }
            hourStr += hourInt;
            String ampm = timestamp.getHour() >= 12 ? "PM" : "AM";

            timeText = hourStr + ":" + minuteStr + " " + ampm;

        }

        return timeText;
    }

    /**
     * Writes one "penName;phone" line per contact, each ending in a newline, and skips any contact
     * that lacks either value. An empty collection gives an empty result.
     */
    public static String contactFileList(Collection<User> contacts) {
        StringBuilder builder = new StringBuilder();
        for (User contact : contacts) {
            if (contact.getPenName() != null && contact.getPhoneNumber() != null) {
                builder.append(contact.getPenName()).append(";").append(contact.getPhoneNumber()).append("\n");
            }
        }
        return builder.toString();
    }

}
