/*
 * Forwards calendar requests from chat to a calendar event helper, creating a new helper bound to
 * the given context on every call, so no state is kept between calls.
 */
package ctrip.android.imkit.dependent;

import android.content.Context;

import ctrip.base.ui.ctcalendar.CtripCalendarEventHelper;

import org.json.JSONObject;

public class ChatCalendarManager {

    public static JSONObject addEvent(Context context, String title, String description, String location, long begin, long end, boolean needReminder, int reminderTime) {
        CtripCalendarEventHelper addEventHelper = new CtripCalendarEventHelper(context);
        // Start and end times are passed through unchanged as long values, and the helper's JSON
        // result is returned as it is.
        return addEventHelper.addEvent(title, description, location, begin, end, needReminder, reminderTime);
    }

    public static JSONObject removeEvent(Context context, String eventTitle, long startTime, long endTime) {
        CtripCalendarEventHelper delEventHelper = new CtripCalendarEventHelper(context);
        return delEventHelper.removeEvent(eventTitle, startTime, endTime);
    }

    public static boolean isEventExist(Context context, String eventTitle, long startTime, long endTime) {
        CtripCalendarEventHelper delEventHelper = new CtripCalendarEventHelper(context);
        return delEventHelper.isEventExist(eventTitle, startTime, endTime);
    }
}
