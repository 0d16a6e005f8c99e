/*
 * Holds one shared static int code, H5_CODE, that other classes read.
 */
package ctrip.android.imkit.viewmodel;

public class ActivityResultCodes {

    public static int H5_CODE = 10001;

}
