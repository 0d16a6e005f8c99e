/*
 * Maps genders to fixed integer codes, 0 and 1, and back.
 */
package com.ctrip.im.user;

public enum GenderType {

    MALE(0),FEMALE(1);

    int value;

    GenderType(int value){
        this.value = value;
    }

    public static GenderType fromValue(int value){
        switch (value){
            case 0:return MALE;
            case 1:return FEMALE;
            // Any other code, such as 2 or -1, yields MALE instead of failing.
            default:return MALE;
        }
    }

    public int getValue(){
        return value;
    }

}
