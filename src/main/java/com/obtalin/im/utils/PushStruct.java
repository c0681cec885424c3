/*
 * Builds and parses tab-separated push payloads, then turns them into localized notification text.
 * Each encoder writes the numeric type first, so decodeStringFocus reads index 0 to choose a
 * message template. It then takes the sender and detail fields by position. The positions it reads
 * match the NoticeWorkInfo encoder's layout, where index 3 is fromNick, 4 is songName and 6 is
 * text.
 */
package com.obtalin.im.utils;

import android.content.Context;

import com.obtalin.R;
import com.obtalin.model.NoticeWorkInfo;

public class PushStruct {
    
    
    /**
     * 推送消息的编码，各字段以制表符分隔
     * @param uid
     * @param nick
     * @param type  推送消息的类型
     * @return
     */
    public static String encode(int uid, String nick, int type) {
        StringBuffer sb = new StringBuffer();
        // The layout is type, uid, nick. For example, encode(42, "Ann", 1) gives "1\t42\tAnn", and
        // decodeStringFocus then reads "Ann" from index 2. A nick that contains a tab would split
        // into extra fields and shift every index after it.
        sb.append(type).append('\t').append(uid).append('\t').append(nick);
        return sb.toString();
    }
    
    public static String encode(NoticeWorkInfo workInfo, int type) {
        StringBuffer sb = new StringBuffer();
        // The fields land at index 0 type, 1 fromUid, 2 songId, 3 fromNick, 4 songName, 5
        // songOriginalSinger, 6 text and 7 songPhoto. The trailing tab adds no element on decode.
        sb.append(  type).append('\t').append(workInfo.fromUid).append('\t')
          .append(workInfo.songId).append('\t').append(workInfo.fromNick).append('\t')
          .append(workInfo.songName).append('\t').append(workInfo.songOriginalSinger).append('\t') 
          .append(workInfo.text).append('\t').append(workInfo.songPhoto).append('\t') ; 
        return sb.toString();
    }

    public static String[] decode(String content) {
        // String.split drops trailing empty strings, so empty final fields shorten the array
        // instead of appearing as "" entries. The length checks below rely on this.
        return content.split("\t");
    }
    
    public static String decodeStringFocus(String content, Context context) {
        String[] push = PushStruct.decode(content);
        if (push != null) {
            // A non-numeric first field makes Integer.valueOf throw NumberFormatException. A type
            // outside 1 to 7 falls through to return null.
            int type = Integer.valueOf(push[0]);
            switch (type) {
                case 1:
                    String text1;
                    if (push.length < 3){
                        text1 = "";
                    }else{
                        text1 = push[2];
                    }
                    return  context.getResources().getString(R.string.info_push_focus, text1);
                case 2:
                    String text2;
                    if (push.length < 3){
                        text2 = "";
                    }else{
                        text2 = push[2];
                    }
                    return  context.getResources().getString(R.string.info_push_friend, text2);
                case 3:
                    String text3;
                    // The text sits at index 6, so with seven or fewer fields a single space is
                    // used in its place.
                    if (push.length <= 6){
                        text3 = " ";
                    }else{
                        text3 = push[6];
                    }
                    return  context.getResources().getString(R.string.info_push_comment, text3);
                case 4:
                    String text4;
                    if (push.length <= 4){
                        text4 = " ";
                    }else{
                        text4 = push[4];
                    }
                    return  context.getResources().getString(R.string.info_push_praise, push[3],text4);
                case 5:
                    String text5;
                    if (push.length <= 4){
                        text5 = " ";
                    }else{
                        text5 = push[4];
                    }
                    return  context.getResources().getString(R.string.info_push_new_song, push[3],text5);
                case 6:
                    String text6;
                    if (push.length <= 6){
                        text6 = " ";
                    }else{
                        text6 = push[6];
                    }
                    return  context.getResources().getString(R.string.info_push_answer, push[3],text6);
                case 7:
                    String text7;
                    if (push.length <= 4){
                        text7 = " ";
                    }else{
                        text7 = push[4];
                    }
                    return  context.getResources().getString(R.string.info_push_join_chorus, push[3],text7);
            }
        }
        return null;
    }
}
