/*
 * Abstract calendar access that checks for an event, removes it, or adds it by title and time
 * range. Removal and addition return their outcome as a JSON object.
 */
package ctrip.android.imbridge.helper;

import android.content.Context;

import org.json.JSONObject;

public abstract class CTIMCalenderHelper {

    public abstract boolean isCalendarEventExist(Context context, String title, long beginTime, long endTime);

    public abstract JSONObject removeCalendarEvent(Context context, String title, long beginTime, long endTime);

    public abstract JSONObject addCalendarEvent(Context context, String title, String description, String address, long startTime, long endTime, boolean isAllDay, int remindMinutes);
}
