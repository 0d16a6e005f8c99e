/* Stand-in for the host app's ctrip.base.ui.ctcalendar.CtripCalendarEventHelper (not part of this module): adds, finds and removes events in the device calendar through CalendarContract. Results are {"result": 1} on success, {"result": 0, "message": ...} on failure. */
package ctrip.base.ui.ctcalendar;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import org.json.JSONObject;

import java.util.TimeZone;

public class CtripCalendarEventHelper {

    private final Context context;

    public CtripCalendarEventHelper(Context context) {
        this.context = context;
    }

    public JSONObject addEvent(String title, String description, String location, long begin, long end,
                               boolean needReminder, int reminderTime) {
        try {
            long calendarId = firstCalendarId();
            if (calendarId < 0) {
                return result(0, "no calendar account");
            }
            ContentValues event = new ContentValues();
            event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            event.put(CalendarContract.Events.TITLE, title);
            event.put(CalendarContract.Events.DESCRIPTION, description);
            event.put(CalendarContract.Events.EVENT_LOCATION, location);
            event.put(CalendarContract.Events.DTSTART, begin);
            event.put(CalendarContract.Events.DTEND, end);
            event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            ContentResolver resolver = context.getContentResolver();
            Uri uri = resolver.insert(CalendarContract.Events.CONTENT_URI, event);
            if (uri == null) {
                return result(0, "event not added");
            }
            if (needReminder) {
                ContentValues reminder = new ContentValues();
                reminder.put(CalendarContract.Reminders.EVENT_ID, Long.parseLong(uri.getLastPathSegment()));
                reminder.put(CalendarContract.Reminders.MINUTES, reminderTime);
                reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                resolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder);
            }
            return result(1, null);
        } catch (Exception e) {
            return result(0, e.getMessage());
        }
    }

    public JSONObject removeEvent(String title, long startTime, long endTime) {
        try {
            int rows = context.getContentResolver().delete(CalendarContract.Events.CONTENT_URI,
                    CalendarContract.Events.TITLE + "=? AND " + CalendarContract.Events.DTSTART + "=? AND "
                            + CalendarContract.Events.DTEND + "=?",
                    new String[]{title, String.valueOf(startTime), String.valueOf(endTime)});
            return rows > 0 ? result(1, null) : result(0, "event not found");
        } catch (Exception e) {
            return result(0, e.getMessage());
        }
    }

    public boolean isEventExist(String title, long startTime, long endTime) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                    new String[]{CalendarContract.Events._ID},
                    CalendarContract.Events.TITLE + "=? AND " + CalendarContract.Events.DTSTART + "=? AND "
                            + CalendarContract.Events.DTEND + "=?",
                    new String[]{title, String.valueOf(startTime), String.valueOf(endTime)}, null);
            return cursor != null && cursor.getCount() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private long firstCalendarId() {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                    new String[]{CalendarContract.Calendars._ID}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static JSONObject result(int code, String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("result", code);
            if (message != null) {
                json.put("message", message);
            }
        } catch (Exception ignored) {
        }
        return json;
    }
}
