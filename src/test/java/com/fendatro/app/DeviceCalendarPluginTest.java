/*
 * Robolectric tests for the DeviceCalendar plugin, called through AppHost against the calendar
 * provider stub that AppHost.start installs. Each test runs in UTC with calendar read and write
 * granted. It has two calendars, Home (id 1, owner access, primary) and Holidays (id 2, read
 * access, holiday owner account), and three events: a one-hour Dentist a day after T0, a weekly
 * Yoga series of four starting at T0, and a Holiday two days after T0. listed() turns calendar 1's
 * instances into title@hours-after-T0 strings, so a test can check a whole schedule after a save
 * or delete.
 */
package com.fendatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DeviceCalendarPluginTest {
    private static final long T0 = Instant.parse("2026-01-05T10:00:00Z").toEpochMilli(); // a Monday
    /**
     * With WEEK at 604,800,000 ms, the Yoga instances fall at 0, 168, 336 and 504 hours after T0.
     */
    private static final long HOUR = 3_600_000L, DAY = 24 * HOUR, WEEK = 7 * DAY;
    /**
     * The JVM's default zone is saved before setUp sets UTC and is restored after each test.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private MainActivity activity;
    private ContentResolver resolver;
    private long dentist, yoga;

    @Before
    public void setUp() {
        // UTC keeps instance hours and the series' UNTIL value the same on any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        activity = AppHost.start().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        resolver = activity.getContentResolver();
        calendar("Home", 0xFF336699, 1, Calendars.CAL_ACCESS_OWNER, "me@example.com");
        // This read-only access and owner account go with the holiday true, writable false result
        // that listCalendars checks.
        calendar("Holidays", 0xFFCC0000, 0, Calendars.CAL_ACCESS_READ, "cs.czech#holiday@group.v.calendar.google.com");
        dentist = event(1, "Dentist", T0 + DAY, null);
        yoga = event(1, "Yoga", T0, "FREQ=WEEKLY;COUNT=4");
        event(2, "Holiday", T0 + 2 * DAY, null);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private void calendar(String name, int color, int primary, int access, String owner) {
        ContentValues values = new ContentValues();
        values.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(Calendars.CALENDAR_COLOR, color);
        values.put(Calendars.IS_PRIMARY, primary);
        values.put(Calendars.CALENDAR_ACCESS_LEVEL, access);
        values.put(Calendars.OWNER_ACCOUNT, owner);
        resolver.insert(Calendars.CONTENT_URI, values);
    }

    /**
     * A single event gets DTEND one hour after its start. A series instead gets a one-hour
     * DURATION with its RRULE, the form the calendar contract expects for recurring rows. Returns
     * the new row's id.
     */
    private long event(long calendar, String title, long start, String rule) {
        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, calendar);
        values.put(Events.TITLE, title);
        values.put(Events.DTSTART, start);
        // Every event is in UTC and has location Clinic, so details can be checked on any of them.
        values.put(Events.EVENT_TIMEZONE, "UTC");
        values.put(Events.EVENT_LOCATION, "Clinic");
        if (rule == null) {
            values.put(Events.DTEND, start + HOUR);
        } else {
            values.put(Events.DURATION, "P3600S");
            values.put(Events.RRULE, rule);
        }
        return ContentUris.parseId(resolver.insert(Events.CONTENT_URI, values));
    }

    private JSONObject reply(String method, JSONObject options) throws Exception {
        return AppHost.call(activity, "DeviceCalendar", method, options);
    }

    private JSONObject ok(String method, JSONObject options) throws Exception {
        JSONObject reply = reply(method, options);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.optJSONObject("data");
    }

    private String rejected(String method, JSONObject options) throws Exception {
        JSONObject reply = reply(method, options);
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    /**
     * calendarIds go in as strings. An empty list lists nothing and is not rejected.
     */
    private static JSONObject range(long from, long to, String... calendars) throws Exception {
        return new JSONObject().put("from", from).put("to", to).put("calendarIds", new JSONArray(Arrays.asList(calendars)));
    }

    /**
     * Options to edit the instance of series id that begins at begin. It moves to start, lasts an
     * hour and is titled Yoga plus the span, so listed() shows which edit each instance came from.
     */
    private static JSONObject edit(long id, long begin, long start, String span) throws Exception {
        return new JSONObject().put("id", Long.toString(id)).put("begin", begin).put("start", start)
                .put("end", start + HOUR).put("span", span).put("title", "Yoga " + span);
    }

    /** The events of calendar 1 from T0 - 1 h to T0 + 5 weeks, as title@hours after T0. */
    private List<String> listed() throws Exception {
        // The range opens an hour before T0 so the Yoga at T0 falls inside. Dividing by HOUR
        // gives, for example, Dentist@24 for T0 + DAY.
        JSONArray events = ok("listEventsInRange", range(T0 - HOUR, T0 + 5 * WEEK, "1")).getJSONArray("result");
        List<String> found = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            found.add(event.getString("title") + "@" + (event.getLong("start") - T0) / HOUR);
        }
        return found;
    }

    /**
     * Reads one column of an event row from the provider directly, not through the plugin; the row
     * must exist.
     */
    private String column(long id, String column) {
        try (Cursor cursor = resolver.query(ContentUris.withAppendedId(Events.CONTENT_URI, id), new String[] { column }, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    @Test
    public void openSettingsOpensTheAppDetails() throws Exception {
        ok("openSettings", null);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data is the app's own package URI.
        assertEquals("package:com.fendatro.app", settings.getDataString());
    }

    @Test
    public void listCalendarsReportsColourAndFlags() throws Exception {
        JSONArray calendars = ok("listCalendars", null).getJSONArray("result");
        assertEquals(2, calendars.length());
        JSONObject holidays = calendars.getJSONObject(0), home = calendars.getJSONObject(1);
        assertEquals("Holidays", holidays.getString("title"));
        assertEquals("#CC0000", holidays.getString("color"));
        assertFalse(holidays.getBoolean("isPrimary") || holidays.getBoolean("writable"));
        assertTrue(holidays.getBoolean("holiday"));
        assertEquals("1", home.getString("id"));
        assertEquals("#336699", home.getString("color"));
        assertTrue(home.getBoolean("isPrimary") && home.getBoolean("writable"));
        assertFalse(home.getBoolean("holiday"));
    }

    @Test
    public void listEventsInRangeExpandsSeriesWithAndWithoutDetails() throws Exception {
        assertEquals(Arrays.asList("Yoga@0", "Dentist@24", "Yoga@168", "Yoga@336", "Yoga@504"), listed());
        JSONArray plain = ok("listEventsInRange", range(T0 - HOUR, T0 + 3 * DAY, "1", "2")).getJSONArray("result");
        assertEquals(3, plain.length());
        assertTrue(plain.getJSONObject(0).getBoolean("recurring"));
        assertFalse(plain.getJSONObject(1).getBoolean("recurring"));
        assertFalse(plain.getJSONObject(1).has("location"));
        assertEquals("2", plain.getJSONObject(2).getString("calendarId"));
        JSONObject detailed = ok("listEventsInRange", range(T0 + HOUR, T0 + 3 * DAY, "1").put("details", true))
                .getJSONArray("result").getJSONObject(0);
        assertEquals("Clinic", detailed.getString("location"));
        assertEquals(0, ok("listEventsInRange", range(T0, T0 + DAY)).getJSONArray("result").length());
        assertEquals("Invalid calendar range or selection", rejected("listEventsInRange", range(T0, T0, "1")));
    }

    @Test
    public void countEventsCountsASeriesOnce() throws Exception {
        JSONObject all = ok("countEvents", range(T0 - HOUR, T0 + 5 * WEEK)).getJSONObject("result");
        assertEquals(2, all.getJSONObject("1").getInt("total"));
        assertEquals(2, all.getJSONObject("1").getInt("inRange"));
        JSONObject later = ok("countEvents", range(T0 + 5 * DAY, T0 + 8 * DAY)).getJSONObject("result");
        assertEquals(1, later.getJSONObject("1").getInt("inRange"));
        assertEquals(1, later.getJSONObject("2").getInt("total"));
        assertEquals(0, later.getJSONObject("2").getInt("inRange"));
    }

    @Test
    public void getEventReadsOneEvent() throws Exception {
        JSONObject event = ok("getEvent", new JSONObject().put("id", Long.toString(dentist)));
        assertEquals("Dentist", event.getString("title"));
        assertEquals("Clinic", event.getString("location"));
        // An unknown id rejects.
        assertEquals("Event not found", rejected("getEvent", new JSONObject().put("id", "999")));
    }

    @Test
    public void saveEventCreatesAndEditsSingleEvents() throws Exception {
        String created = ok("saveEvent", new JSONObject().put("calendarId", "1").put("title", "Call")
                .put("start", T0 + 3 * HOUR).put("end", T0 + 4 * HOUR)).getString("id");
        assertEquals("Call", column(Long.parseLong(created), Events.TITLE));
        ok("saveEvent", new JSONObject().put("id", Long.toString(dentist)).put("title", "Dentist moved")
                .put("start", T0 + DAY + 2 * HOUR).put("end", T0 + DAY + 3 * HOUR));
        assertEquals(Arrays.asList("Yoga@0", "Call@3", "Dentist moved@26", "Yoga@168", "Yoga@336", "Yoga@504"), listed());

        // Checked while write permission is still granted, so the range message is tested apart
        // from the permission message.
        assertEquals("Invalid event range", rejected("saveEvent", edit(dentist, T0, T0, "all").put("end", T0 - 1)));
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_CALENDAR);
        assertEquals("Calendar write permission is missing", rejected("saveEvent", edit(dentist, T0, T0, "all")));
    }

    @Test
    public void saveEventEditsThisFollowingOrAllOfASeries() throws Exception {
        ok("saveEvent", edit(yoga, T0 + WEEK, T0 + WEEK + 2 * HOUR, "this"));
        assertEquals(Arrays.asList("Yoga@0", "Dentist@24", "Yoga this@170", "Yoga@336", "Yoga@504"), listed());

        ok("saveEvent", edit(yoga, T0 + 2 * WEEK, T0 + 2 * WEEK + HOUR, "following"));
        assertEquals(Arrays.asList("Yoga@0", "Dentist@24", "Yoga this@170", "Yoga following@337", "Yoga following@505"), listed());
        assertEquals("FREQ=WEEKLY;UNTIL=20260119T095959Z", column(yoga, Events.RRULE));

        ok("saveEvent", edit(yoga, T0 + WEEK, T0 + WEEK + DAY + 2 * HOUR, "all"));
        assertEquals(Arrays.asList("Dentist@24", "Yoga all@26", "Yoga this@170", "Yoga all@194", "Yoga following@337", "Yoga following@505"), listed());
    }

    @Test
    public void deleteEventCancelsEndsOrDeletesASeries() throws Exception {
        ok("deleteEvent", new JSONObject().put("id", Long.toString(yoga)).put("begin", T0 + WEEK).put("span", "this"));
        assertEquals(Arrays.asList("Yoga@0", "Dentist@24", "Yoga@336", "Yoga@504"), listed());

        ok("saveEvent", edit(yoga, T0 + 2 * WEEK, T0 + 2 * WEEK + HOUR, "this"));
        long exception;
        // The exception row is found by its title, which only it has.
        try (Cursor cursor = resolver.query(Events.CONTENT_URI, new String[] { Events._ID }, Events.TITLE + " = ?", new String[] { "Yoga this" }, null)) {
            cursor.moveToFirst();
            exception = cursor.getLong(0);
        }
        ok("deleteEvent", new JSONObject().put("id", Long.toString(exception)));
        // STATUS is stored as an integer and read back as a string.
        assertEquals(Integer.toString(Events.STATUS_CANCELED), column(exception, Events.STATUS));
        assertEquals(Arrays.asList("Yoga@0", "Dentist@24", "Yoga@504"), listed());

        ok("deleteEvent", new JSONObject().put("id", Long.toString(yoga)).put("begin", T0 + 3 * WEEK).put("span", "following"));
        assertEquals(Arrays.asList("Yoga@0", "Dentist@24"), listed());

        ok("deleteEvent", new JSONObject().put("id", Long.toString(yoga)).put("span", "all"));
        assertEquals(Arrays.asList("Dentist@24"), listed());
    }
}
