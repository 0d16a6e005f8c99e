/*
 * Holds the glyph strings that the IM screens draw as icons. Every field is fixed once, when the
 * class is first initialized: it is empty in the IBU app (APPUtil.isIBUAPP() true) and otherwise
 * holds a single glyph. The lower block gives the names that screens use, and several of them
 * alias a numbered glyph or another named icon, so they always hold the same string.
 */
package ctrip.android.kit.utils;

import ctrip.android.imlib.sdk.utils.APPUtil;

/**
 * 工具类
 */
public class IconFont {

    /**
     * Because each initializer calls a method, these are not compile-time constants: they cannot
     * serve as switch case labels, and other classes read the value at run time instead of an
     * inlined copy.
     */
    public static final String iconGlyph1 = APPUtil.isIBUAPP() ? "" : "\uF325";
    public static final String iconGlyph2 = APPUtil.isIBUAPP() ? "" : "\uE9D8";
    public static final String iconGlyph3 = APPUtil.isIBUAPP() ? "" : "\uE9D9";
    public static final String iconGlyph4 = APPUtil.isIBUAPP() ? "" : "\uE9DA";
    public static final String iconGlyph5 = APPUtil.isIBUAPP() ? "" : "\uE9DF";
    public static final String iconGlyph6 = APPUtil.isIBUAPP() ? "" : "\uE9DD";
    public static final String iconGlyph7 = APPUtil.isIBUAPP() ? "" : "\uE9DB";
    public static final String iconGlyph8 = APPUtil.isIBUAPP() ? "" : "\uE951";
    public static final String iconGlyph9 = APPUtil.isIBUAPP() ? "" : "\uE93F";
    /**
     * Java reads lower-case hex digits in a unicode escape the same as upper-case ones.
     */
    public static final String iconGlyph10 = APPUtil.isIBUAPP() ? "" : "\uE93e";
    public static final String iconGlyph11 = APPUtil.isIBUAPP() ? "" : "\uEF71";
    public static final String iconGlyph12 = APPUtil.isIBUAPP() ? "" : "\uEF5d";
    public static final String iconGlyph13 = APPUtil.isIBUAPP() ? "" : "\uF771";
    /**
     * Written as a UTF-16 surrogate pair, so this single glyph has length() 2, unlike the others.
     */
    public static final String iconGlyph14 = APPUtil.isIBUAPP() ? "" : "\uDB80\uDD33";
    public static final String iconGlyph15 = APPUtil.isIBUAPP() ? "" : "\uEF27";
    public static final String iconGlyph16 = APPUtil.isIBUAPP() ? "" : "\uEF23";
    public static final String iconGlyph17 = APPUtil.isIBUAPP() ? "" : "\uEA01";
    public static final String iconGlyph18 = APPUtil.isIBUAPP() ? "" : "\uED1D";
    public static final String iconGlyph19 = APPUtil.isIBUAPP() ? "" : "\uE956";
    public static final String iconGlyph20 = APPUtil.isIBUAPP() ? "" : "\uE955";
    public static final String iconGlyph21 = APPUtil.isIBUAPP() ? "" : "\uE943";
    public static final String iconGlyph22 = APPUtil.isIBUAPP() ? "" : "\uE944";
    public static final String iconGlyph23 = APPUtil.isIBUAPP() ? "" : "\uEF26";
    public static final String iconGlyph24 = APPUtil.isIBUAPP() ? "" : "\uEF21";
    public static final String iconGlyph25 = APPUtil.isIBUAPP() ? "" : "\uF297";
    public static final String iconGlyph26 = APPUtil.isIBUAPP() ? "" : "\uEF24";
    public static final String iconGlyph27 = APPUtil.isIBUAPP() ? "" : "\uEF22";
    public static final String iconGlyph28 = APPUtil.isIBUAPP() ? "" : "\uEF25";
    public static final String iconGlyph29 = APPUtil.isIBUAPP() ? "" : "\uE945";
    public static final String iconGlyph30 = APPUtil.isIBUAPP() ? "" : "\uE946";
    public static final String iconGlyph31 = APPUtil.isIBUAPP() ? "" : "\uE94B";
    public static final String iconGlyph32 = APPUtil.isIBUAPP() ? "" : "\uE940";
    public static final String iconGlyph33 = APPUtil.isIBUAPP() ? "" : "\uF8C4";

    /**
     * The names the screens set: the glyph that the other screens show on the same button, else a
     * placeholder symbol that the bundled font draws.
     */
    public static final String iconBack = iconGlyph21;
    /**
     * These aliases must stay below the numbered glyphs they copy, because a static initializer
     * that names a later static field by its simple name is an illegal forward reference.
     */
    public static final String ICON_BACK = iconGlyph21;
    public static final String iconSetting = iconGlyph16;
    /**
     * plusTestIcon and ICON_TEST both copy iconGlyph10.
     */
    public static final String plusTestIcon = iconGlyph10;
    public static final String ICON_TEST = iconGlyph10;
    public static final String iconArrowExpand = iconGlyph29;
    public static final String iconArrowCollapse = iconGlyph30;
    /**
     * From here each name has its own escape instead of a numbered glyph, with the same empty
     * value in the IBU app.
     */
    public static final String ICON_CLOSE_CUSTOMER = APPUtil.isIBUAPP() ? "" : "\u00D7";
    public static final String ICON_TRANS_AGENT = APPUtil.isIBUAPP() ? "" : "\u21C4";
    public static final String ICON_CALL_AGENT = APPUtil.isIBUAPP() ? "" : "\u260E";
    public static final String ICON_EBK_SETTING = APPUtil.isIBUAPP() ? "" : "\u2699";
    public static final String ICON_COMPLAINT = APPUtil.isIBUAPP() ? "" : "!";
    public static final String ICON_PROD_DETAIL = APPUtil.isIBUAPP() ? "" : "\u2261";
    public static final String rateIcon = APPUtil.isIBUAPP() ? "" : "\u2605";
    /**
     * Alias of rateIcon, so it follows rateIcon's value in both apps.
     */
    public static final String iconAiRate = rateIcon;
    public static final String PHRASE = APPUtil.isIBUAPP() ? "" : "\u270E";
    public static final String MORE = APPUtil.isIBUAPP() ? "" : "+";
    /**
     * Same escape as ICON_CLOSE_CUSTOMER, so the active state of the more button draws the same
     * glyph as that close icon.
     */
    public static final String MORE_ACTIVE = APPUtil.isIBUAPP() ? "" : "\u00D7";
    public static final String SEND = APPUtil.isIBUAPP() ? "" : "\u27A4";
    public static final String EMOJI = APPUtil.isIBUAPP() ? "" : "\u263A";
    public static final String VOICE = APPUtil.isIBUAPP() ? "" : "\u266A";
    public static final String SPEECH = APPUtil.isIBUAPP() ? "" : "\u2026";
    public static final String GIFT = APPUtil.isIBUAPP() ? "" : "\u2665";
    public static final String ACTIVE = APPUtil.isIBUAPP() ? "" : "\u2328";
    /**
     * Same escape as ICON_PROD_DETAIL.
     */
    public static final String ACTION_SWITCH_MENU = APPUtil.isIBUAPP() ? "" : "\u2261";
    /**
     * Same escape as ACTIVE.
     */
    public static final String ACTION_SWITCH_INPUT = APPUtil.isIBUAPP() ? "" : "\u2328";
}
