package ctrip.android.imbridge.model.map;

/**
 * Renaming constants changes the results of name() and valueOf().
 */
public enum CountryType {
    Domestic,//国内
    Oversea//海外
}
