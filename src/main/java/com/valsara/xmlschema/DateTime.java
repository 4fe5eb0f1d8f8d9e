/*
 * Parses xsd:dateTime text into a Date, and writes millisecond times back in that form. The
 * constructor matches the whole text, builds a non-lenient calendar in the given offset (UTC when
 * there is none or when it is Z), and turns text the calendar rejects into ParseException. format
 * always writes UTC with a trailing Z.
 */
package com.valsara.xmlschema;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An xsd:dateTime value, such as "2019-05-04T10:20:30.5+02:00". A value without a time zone is
 * taken as UTC.
 */
public final class DateTime {
    /**
     * Groups: 1 is the year (four or more digits, maybe negative), 2 to 6 are month to second, 7
     * is the fraction with its dot, and 8 is the zone; whitespace around the value is allowed.
     */
    private static final Pattern PATTERN = Pattern.compile(
            "\\s*(-?\\d{4,})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})(\\.\\d+)?(Z|[+-]\\d{2}:\\d{2})?\\s*");
    private final Date date;

    /**
     * Throws ParseException on text that is no xsd:dateTime.
     */
    public DateTime(String text) throws ParseException {
        Matcher m = PATTERN.matcher(text);
        if (!m.matches()) {
            throw new ParseException(text, 0);
        }
        String zone = m.group(8);
        // An offset such as +02:00 becomes the custom zone id GMT+02:00.
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone(zone == null || zone.equals("Z") ? "UTC" : "GMT" + zone));
        // With the calendar non-lenient, a month 13 or an hour 25 makes getTime throw, and the
        // catch below turns that into ParseException.
        calendar.setLenient(false);
        calendar.clear();
        calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
        String fraction = m.group(7);
        int ms = fraction == null ? 0 : Math.round(Float.parseFloat("0" + fraction) * 1000);
        calendar.set(Calendar.MILLISECOND, ms % 1000);
        try {
            this.date = new Date(calendar.getTime().getTime() + ms / 1000 * 1000L);
        } catch (IllegalArgumentException e) {
            throw new ParseException(text, 0);
        }
    }

    public final Date getDate() {
        return this.date;
    }

    public final Date toDate() {
        return this.date;
    }

    /**
     * Writes the time in UTC, with milliseconds only where there are some.
     */
    public static String format(long millis) {
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(millis);
        String text = String.format(Locale.US, "%04d-%02d-%02dT%02d:%02d:%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
        int ms = c.get(Calendar.MILLISECOND);
        // A time of 1500 ms is written 1970-01-01T00:00:01.500Z, and 0 ms is written
        // 1970-01-01T00:00:00Z.
        return (ms == 0 ? text : text + String.format(Locale.US, ".%03d", ms)) + 'Z';
    }
}
