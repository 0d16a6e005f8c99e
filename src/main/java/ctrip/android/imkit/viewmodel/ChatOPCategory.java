/*
 * Maps category codes to a chat-list label, a stroke background drawable and a text color. HOTEL
 * and HOTEL_INN share a label and look, and FLIGHT and FLIGHT_INT do likewise. UNKNOWN, CAR and
 * TRAIN reuse FLIGHT's drawable and color.
 */
package ctrip.android.imkit.viewmodel;

import android.text.TextUtils;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import ctrip.android.imkit.R;
import ctrip.android.kit.utils.StringResUtil;

public enum ChatOPCategory {

    UNKNOWN("", R.string.imkit_op_category_default, R.drawable.chat_stroke_bg_0086f6, -14309903),
    HOTEL("HTL", R.string.imkit_op_category_hotel, R.drawable.chat_stroke_bg_fc7a7a, -230790), // #fc7a7a
    HOTEL_INN("HTLI", R.string.imkit_op_category_hotel, R.drawable.chat_stroke_bg_fc7a7a, -230790), // #fc7a7a
    FLIGHT("FLT", R.string.imkit_op_category_flight, R.drawable.chat_stroke_bg_0086f6, -14309903),
    FLIGHT_INT("FLIT", R.string.imkit_op_category_flight, R.drawable.chat_stroke_bg_0086f6, -14309903),
    CAR("CAR", R.string.imkit_op_category_car, R.drawable.chat_stroke_bg_0086f6, -14309903),
    TRAIN("TRAIN", R.string.imkit_op_category_train, R.drawable.chat_stroke_bg_0086f6, -14309903);

    private String code;
    private String name;
    private int resID;
    private int textColor;

    private ChatOPCategory(String code, @StringRes int stringResId, @DrawableRes int resID, int textColor) {
        this.code = code;
        // The label is resolved once, when the enum class initializes, and cached in name.
        this.name = StringResUtil.getString2(stringResId);
        this.resID = resID;
        this.textColor = textColor;
    }

    public String getName() {
        return name;
    }

    public int getResID() {
        return resID;
    }

    public int getTextColor() {
        return textColor;
    }

    /**
     * Matches exact, case-sensitive codes; null, empty and unmatched codes, for example "htl",
     * give UNKNOWN. The literals here drive the lookup, not the code field, so a new constant also
     * needs its own branch.
     */
    public static ChatOPCategory getCategoryByCode(String code) {
        ChatOPCategory value;
        if (TextUtils.isEmpty(code)) {
            value = UNKNOWN;
        } else if (code.equals("HTL")) {
            value = HOTEL;
        } else if (code.equals("HTLI")) {
            value = HOTEL_INN;
        } else if (code.equals("FLT")) {
            value = FLIGHT;
        } else if (code.equals("FLIT")) {
            value = FLIGHT_INT;
        } else if (code.equals("CAR")) {
            value = CAR;
        } else if(code.equals("TRAIN")){
            value = TRAIN;
        }else {
            value = UNKNOWN;
        }

        return value;
    }
}
