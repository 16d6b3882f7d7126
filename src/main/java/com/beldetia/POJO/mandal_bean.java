package com.beldetia.POJO;

/**
 * Positional holder. The adapter reads String1 as panchayat id, String2 as display name and
 * String4 as status.
 */
public class mandal_bean {

    private String String1, String2, String3, String4;


    public mandal_bean(String string1, String string2, String string3, String string4) {
        String1 = string1;
        String2 = string2;
        String3 = string3;
        String4 = string4;
    }

    public String getString1() {
        return String1;
    }

    public String getString2() {
        return String2;
    }

    public String getString3() {
        return String3;
    }

    public String getString4() {
        return String4;
    }
}
