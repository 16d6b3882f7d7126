/*
 * Realm-stored submission for one panchayat. It holds image, GPS, answer, timestamp, count and
 * device fields, all as strings, which are read and written by field name through getKey and
 * setKey. The adapter treats any stored row whose panchayat_id matches a list row as an offline
 * record and blocks opening the form for it.
 */
package com.beldetia.POJO;

import io.realm.RealmObject;

public class submit extends RealmObject {

    /**
     * The field names are the keys accepted by getKey and setKey, so a key must use the spelling
     * shown here, including onile_offline_flag.
     */
    public String panchayat_id,img1,uid,gps1,img2,gps2,img3,gps3,img4,gps4,q1,q2,q3,q4,timestamp,onile_offline_flag,imgcountswmpc,imgcountvillage,imei;
    /**
     * Case rules are mixed. panchayat_id, img1, uid, img2, gps2, gps3 and img4 must match exactly,
     * while every other key is compared ignoring case. So "GPS1" finds gps1, but "GPS2" falls
     * through to the empty-string result.
     */
    public String getKey(String key){
        if(key.equals("panchayat_id")){
            return panchayat_id;
        }if(key.equals("img1")){
            return img1;
        }if(key.equals("uid")){
            return uid;
        }if(key.equalsIgnoreCase("gps1")){
            return gps1;
        }if(key.equals("img2")){
            return img2;
        }if(key.equals("gps2")){
            return gps2;
        }if(key.equalsIgnoreCase("img3")){
            return img3;
        }if(key.equals("gps3")){
            return gps3;
        }if(key.equals("img4")){
            return img4;
        }if(key.equalsIgnoreCase("gps4")){
            return gps4;
        }if(key.equalsIgnoreCase("q1")){
            return q1;
        }if(key.equalsIgnoreCase("q2")){
            return q2;
        }if(key.equalsIgnoreCase("q3")){
            return q3;
        }if(key.equalsIgnoreCase("q4")){
            return q4;
        }if(key.equalsIgnoreCase("timestamp")){
            return timestamp;
        }if(key.equalsIgnoreCase("onile_offline_flag")){
            return onile_offline_flag;
        }if(key.equalsIgnoreCase("imgcountswmpc")){
            return imgcountswmpc;
        }if(key.equalsIgnoreCase("imgcountvillage")){
            return imgcountvillage;
        }
        if(key.equalsIgnoreCase("imei")){
            return imei;
        }
        // An empty string means the key was unknown, although a field that holds "" looks the
        // same. A known field that was never set returns null.
        return "";
    }

    /**
     * Uses the same exact versus case-ignoring matching as getKey, so a key that reads a field
     * also writes it. An unknown key is dropped silently, and a null key throws on the first
     * equals call.
     */
    public void setKey(String key,String Value){
        if(key.equals("panchayat_id")){
            panchayat_id=Value;
        }
        else if(key.equals("img1")){
            img1=Value;
        }
        else if(key.equals("uid")){
            uid=Value;
        } else if(key.equalsIgnoreCase("gps1")){
            gps1=Value;
        }
        else if(key.equals("img2")){
            img2=Value;
        }else if(key.equals("gps2")){
            gps2=Value;
        }  else if(key.equalsIgnoreCase("img3")){
            img3=Value;
        }else if(key.equals("gps3")){
            gps3=Value;
        } else if(key.equals("img4")){
            img4=Value;
        }else if(key.equalsIgnoreCase("gps4")){
            gps4=Value;
        }else if(key.equalsIgnoreCase("q1")){
            q1=Value;
        }else if(key.equalsIgnoreCase("q2")){
            q2=Value;
        }else if(key.equalsIgnoreCase("q3")){
            q3=Value;
        }else if(key.equalsIgnoreCase("q4")){
            q4=Value;
        }else if(key.equalsIgnoreCase("timestamp")){
            timestamp=Value;
        }else if(key.equalsIgnoreCase("onile_offline_flag")){
            onile_offline_flag=Value;
        }else if(key.equalsIgnoreCase("imgcountswmpc")){
            imgcountswmpc=Value;
        }else if(key.equalsIgnoreCase("imgcountvillage")){
            imgcountvillage=Value;
        }
    else if(key.equalsIgnoreCase("imei")){
        imei=Value;
    }
    }



}
