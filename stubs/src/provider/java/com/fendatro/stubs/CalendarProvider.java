/*
 * Stand-in for Android's calendar provider (CalendarContract, authority com.android.calendar),
 * which is part of the Android system and which Robolectric does not have. Calendars and events
 * live in SQLite; the instances of a range are expanded from the events on each query (a single
 * event, or a DAILY or WEEKLY rule with INTERVAL, COUNT and UNTIL; an exception row replaces the
 * occurrence of its original), and SQLite applies the caller's selection and order to them.
 */
package com.fendatro.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarProvider extends ContentProvider {
    private static final int CALENDARS = 1, EVENTS = 2, EVENT = 3, EXCEPTION = 4, INSTANCES = 5;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
    private static final Pattern DURATION =
            Pattern.compile("P(?:(\\d+)W)?(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?");
    private static final long DAY = 86_400_000L;
    /** Fields an exception row takes from its original where its own values give none. */
    private static final String[] INHERITED = {
            Events.TITLE, Events.EVENT_LOCATION, Events.DESCRIPTION, Events.ALL_DAY, Events.EVENT_TIMEZONE, Events.STATUS
    };

    static {
        URIS.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
        URIS.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
        URIS.addURI(CalendarContract.AUTHORITY, "events/#", EVENT);
        URIS.addURI(CalendarContract.AUTHORITY, "exception/#", EXCEPTION);
        URIS.addURI(CalendarContract.AUTHORITY, "instances/when/#/#", INSTANCES);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database lives in memory, so all calendars and events are lost when the provider is
        // created again; Android's calendar provider keeps them on disk.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, calendar_color INTEGER,"
                + " isPrimary INTEGER DEFAULT 0, calendar_access_level INTEGER, ownerAccount TEXT)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, eventLocation TEXT,"
                + " description TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT, allDay INTEGER DEFAULT 0,"
                + " eventTimezone TEXT, rrule TEXT, deleted INTEGER DEFAULT 0, original_id INTEGER,"
                + " originalInstanceTime INTEGER, eventStatus INTEGER)");
        // Instances has only these columns here, so a projection, selection or order that names
        // any other Instances column, such as a calendar column, fails in SQLite; Android's
        // provider joins the event and calendar columns in.
        db.execSQL("CREATE TABLE instances (event_id INTEGER, calendar_id INTEGER, begin INTEGER, end INTEGER,"
                + " title TEXT, allDay INTEGER, rrule TEXT, eventLocation TEXT, description TEXT, original_id INTEGER,"
                + " eventStatus INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        switch (URIS.match(uri)) {
            case CALENDARS:
                return db.query("calendars", projection, selection, args, null, null, sortOrder);
            case EVENTS:
                return db.query("events", projection, selection, args, null, null, sortOrder);
            case EVENT:
                return db.query("events", projection, byId(selection), withId(uri, args), null, null, sortOrder);
            case INSTANCES:
                expand(Long.parseLong(uri.getPathSegments().get(2)), Long.parseLong(uri.getPathSegments().get(3)));
                return db.query("instances", projection, selection, args, null, null, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (URIS.match(uri)) {
            case CALENDARS:
                return ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, db.insertOrThrow("calendars", null, values));
            case EVENTS:
                // Events are stored exactly as given, with no checks; Android's provider rejects
                // an insert that lacks DTSTART, EVENT_TIMEZONE or CALENDAR_ID, or that has neither
                // DTEND nor DURATION.
                return ContentUris.withAppendedId(Events.CONTENT_URI, db.insertOrThrow("events", null, values));
            case EXCEPTION:
                return ContentUris.withAppendedId(Events.CONTENT_URI, db.insertOrThrow("events", null, exception(uri, values)));
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        switch (URIS.match(uri)) {
            case EVENTS:
                return db.update("events", values, selection, args);
            case EVENT:
                return db.update("events", values, byId(selection), withId(uri, args));
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        switch (URIS.match(uri)) {
            case EVENTS:
                return db.delete("events", selection, args);
            case EVENT:
                // A series goes with its exceptions.
                String id = Long.toString(ContentUris.parseId(uri));
                // An app delete in Android's provider only sets the deleted column and marks the
                // event dirty; this stub removes the rows of the series and its exceptions, and
                // ignores any selection given with the id.
                return db.delete("events", "_id = ? OR original_id = ?", new String[] { id, id });
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gives null here, whereas Android's provider gives a MIME type for its event
        // URIs.
        return null;
    }

    private static String byId(String selection) {
        return TextUtils.isEmpty(selection) ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] withId(Uri uri, String[] args) {
        int count = args == null ? 0 : args.length;
        String[] all = new String[count + 1];
        all[0] = Long.toString(ContentUris.parseId(uri));
        if (count > 0) System.arraycopy(args, 0, all, 1, count);
        return all;
    }

    /** The row of an exception to the event in the URI, filled from the original where the values give none. */
    private ContentValues exception(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String[] columns = new String[INHERITED.length + 4];
        System.arraycopy(INHERITED, 0, columns, 0, INHERITED.length);
        columns[INHERITED.length] = Events.CALENDAR_ID;
        columns[INHERITED.length + 1] = Events.DTSTART;
        columns[INHERITED.length + 2] = Events.DTEND;
        columns[INHERITED.length + 3] = Events.DURATION;
        try (Cursor original = db.query("events", columns, "_id = ?", withId(uri, null), null, null, null)) {
            if (!original.moveToFirst()) throw new IllegalArgumentException("No event for " + uri);
            for (int i = 0; i < INHERITED.length; i++) {
                if (!row.containsKey(INHERITED[i]) && !original.isNull(i)) row.put(INHERITED[i], original.getString(i));
            }
            row.put(Events.ORIGINAL_ID, ContentUris.parseId(uri));
            row.put(Events.CALENDAR_ID, original.getLong(INHERITED.length));
            if (!row.containsKey(Events.DTSTART)) row.put(Events.DTSTART, row.getAsLong(Events.ORIGINAL_INSTANCE_TIME));
            if (!row.containsKey(Events.DTEND)) {
                row.put(Events.DTEND, row.getAsLong(Events.DTSTART) + length(original, INHERITED.length + 1));
            }
        }
        return row;
    }

    /** Fills the instances table with the occurrences of every event that overlap from..to. */
    private void expand(long from, long to) {
        db.delete("instances", null, null);
        Set<String> replaced = new HashSet<>();
        try (Cursor exceptions = db.rawQuery("SELECT original_id, originalInstanceTime FROM events"
                + " WHERE deleted = 0 AND original_id IS NOT NULL", null)) {
            while (exceptions.moveToNext()) replaced.add(exceptions.getLong(0) + "@" + exceptions.getLong(1));
        }
        String[] columns = { "_id", "calendar_id", "title", "allDay", "rrule", "eventLocation", "description",
                "original_id", "eventStatus", "dtstart", "dtend", "duration", "eventTimezone" };
        try (Cursor events = db.query("events", columns, "deleted = 0", null, null, null, null)) {
            while (events.moveToNext()) {
                long start = events.getLong(9);
                long length = length(events, 9);
                String rule = events.getString(4);
                if (TextUtils.isEmpty(rule)) {
                    addInstance(events, start, start + length, from, to);
                    continue;
                }
                String zone = events.isNull(12) ? "UTC" : events.getString(12);
                for (long begin : occurrences(start, rule, TimeZone.getTimeZone(zone), to)) {
                    if (!replaced.contains(events.getLong(0) + "@" + begin)) addInstance(events, begin, begin + length, from, to);
                }
            }
        }
    }

    private void addInstance(Cursor event, long begin, long end, long from, long to) {
        if (begin > to || end < from) return;
        ContentValues row = new ContentValues();
        row.put("event_id", event.getLong(0));
        row.put("begin", begin);
        row.put("end", end);
        String[] copied = { "calendar_id", "title", "allDay", "rrule", "eventLocation", "description", "original_id", "eventStatus" };
        for (int i = 0; i < copied.length; i++) row.put(copied[i], event.getString(i + 1));
        db.insertOrThrow("instances", null, row);
    }

    /** The length of the event whose DTSTART, DTEND and DURATION stand at index, index + 1 and index + 2. */
    private static long length(Cursor event, int index) {
        if (!event.isNull(index + 1)) return event.getLong(index + 1) - event.getLong(index);
        if (event.isNull(index + 2)) return 0;
        Matcher duration = DURATION.matcher(event.getString(index + 2));
        if (!duration.matches()) throw new IllegalArgumentException("Bad duration " + event.getString(index + 2));
        long[] units = { 7 * DAY, DAY, 3_600_000L, 60_000L, 1_000L };
        long millis = 0;
        for (int i = 0; i < units.length; i++) {
            if (duration.group(i + 1) != null) millis += Long.parseLong(duration.group(i + 1)) * units[i];
        }
        return millis;
    }

    /** Starts of a DAILY or WEEKLY series up to its COUNT, its UNTIL and the end of the range. */
    private static List<Long> occurrences(long start, String rule, TimeZone zone, long to) {
        String freq = null;
        int interval = 1;
        long count = Long.MAX_VALUE;
        long until = Long.MAX_VALUE;
        for (String part : rule.split(";")) {
            String[] pair = part.split("=", 2);
            if (pair.length < 2) continue;
            // Parts other than these four, including BYDAY and BYMONTHDAY, are skipped, so a
            // WEEKLY rule listing several BYDAY days yields one start a week, on the DTSTART
            // weekday; Android's provider expands those parts.
            switch (pair[0].toUpperCase(Locale.ROOT)) {
                case "FREQ": freq = pair[1].toUpperCase(Locale.ROOT); break;
                case "INTERVAL": interval = Integer.parseInt(pair[1]); break;
                case "COUNT": count = Long.parseLong(pair[1]); break;
                case "UNTIL": until = parseUntil(pair[1]); break;
                default: break;
            }
        }
        int step;
        if ("DAILY".equals(freq)) step = interval;
        else if ("WEEKLY".equals(freq)) step = 7 * interval;
        else throw new UnsupportedOperationException("Only DAILY and WEEKLY rules are expanded: " + rule);
        List<Long> starts = new ArrayList<>();
        Calendar next = Calendar.getInstance(zone);
        next.setTimeInMillis(start);
        for (long n = 0; n < count && next.getTimeInMillis() <= until && next.getTimeInMillis() <= to; n++) {
            starts.add(next.getTimeInMillis());
            next.add(Calendar.DAY_OF_MONTH, step);
        }
        return starts;
    }

    /** UNTIL as a UTC date-time, or as a date that includes its whole day. */
    private static long parseUntil(String until) {
        boolean date = until.length() == 8;
        SimpleDateFormat format = new SimpleDateFormat(date ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(until).getTime() + (date ? DAY - 1 : 0);
        } catch (ParseException error) {
            throw new IllegalArgumentException("Bad UNTIL " + until, error);
        }
    }
}
