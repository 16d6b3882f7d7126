package com.beldetia.POJO;

/**
 * One panchayat row of the list. The adapter reads the flag to set the indicator colour and pick
 * the screen a tap opens.
 */
public class mandal_bean {

    private String panchayatId, panchayat, status, flag;


    public mandal_bean(String panchayatId, String panchayat, String status, String flag) {
        this.panchayatId = panchayatId;
        this.panchayat = panchayat;
        this.status = status;
        this.flag = flag;
    }

    public String getPanchayatId() {
        return panchayatId;
    }

    public String getPanchayat() {
        return panchayat;
    }

    public String getStatus() {
        return status;
    }

    public String getFlag() {
        return flag;
    }
}
