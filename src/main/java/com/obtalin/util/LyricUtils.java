/*
 * Marks each lyric sentence as the user's part, the partner's part or sung together, using cut
 * data. That data is a JSON string with "creator" and "chorus" arrays of "{start,end}" strings,
 * either passed in or read from a Base64-named file in the lyric-cut cache dir. getJson2List turns
 * the arrays into Point lists. initLyricCutInfo then walks the sentences while getNearestTime
 * removes the earliest remaining interval from either list on each pass, so both lists are used up
 * as the walk goes on.
 */
package com.obtalin.util;

import android.graphics.Point;

import com.base64.Base64;
import com.obtalin.AppCacheDir;
import com.obtalin.songlyric.LyricSentence;
import com.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LyricUtils {
    /**
     * The file name is the Base64 of "<songId>.lc" (for 42, the encoding of "42.lc"), appended to
     * the dir with no separator added.
     */
    public static String getLyricCutFilePath(int songId) {
        String dir = AppCacheDir.getLyricCutCacheDir();
        StringBuffer name = new StringBuffer();
        name.append(songId).append(".lc");
        String fileName = Base64.encode(name.toString());

        return dir + fileName;
    }

    /**
     * Yields the same path as getLyricCutFilePath for the same id.
     */
    public static String getChorusLyricFilePath(int songId) {
        String dir = AppCacheDir.getLyricCutCacheDir();
        StringBuffer name = new StringBuffer();
        name.append(songId).append(".lc");
        String fileName = Base64.encode(name.toString());

        return dir + fileName;
    }

    /**
     * Null when the song has no cut file.
     */
    public static String getLyricCutInfo(int songId) {
        File file = new File(getLyricCutFilePath(songId));
        if (!file.exists()) {
            return null;
        }
        return FileUtils.read(file);
    }

    /**
     * 直接从本地读取歌词信息
     */
    public static String getCompleteLyricCutInfo(int id) {
        return getLyricCutInfo(id);
    }

    public static void initExistData(List<LyricSentence> list, int songId) {
        File file = new File(getLyricCutFilePath(songId));
        if (file.exists()) {
            String data = FileUtils.read(file);
            initLyricCutInfo(list, data, false);
        }
    }

    /**
     * 将服务器返回的的cutLyric和本地歌词列表结合，得到当前的sentence是属于Me还是对唱
     *
     * @param isReverse    是否需要翻转倒过来mePoints<-->chorusPoints
     */
    public static void initLyricCutInfo(List<LyricSentence> list, String cutLyricInfo, boolean isReverse) {
        // Null or empty data, bad JSON, or both arrays missing or empty all leave every sentence's
        // type unchanged.
        if (cutLyricInfo == null || cutLyricInfo.length() == 0) {
            return;
        }
        JSONObject json;
        List<Point> mePoints;
        List<Point> chorusPoints;
        try {
            json = new JSONObject(cutLyricInfo);
            JSONArray creatorJA = json.optJSONArray("creator");
            JSONArray chorusJA = json.optJSONArray("chorus");
            mePoints = getJson2List(creatorJA);
            chorusPoints = getJson2List(chorusJA);
            if(mePoints == null && chorusPoints == null) {
                return;
            }
        } catch (JSONException e) {
            return;
        }

        // One-slot out parameter. getNearestTime sets it to 0 for chorus, 1 for creator, or 2 for
        // creator when reversed.
        int startIdx = 0;
        int type[] = new int[1];
        int len = list.size();
        // Example: creator {0,5000}, chorus {6000,9000}, sentences 1000-4000, 4500-5500 and
        // 6500-8000. The first ends by 5000 and ends after 0, so it gets 1. The second ends past
        // 5000 and breaks; against the chorus interval it ends before 6000, so it gets 2. The
        // third ends after 6000 and gets 0.
        while (startIdx < len) {
            Point point = getNearestTime(mePoints, chorusPoints, type, isReverse);
            if (point == null) {
                // The sentences after the last interval are the partner's, as those between intervals are.
                for (; startIdx < len; startIdx++) {
                    list.get(startIdx).type = isReverse ? 1 : 2;
                }
                return;
            }
            for (; startIdx < len; startIdx++) {
                LyricSentence sentence = list.get(startIdx);
                // A sentence ending past y is held for the next interval, so each sentence is
                // typed exactly once.
                if (sentence.start >= point.y || sentence.stop > point.y) {
                    break;
                }
                //包含了某种歌唱时间,算作某人的歌词句
                if (sentence.stop > point.x) {
                    sentence.type = type[0];
                } else {
                    sentence.type = isReverse ? 1 : 2;
                }
            }
        }
    }

    /**
     * Returns null for a null or empty array, otherwise a list that may be empty. "{1200, 3400}"
     * gives Point(1200, 3400). Entries without braces, with fewer than two parts, or with
     * non-integer parts are skipped.
     */
    public static List<Point> getJson2List(JSONArray array) {
        List<Point> points = null;
        if (array != null && array.length() != 0) {
            int len = array.length();
            points = new ArrayList<Point>();
            for (int i = 0; i < len; i++) {
                String pointStr = array.optString(i);
                if (!pointStr.startsWith("{") || !pointStr.endsWith("}")) {
                    continue;
                }
                pointStr = pointStr.substring(1, pointStr.length() - 1);
                String[] data = pointStr.split(",");
                if (data != null && data.length >= 2) {
                    try {
                        int start = Integer.parseInt(data[0].trim());
                        int end = Integer.parseInt(data[1].trim());
                        Point p = new Point(start, end);
                        points.add(p);
                    } catch (Exception e) {
                    }
                }
            }
        }
        return points;
    }

    /**
     * 获取最近的时间区间段
     */
    private static Point getNearestTime(List<Point> meList, List<Point> chorusList, int type[], boolean isReverse) {
        // Only the list heads are compared, so each list is consumed in array order. The smaller
        // start wins, a tie goes to chorus, and the winner is removed from its list.
        boolean meEmpty = isListEmpty(meList);
        boolean chorusEmpty = isListEmpty(chorusList);
        if (meEmpty && chorusEmpty) {
            return null;
        }
        Point p1 = null, p2 = null;
        if (!meEmpty) {
            p1 = meList.get(0);
        }
        if (!chorusEmpty) {
            p2 = chorusList.get(0);
        }
        boolean isMe = false;
        if (p1 == null) {
            isMe = false;
        } else if (p2 == null) {
            isMe = true;
        } else {
            isMe = p1.x < p2.x;
        }
        // Me
        if (isMe) {
            meList.remove(0);
            if (type != null) {
                type[0] = isReverse ? 2 : 1;
            }
            // Chorus
        } else {
            p1 = p2;
            chorusList.remove(0);
            if (type != null) {
                type[0] = 0;
            }
        }

        return p1;
    }

    private static boolean isListEmpty(List<?> list) {
        return (list == null || list.size() == 0);
    }
}
