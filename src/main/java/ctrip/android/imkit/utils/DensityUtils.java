/*
 * Converts between dp and pixels and reads display and status-bar sizes, using the application
 * context from BaseContextUtil whenever no Context is given. The dp2px overloads all funnel into
 * the double version, which rounds to the nearest pixel.
 */
package ctrip.android.imkit.utils;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.DimenRes;

import java.lang.reflect.Field;

import ctrip.android.imlib.sdk.utils.BaseContextUtil;

public class DensityUtils {

	public static int getPxForRes(@DimenRes int dimenId) {
		return BaseContextUtil.getApplicationContext().getResources().getDimensionPixelSize(dimenId);
	}

	public static int dp2px(int dip) {
		return DensityUtils.dp2px(BaseContextUtil.getApplicationContext(), dip);
	}

	public static int dp2px(Context context, int dip) {
		return DensityUtils.dp2px(context, (double) dip);
	}

	/**
	 * Zero short-circuits without touching resources. Adding 0.5 before the int cast rounds half
	 * up for positive values: 3dp at density 2.75 is 8.25 + 0.5 = 8.75, giving 8px; at density 3.5
	 * it is 10.5 + 0.5, giving 11px.
	 */
	public static int dp2px(Context context, double dip) {
		if (dip == 0) {
			return 0;
		}
		final double scale = (context == null ? BaseContextUtil.getApplicationContext() : context).getResources()
				.getDisplayMetrics().density;
		return (int) (dip * scale + 0.5f);
	}

	/**
	 * Inverse of dp2px with the same rounding: 100px at density 3.0 is 33.33 + 0.5, giving 33dp.
	 */
	public static int px2dp(Context context, int px) {
		if (px == 0) {
			return 0;
		}
		float scale = (context == null ? BaseContextUtil.getApplicationContext() : context).getResources()
				.getDisplayMetrics().density;
		scale = px / scale;
		return (int) (scale + 0.5f);
	}

	/**
	 * getRealSize covers the full display including system bars; Display.getWidth is used if that
	 * reports no width.
	 */
	public static int getScreenWidth() {
		final WindowManager wm = (WindowManager) BaseContextUtil.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		final Display d = wm.getDefaultDisplay();
		final Point point = new Point();
		d.getRealSize(point);
		if (point != null && point.x > 0) {
			return point.x;
		} else {
			return d.getWidth();
		}
	}

	/**
	 * getRectSize gives the area available to the app, and its bottom edge is taken as the height.
	 */
	public static int getAPPHeight() {
		final WindowManager wm = (WindowManager) BaseContextUtil.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		final Display d = wm.getDefaultDisplay();
		final Rect rect = new Rect();
		d.getRectSize(rect);
		if (rect != null && rect.bottom > 0) {
			return rect.bottom;
		} else {
			return d.getHeight();
		}
	}

	public static int getContentHeight() {
		final WindowManager wm = (WindowManager) BaseContextUtil.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		final Display d = wm.getDefaultDisplay();
		return d.getHeight();

	}

	public static int getScreenHeight() {
		final WindowManager wm = (WindowManager) BaseContextUtil.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		final Display d = wm.getDefaultDisplay();
		final Point point = new Point();
		d.getRealSize(point);
		if (point != null && point.y > 0) {
			return point.y;
		} else {
			return d.getHeight();
		}
	}

	/**
	 * Looks up the status_bar_height dimension id in the platform's internal resource class by
	 * reflection and resolves it against this context; any failure is printed and yields 0.
	 */
	public static int getStatusBarHeight(Context context) {
		int statusBarHeight = 0;
		try {
			final Class<?> c = Class.forName("com.android.internal.R$dimen");
			final Object obj = c.newInstance();
			final Field field = c.getField("status_bar_height");
			final int x = Integer.parseInt(field.get(obj).toString());
			statusBarHeight = context.getResources().getDimensionPixelSize(x);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return statusBarHeight;
	}

}
