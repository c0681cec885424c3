/*
 * Holds one lyric line with its time span, display text, per-word timings and singing role, and
 * passes through Android Parcels field by field. getJsonString folds a list of such lines into
 * role runs for JSON output.
 */
package com.obtalin.songlyric;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 歌词分句信息
 */
public class LyricSentence  implements Parcelable
{
    private static final String TAG = LyricSentence.class.getSimpleName();

    // 开始时间
    public int start;

    // 结束时间
    public int stop;

    // 需要显示的完整的文字
    public String fulltxt;

    // 每个字的信息
    public List<LyricWord> words;

    /**
     * 歌曲段落类型
     */
    public static final int CHORUS = 0; //合唱
    public static final int ME = 1; //我的部分
    public static final int OTHER = 2; //他的部分
    /**
     * One of CHORUS, ME or OTHER; getJsonString groups consecutive sentences by this value.
     */
    public int type;

    public boolean isScroll = false;

    public LyricSentence() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other corrupts every field after it.
     */
    protected LyricSentence(Parcel in) {
        fulltxt = in.readString();
        isScroll = in.readByte() != 0;
        start = in.readInt();
        stop = in.readInt();
        words = in.createTypedArrayList(LyricWord.CREATOR);
        type = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fulltxt);
        dest.writeByte(isScroll ? (byte) 1 : (byte) 0);
        dest.writeInt(start);
        dest.writeInt(stop);
        dest.writeTypedList(words);
        dest.writeInt(type);
    }

    public static final Parcelable.Creator<LyricSentence> CREATOR = new Parcelable.Creator<LyricSentence>() {
        @Override
        public LyricSentence createFromParcel(Parcel source) {
            return new LyricSentence(source);
        }

        @Override
        public LyricSentence[] newArray(int size) {
            return new LyricSentence[size];
        }
    };

    /**
     * Appends one run as a string such as {1000,5000} to creator for ME runs or to chorus
     * otherwise, then empties the shared buffer for reuse; a negative start writes nothing.
     */
    private static void buildJson(int start, int stop, int preType, JSONArray creator, JSONArray chorus, StringBuffer json)
    {
        if(start >= 0)
        {
            json.append("{").append(start).append(",").append(stop).append("}");
            if(preType == LyricSentence.ME)
                creator.put(json.toString());
            else
                chorus.put(json.toString());
            json.delete(0, json.length());
        }
    }
    
    /**
     * Collapses consecutive sentences of one type into start-stop runs. Example: ME 0-1000, ME
     * 1000-2000, CHORUS 2500-3000 give creator holding "{0,2000}" and chorus holding
     * "{2500,3000}". A run closed by a type change is written even when its stop is not after its
     * start. Returns null for a null list.
     */
    public static JSONObject getJsonString(List<LyricSentence> infos)
    {
        if(infos == null)
            return null;

        int start = -1;
        int stop = -1;
        int preType = -1;
        JSONArray creator = new JSONArray();
        JSONArray chorus = new JSONArray();
        StringBuffer json = new StringBuffer();
        for(LyricSentence info : infos)
        {
            // OTHER sentences close the open run and are never recorded. preType becomes CHORUS,
            // so a following CHORUS sentence opens a fresh run through the start<0 branch.
            if(info.type == LyricSentence.OTHER)
            {
                buildJson(start, stop, preType, creator, chorus, json);
                start = -1;
                preType = LyricSentence.CHORUS;
                continue;
            }
            
            // The first sentence always differs from the initial preType of -1, so it opens the
            // first run; the buildJson call there writes nothing because start is still -1.
            if(preType != info.type)	// 歌词类别改变
            {
                buildJson(start, stop, preType, creator, chorus, json);
                start = info.start;
            }
            else if(start < 0)	// 从无到有
                start = info.start;

            preType = info.type;
            stop = info.stop;
        }

        // The final run is written only if start>=0 and stop>start.
        if(start >= 0 && stop > start)	// 闭合
            buildJson(start, stop, preType, creator, chorus, json);

        JSONObject root = new JSONObject();
        try {
            root.put("creator", creator);
            root.put("chorus", chorus);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return root;
    }
}
