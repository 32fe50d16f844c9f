/*
 * Exposes the device calendar provider to the Capacitor web layer as the DeviceCalendar plugin.
 * Each plugin method first checks the read or write grant, then queries or changes rows through
 * the content resolver, and resolves the call with a JSObject or rejects it with a message. The
 * reading methods turn Calendars, Events and Instances rows into JSON. saveEvent and deleteEvent
 * first load the target row into a Series snapshot, then choose among four actions: changing one
 * row, inserting an exception row for one occurrence, splitting a recurring series, or changing
 * the whole series. Splits rewrite the RRULE text with small helpers that find, drop and append
 * its NAME=value parts. Whole-series edits move the start by whole days, compared as UTC day
 * numbers.
 */
package com.fendatro.app;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.text.TextUtils;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * canRead and canWrite look up these two aliases, and writing needs both of them, so a write grant
 * alone is not enough.
 */
@CapacitorPlugin(
        name = "DeviceCalendar",
        permissions = {
                @Permission(alias = "calendar", strings = { Manifest.permission.READ_CALENDAR }),
                @Permission(alias = "calendarWrite", strings = { Manifest.permission.WRITE_CALENDAR })
        }
)
public class DeviceCalendarPlugin extends Plugin {

    // Opens the system details screen for this app's package, where the user can grant calendar
    // access after refusing it. A RuntimeException while building or starting the intent, such as
    // ActivityNotFoundException, rejects the call.
    @PluginMethod
    public void openSettings(PluginCall call) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getContext().getPackageName(), null));
            getActivity().startActivity(intent);
            call.resolve();
        } catch (RuntimeException exception) {
            call.reject("Cannot open app settings", exception);
        }
    }

    // Resolves with every calendar row the provider returns, sorted by display name. Columns are
    // read by position, so each index in the getX calls must match the order of the columns array.
    @PluginMethod
    public void listCalendars(PluginCall call) {
        if (!canRead(call)) return;
        String[] columns = {
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.CALENDAR_COLOR,
                CalendarContract.Calendars.IS_PRIMARY,
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
                CalendarContract.Calendars.OWNER_ACCOUNT
        };
        JSArray calendars = new JSArray();
        // A null cursor skips the loop and still resolves, with an empty array.
        try (Cursor cursor = getContext().getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, columns, null, null, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)) {
            while (cursor != null && cursor.moveToNext()) {
                // color keeps only the low 24 bits and drops alpha, so a stored 0xFF3366CC becomes
                // "#3366CC". writable means the access level is contributor or higher. holiday is
                // set when the owner account contains "#holiday@".
                calendars.put(new JSObject()
                        .put("id", cursor.getString(0))
                        .put("title", cursor.getString(1))
                        .put("color", String.format(Locale.ROOT, "#%06X", cursor.getInt(2) & 0x00FFFFFF))
                        .put("isPrimary", cursor.getInt(3) != 0)
                        .put("writable", cursor.getInt(4) >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)
                        .put("holiday", cursor.getString(5) != null && cursor.getString(5).contains("#holiday@")));
            }
            call.resolve(new JSObject().put("result", calendars));
        } catch (RuntimeException exception) {
            call.reject("Cannot read device calendars", exception);
        }
    }

    // Returns occurrences rather than event rows: those overlapping the window from..to in epoch
    // milliseconds for the given calendar ids, sorted by start time. Each occurrence of a
    // recurring event becomes its own entry and carries the same event id.
    @PluginMethod
    public void listEventsInRange(PluginCall call) {
        if (!canRead(call)) return;
        Long from = call.getLong("from");
        Long to = call.getLong("to");
        JSArray ids = call.getArray("calendarIds");
        // details adds location and description at cursor positions 7 and 8. Without it the cursor
        // has only seven columns, so those two reads must stay inside the details branch.
        boolean details = Boolean.TRUE.equals(call.getBoolean("details", false));
        // Rejects a missing bound, a reversed window, an empty window (from equal to to), or a
        // missing id list.
        if (from == null || to == null || from >= to || ids == null) {
            call.reject("Invalid calendar range or selection");
            return;
        }
        JSArray events = new JSArray();
        // An empty id list resolves with no events, so no "IN ()" clause is built, since SQL would
        // not accept one.
        if (ids.length() == 0) {
            call.resolve(new JSObject().put("result", events));
            return;
        }
        // The Instances URI takes the window as two path segments, and the provider expands
        // recurrences inside that window.
        Uri uri = CalendarContract.Instances.CONTENT_URI.buildUpon()
                .appendPath(from.toString())
                .appendPath(to.toString())
                .build();
        String[] columns = details
                ? new String[] {
                        CalendarContract.Instances.EVENT_ID,
                        CalendarContract.Instances.CALENDAR_ID,
                        CalendarContract.Instances.TITLE,
                        CalendarContract.Instances.BEGIN,
                        CalendarContract.Instances.END,
                        CalendarContract.Instances.ALL_DAY,
                        CalendarContract.Instances.RRULE,
                        CalendarContract.Instances.EVENT_LOCATION,
                        CalendarContract.Instances.DESCRIPTION
                }
                : new String[] {
                        CalendarContract.Instances.EVENT_ID,
                        CalendarContract.Instances.CALENDAR_ID,
                        CalendarContract.Instances.TITLE,
                        CalendarContract.Instances.BEGIN,
                        CalendarContract.Instances.END,
                        CalendarContract.Instances.ALL_DAY,
                        CalendarContract.Instances.RRULE
                };
        // Builds one placeholder per id, so three ids give "IN (?, ?, ?)". The ids are passed as
        // bound arguments rather than spliced into the clause text.
        StringBuilder selection = new StringBuilder(CalendarContract.Instances.CALENDAR_ID + " IN (");
        String[] selectionArgs = new String[ids.length()];
        for (int i = 0; i < selectionArgs.length; i += 1) {
            if (i > 0) selection.append(", ");
            selection.append("?");
            selectionArgs[i] = ids.optString(i);
        }
        // Drops cancelled rows. STATUS IS NULL is listed on its own because in SQL a NULL status
        // fails the != test and would otherwise be dropped too.
        selection.append(") AND (").append(CalendarContract.Events.STATUS).append(" IS NULL OR ")
                 .append(CalendarContract.Events.STATUS).append(" != ").append(CalendarContract.Events.STATUS_CANCELED).append(")");
        try (Cursor cursor = getContext().getContentResolver().query(uri, columns, selection.toString(), selectionArgs, CalendarContract.Instances.BEGIN)) {
            while (cursor != null && cursor.moveToNext()) {
                // recurring is true when the RRULE column is non-empty, and false for a null or
                // empty rule.
                JSObject event = new JSObject()
                        .put("id", cursor.getString(0))
                        .put("calendarId", cursor.getString(1))
                        .put("title", cursor.getString(2))
                        .put("start", cursor.getLong(3))
                        .put("end", cursor.getLong(4))
                        .put("allDay", cursor.getInt(5) != 0)
                        .put("recurring", !TextUtils.isEmpty(cursor.getString(6)));
                if (details) {
                    event.put("location", cursor.getString(7)).put("description", cursor.getString(8));
                }
                events.put(event);
            }
            call.resolve(new JSObject().put("result", events));
        } catch (RuntimeException exception) {
            call.reject("Cannot read device events", exception);
        }
    }

    // Reports two numbers per calendar id. total counts master event rows that are not deleted,
    // not exceptions and not cancelled, whatever their dates. inRange counts distinct events with
    // at least one occurrence inside from..to.
    @PluginMethod
    public void countEvents(PluginCall call) {
        if (!canRead(call)) return;
        Long from = call.getLong("from");
        Long to = call.getLong("to");
        if (from == null || to == null || from >= to) {
            call.reject("Invalid calendar range");
            return;
        }
        Map<String, Integer> totals = new HashMap<>();
        Map<String, Set<String>> inRangeEventIds = new HashMap<>();
        Uri instances = CalendarContract.Instances.CONTENT_URI.buildUpon()
                .appendPath(from.toString())
                .appendPath(to.toString())
                .build();
        // Both cursors sit in one try-with-resources, so each one is closed even if the other
        // query throws.
        try (
                Cursor calendarEvents = getContext().getContentResolver().query(
                        CalendarContract.Events.CONTENT_URI,
                        new String[] { CalendarContract.Events.CALENDAR_ID },
                        CalendarContract.Events.DELETED + " = 0 AND " + CalendarContract.Events.ORIGINAL_ID + " IS NULL AND (" + CalendarContract.Events.STATUS + " IS NULL OR " + CalendarContract.Events.STATUS + " != " + CalendarContract.Events.STATUS_CANCELED + ")",
                        null,
                        null
                );
                Cursor cursor = getContext().getContentResolver().query(
                        instances,
                        new String[] { CalendarContract.Instances.CALENDAR_ID, CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.ORIGINAL_ID },
                        "(" + CalendarContract.Events.STATUS + " IS NULL OR " + CalendarContract.Events.STATUS + " != " + CalendarContract.Events.STATUS_CANCELED + ")",
                        null,
                        null
                )
        ) {
            // ORIGINAL_ID IS NULL leaves out exception rows, so an edited occurrence does not
            // count a second time against its series in total.
            while (calendarEvents != null && calendarEvents.moveToNext()) {
                totals.merge(calendarEvents.getString(0), 1, Integer::sum);
            }
            // Occurrences of one recurring series count once, keyed by the series id.
            while (cursor != null && cursor.moveToNext()) {
                // An occurrence that comes from an exception row carries ORIGINAL_ID and is keyed
                // by that master id. For example, a weekly series with three plain occurrences and
                // one moved occurrence in range adds one id to the set, not two.
                String eventId = cursor.isNull(2) ? cursor.getString(1) : cursor.getString(2);
                inRangeEventIds.computeIfAbsent(cursor.getString(0), ignored -> new HashSet<>()).add(eventId);
            }
            JSObject counts = new JSObject();
            // Takes the union of both key sets, so a calendar with in-range occurrences but no
            // counted master rows still appears, with total 0. A calendar with neither does not
            // appear in the result.
            Set<String> calendarIds = new HashSet<>(totals.keySet());
            calendarIds.addAll(inRangeEventIds.keySet());
            for (String calendarId : calendarIds) {
                Set<String> eventIds = inRangeEventIds.get(calendarId);
                counts.put(calendarId, new JSObject()
                        .put("total", totals.getOrDefault(calendarId, 0))
                        .put("inRange", eventIds == null ? 0 : eventIds.size()));
            }
            call.resolve(new JSObject().put("result", counts));
        } catch (RuntimeException exception) {
            call.reject("Cannot count device events", exception);
        }
    }

    // Reads one event row by id and returns its title, location and description. An id with no
    // matching row rejects with "Event not found". A non-numeric id throws inside eventUri within
    // the try and rejects with the read error.
    @PluginMethod
    public void getEvent(PluginCall call) {
        if (!canRead(call)) return;
        String id = call.getString("id");
        if (id == null) {
            call.reject("Missing event id");
            return;
        }
        try (Cursor cursor = getContext().getContentResolver().query(
                eventUri(id),
                new String[] { CalendarContract.Events.TITLE, CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events.DESCRIPTION },
                null,
                null,
                null
        )) {
            if (cursor != null && cursor.moveToFirst()) {
                call.resolve(new JSObject()
                        .put("title", cursor.getString(0))
                        .put("location", cursor.getString(1))
                        .put("description", cursor.getString(2)));
                return;
            }
            call.reject("Event not found");
        } catch (RuntimeException exception) {
            call.reject("Cannot read device event", exception);
        }
    }

    // Creates an event when no id is given and otherwise edits the row with that id. For a
    // recurring row, two values decide what changes: span ("this", "following", or "all" by
    // default) and begin, the start time of the occurrence the user picked.
    @PluginMethod
    public void saveEvent(PluginCall call) {
        if (!canWrite(call)) return;
        String id = call.getString("id");
        Long start = call.getLong("start");
        Long end = call.getLong("end");
        boolean allDay = Boolean.TRUE.equals(call.getBoolean("allDay", false));
        // Unlike the strict check in the range queries, this accepts end equal to start.
        if (start == null || end == null || end < start) {
            call.reject("Invalid event range");
            return;
        }
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.TITLE, call.getString("title", ""));
        values.put(CalendarContract.Events.EVENT_LOCATION, call.getString("location", ""));
        values.put(CalendarContract.Events.DESCRIPTION, call.getString("description", ""));
        values.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
        // All-day events get the UTC zone, which matches how duration, dayNumber and calendarAt
        // treat them as UTC days. Timed events get the device's default zone.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, allDay ? "UTC" : TimeZone.getDefault().getID());
        ContentResolver resolver = getContext().getContentResolver();
        try {
            // A new event needs calendarId, which is parsed as a long. A non-numeric value throws
            // NumberFormatException, which the catch below turns into a rejection.
            if (id == null) {
                String calendarId = call.getString("calendarId");
                if (calendarId == null) {
                    call.reject("Missing calendar id");
                    return;
                }
                values.put(CalendarContract.Events.CALENDAR_ID, Long.parseLong(calendarId));
                values.put(CalendarContract.Events.DTSTART, start);
                values.put(CalendarContract.Events.DTEND, end);
                // The provider returns the URI of the inserted row, and its last path segment is
                // the new event id sent back to the caller.
                Uri inserted = resolver.insert(CalendarContract.Events.CONTENT_URI, values);
                if (inserted == null) {
                    call.reject("Cannot create device event");
                    return;
                }
                call.resolve(new JSObject().put("id", inserted.getLastPathSegment()));
                return;
            }
            // The stored row is needed to tell plain, recurring and exception events apart before
            // choosing what to write.
            Series series = readSeries(id);
            if (series == null) {
                call.reject("Event not found");
                return;
            }
            // begin defaults to the series start. With span also defaulting to "all", an edit
            // without these fields changes the whole series.
            long begin = call.getLong("begin", series.start);
            String span = call.getString("span", "all");
            // A non-recurring row takes the new times directly. DURATION is cleared because the
            // row now carries DTEND instead.
            if (series.rule == null) {
                values.put(CalendarContract.Events.DTSTART, start);
                values.put(CalendarContract.Events.DTEND, end);
                values.putNull(CalendarContract.Events.DURATION);
                resolver.update(eventUri(id), values, null, null);
            } else if ("this".equals(span)) {
                values.put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, begin);
                values.put(CalendarContract.Events.DTSTART, start);
                values.put(CalendarContract.Events.DTEND, end);
                resolver.insert(Uri.withAppendedPath(CalendarContract.Events.CONTENT_EXCEPTION_URI, id), values);
            } else if ("following".equals(span) && begin > series.start) {
                // Split the series: the old one ends before this occurrence, a new one starts here.
                String rule = remainingRule(series, id, begin);
                // The old row keeps its earlier occurrences by ending just before begin. The new
                // row copies the calendar id and stores DURATION instead of DTEND because it
                // recurs. Its COUNT is already reduced by remainingRule.
                endSeriesBefore(series, id, begin);
                values.put(CalendarContract.Events.CALENDAR_ID, series.calendarId);
                values.put(CalendarContract.Events.DTSTART, start);
                values.put(CalendarContract.Events.DURATION, duration(start, end, allDay));
                values.put(CalendarContract.Events.RRULE, rule);
                resolver.insert(CalendarContract.Events.CONTENT_URI, values);
            } else {
                // Whole-series edit. This also covers "following" at or before the first
                // occurrence, because of the begin > series.start test above. The series start
                // moves by as many days as the picked occurrence moved, and DTEND is cleared in
                // favour of DURATION.
                values.put(CalendarContract.Events.DTSTART, shiftedStart(series, begin, start, allDay));
                values.put(CalendarContract.Events.DURATION, duration(start, end, allDay));
                values.putNull(CalendarContract.Events.DTEND);
                resolver.update(eventUri(id), values, null, null);
            }
            call.resolve(new JSObject().put("id", id));
        } catch (RuntimeException exception) {
            call.reject("Cannot save device event", exception);
        }
    }

    // Chooses how to delete from the stored row and the span. An exception row is cancelled. One
    // occurrence of a series gets a cancelled exception row. "following" after the first
    // occurrence ends the series before begin. Every other case deletes the row, which for a
    // master row removes the whole series.
    @PluginMethod
    public void deleteEvent(PluginCall call) {
        if (!canWrite(call)) return;
        String id = call.getString("id");
        if (id == null) {
            call.reject("Missing event id");
            return;
        }
        ContentResolver resolver = getContext().getContentResolver();
        try {
            Series series = readSeries(id);
            if (series == null) {
                call.reject("Event not found");
                return;
            }
            long begin = call.getLong("begin", series.start);
            String span = call.getString("span", "all");
            // An exception row (ORIGINAL_ID set, no rule of its own) is cancelled by updating its
            // status instead of being deleted. The cancelled-status filters in listEventsInRange
            // and countEvents then leave it out.
            if (series.rule == null && series.exception) {
                ContentValues values = new ContentValues();
                values.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CANCELED);
                resolver.update(eventUri(id), values, null, null);
            } else if (series.rule != null && "this".equals(span)) {
                ContentValues values = new ContentValues();
                values.put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, begin);
                values.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CANCELED);
                resolver.insert(Uri.withAppendedPath(CalendarContract.Events.CONTENT_EXCEPTION_URI, id), values);
            } else if (series.rule != null && "following".equals(span) && begin > series.start) {
                endSeriesBefore(series, id, begin);
            } else {
                resolver.delete(eventUri(id), null, null);
            }
            call.resolve();
        } catch (RuntimeException exception) {
            call.reject("Cannot delete device event", exception);
        }
    }

    // Builds the URI of a single event row. Long.parseLong throws NumberFormatException for a
    // non-numeric id, and every caller runs inside a try that catches RuntimeException.
    private Uri eventUri(String id) {
        return ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(id));
    }

    // Loads the five fields that the edit and delete paths need, or returns null when no row
    // matches or the cursor is null. An empty RRULE becomes a null rule, so callers can test rule
    // == null for non-recurring rows.
    private Series readSeries(String id) {
        ContentResolver resolver = getContext().getContentResolver();
        try (Cursor cursor = resolver.query(
                eventUri(id),
                new String[] { CalendarContract.Events.CALENDAR_ID, CalendarContract.Events.DTSTART, CalendarContract.Events.ALL_DAY, CalendarContract.Events.RRULE, CalendarContract.Events.ORIGINAL_ID },
                null,
                null,
                null
        )) {
            if (cursor == null || !cursor.moveToFirst()) return null;
            Series series = new Series();
            series.calendarId = cursor.getLong(0);
            series.start = cursor.getLong(1);
            series.allDay = cursor.getInt(2) != 0;
            series.rule = TextUtils.isEmpty(cursor.getString(3)) ? null : cursor.getString(3);
            series.exception = !cursor.isNull(4);
            return series;
        }
    }

    // Removes any UNTIL or COUNT and appends an UNTIL just before begin, so the last occurrence
    // kept is the one before the picked occurrence. All-day rules use the previous UTC date in
    // yyyyMMdd form. Timed rules step back one second in UTC, so a begin at 10:00:00 UTC gives a
    // time part of T095959Z.
    private void endSeriesBefore(Series series, String id, long begin) {
        SimpleDateFormat format = new SimpleDateFormat(series.allDay ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss'Z'", Locale.ROOT);
        format.setTimeZone(UTC);
        String until = format.format(new Date(begin - (series.allDay ? DAY : 1000L)));
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.RRULE, joinRule(ruleWithout(series.rule, "UNTIL", "COUNT"), "UNTIL=" + until));
        getContext().getContentResolver().update(eventUri(id), values, null, null);
    }

    // For COUNT rules, subtracts the occurrences before the split point from the count.
    private String remainingRule(Series series, String id, long begin) {
        // A rule without COUNT is reused unchanged, so the new series also keeps any UNTIL it had.
        String count = rulePart(series.rule, "COUNT");
        if (count == null) return series.rule;
        // Counts occurrences that belong to this series (its own id, or exception rows pointing to
        // it) from the series start up to just before begin. For example, COUNT=10 with 3 earlier
        // occurrences gives COUNT=7. A non-numeric COUNT throws out of parseInt and rejects the
        // save.
        Uri occurrences = CalendarContract.Instances.CONTENT_URI.buildUpon()
                .appendPath(Long.toString(series.start))
                .appendPath(Long.toString(begin - 1))
                .build();
        int past;
        try (Cursor cursor = getContext().getContentResolver().query(
                occurrences,
                new String[] { CalendarContract.Instances.BEGIN },
                "(" + CalendarContract.Instances.EVENT_ID + " = ? OR " + CalendarContract.Instances.ORIGINAL_ID + " = ?) AND " + CalendarContract.Instances.BEGIN + " < ?",
                new String[] { id, id, Long.toString(begin) },
                null
        )) {
            past = cursor == null ? 0 : cursor.getCount();
        }
        // The floor of 1 keeps a positive count when more occurrences were found than COUNT
        // allows, so COUNT=2 with 3 counted gives 1 instead of -1.
        int remaining = Math.max(1, Integer.parseInt(count) - past);
        return joinRule(ruleWithout(series.rule, "COUNT"), "COUNT=" + remaining);
    }

    // Returns the value after NAME= from the first matching part, or null if no part matches. Only
    // the part is upper-cased, so name must be given in upper case. For example,
    // "FREQ=WEEKLY;count=10" with COUNT gives "10".
    private static String rulePart(String rule, String name) {
        for (String part : rule.split(";")) {
            if (part.toUpperCase(Locale.ROOT).startsWith(name + "=")) {
                return part.substring(name.length() + 1);
            }
        }
        return null;
    }

    // Drops every part that starts with any given NAME=, ignoring case, and drops empty parts left
    // by doubled semicolons, keeping the other parts in order. For example,
    // "FREQ=DAILY;COUNT=5;;BYDAY=MO" without COUNT gives "FREQ=DAILY;BYDAY=MO".
    private static String ruleWithout(String rule, String... names) {
        List<String> next = new ArrayList<>();
        for (String part : rule.split(";")) {
            String key = part.toUpperCase(Locale.ROOT);
            boolean matched = part.isEmpty();
            for (String name : names) matched |= key.startsWith(name + "=");
            if (!matched) next.add(part);
        }
        return TextUtils.join(";", next);
    }

    // Appends one part after a semicolon, or returns the part alone when the rule is empty, so the
    // result never starts with a semicolon.
    private static String joinRule(String rule, String part) {
        return rule.isEmpty() ? part : rule + ";" + part;
    }

    // Builds the text for the DURATION column. All-day spans round to whole days with a minimum of
    // one, so 36 hours gives P2D and zero gives P1D. Timed spans are whole seconds, truncated and
    // floored at zero, so 90,500 ms gives P90S.
    private static String duration(long start, long end, boolean allDay) {
        if (allDay) {
            long days = Math.max(1, Math.round((end - start) / (double) DAY));
            return "P" + days + "D";
        }
        return "P" + Math.max(0, (end - start) / 1000) + "S";
    }

    // Moves the series start by the same number of days the edited occurrence moved, keeping the new time of day.
    private static long shiftedStart(Series series, long begin, long start, boolean allDay) {
        // Takes the day offset between two UTC day numbers, each read in its own event's zone. For
        // example, an occurrence moved from the 10th to the 12th gives 2, whatever the hours.
        long day = dayNumber(start, allDay) - dayNumber(begin, series.allDay);
        Calendar original = calendarAt(series.start, series.allDay);
        // next starts from the series' first date, rebuilt in the new event's zone, and clear()
        // leaves its time at midnight. Timed results then take hour and minute from the new start,
        // while seconds and milliseconds stay zero.
        Calendar next = Calendar.getInstance(allDay ? UTC : TimeZone.getDefault());
        next.clear();
        next.set(original.get(Calendar.YEAR), original.get(Calendar.MONTH), original.get(Calendar.DAY_OF_MONTH));
        next.add(Calendar.DAY_OF_MONTH, (int) day);
        if (!allDay) {
            Calendar picked = calendarAt(start, false);
            next.set(Calendar.HOUR_OF_DAY, picked.get(Calendar.HOUR_OF_DAY));
            next.set(Calendar.MINUTE, picked.get(Calendar.MINUTE));
        }
        return next.getTimeInMillis();
    }

    // Reads all-day instants in UTC and timed instants in the device zone, so the calendar fields
    // match how each kind of event was stored.
    private static Calendar calendarAt(long millis, boolean allDay) {
        Calendar result = Calendar.getInstance(allDay ? UTC : TimeZone.getDefault());
        result.setTimeInMillis(millis);
        return result;
    }

    // Takes the date of the instant in its zone and returns the number of days from the epoch to
    // that date at UTC midnight. Two instants on the same local date therefore share a number,
    // whatever the zone offset.
    private static long dayNumber(long millis, boolean allDay) {
        Calendar source = calendarAt(millis, allDay);
        Calendar day = Calendar.getInstance(UTC);
        day.clear();
        day.set(source.get(Calendar.YEAR), source.get(Calendar.MONTH), source.get(Calendar.DAY_OF_MONTH));
        return day.getTimeInMillis() / DAY;
    }

    // Both aliases must be granted. On failure this method rejects the call itself, so callers
    // only return when it yields false.
    private boolean canWrite(PluginCall call) {
        if (getPermissionState("calendar") == PermissionState.GRANTED && getPermissionState("calendarWrite") == PermissionState.GRANTED) return true;
        call.reject("Calendar write permission is missing");
        return false;
    }

    // Rejects the call itself when read access is missing, so callers just return at once on
    // false.
    private boolean canRead(PluginCall call) {
        if (getPermissionState("calendar") == PermissionState.GRANTED) return true;
        call.reject("Calendar permission is missing");
        return false;
    }

    // The shared UTC zone and the length of one day in milliseconds, used for all-day dates, UNTIL
    // values and durations.
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private static final long DAY = 86_400_000L;

    // Snapshot of one event row, built by readSeries. start is DTSTART in epoch milliseconds, and
    // rule is null when the row has no RRULE. exception is true when ORIGINAL_ID is set, meaning
    // the row overrides an occurrence of another series.
    private static final class Series {
        long calendarId;
        long start;
        boolean allDay;
        String rule;
        boolean exception;
    }
}
