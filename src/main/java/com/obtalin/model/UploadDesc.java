/*
 * Serializable form of what a user enters when publishing a recording: text, place, invitees and
 * sharing choices.
 */
package com.obtalin.model;

import java.io.Serializable;
import java.util.List;

public class UploadDesc implements Serializable{
    public String title;
    public String desc;
    public String place;
    public List<Integer> invitePeople;
    public boolean shareToFb;
    public boolean shareToRc;
}
