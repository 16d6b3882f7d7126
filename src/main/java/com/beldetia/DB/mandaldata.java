/*
 * Realm-stored panchayat record with four string fields that are read and written by field name
 * through getKey and setKey.
 */
package com.beldetia.DB;

import io.realm.RealmObject;

public class mandaldata  extends RealmObject {

    public String panchayat_id,status,flag,panchayat;

    /**
     * Keys match case-sensitively, and an unknown key returns an empty string. A null key throws.
     */
    public String getKey(String key){
        if(key.equals("panchayat_id")){
            return panchayat_id;
        }if(key.equals("status")){
        return status;
    }if(key.equals("flag")){
        return flag;
    }if(key.equals("panchayat")){
        return panchayat;
    }
        return "";
    }


    /**
     * An unknown key is ignored without any error.
     */
    public void setKey(String key,String Value){
        if(key.equals("panchayat_id")){
            panchayat_id=Value;
        }
        else if(key.equals("status")){
            status=Value;
        }
        else if(key.equals("flag")){
            flag=Value;
        }
        else if(key.equals("panchayat")){
            panchayat=Value;
        }
    }

}
