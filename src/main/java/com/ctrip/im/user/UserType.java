/*
 * Lists three user kinds, each with an int code, and decodes stored ints back into them.
 */
package com.ctrip.im.user;

public enum UserType {
    NORMAL(0),
    AUTH(1),
    SYSTEM(2);

    int code;

    private UserType(int code){
        this.code = code;
    }

    /**
     * Only 1 and 2 are matched, and the code field is not consulted. Any other value, such as 0,
     * -1 or 7, falls back to NORMAL.
     */
    public static UserType fromValue(int value){
        UserType result;
        switch (value){
            case 1:
                result = AUTH;
                break;
            case 2:
                result = SYSTEM;
                break;
            default:
                result = NORMAL;
                break;      
        }
        return result;
    }
}
