/*
 * Carries the settings and file paths of one singing recording between Android components as a
 * Parcelable. writeToParcel and CREATOR.createFromParcel write and read the same fields in the
 * same order, and Parcel values have no names, so the two lists must change together. A field
 * added, removed or moved in one but not in the other shifts every later read onto the wrong
 * value.
 */
package com.obtalin.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SingRecordData implements Parcelable {
    public final static int RECORD_MODEL_NORMAL = 0;
    public final static int RECORD_MODEL_VIDEO = 1;
    public final static int RECORD_MODEL_CHORUS = 2;
    public final static int RECORD_MODEL_CHORUS_VIDEO = 3;
    /**
     * Audio-only shares the value of the normal mode, so a check for RECORD_MODEL_AUDIO also
     * matches RECORD_MODEL_NORMAL.
     */
    public final static int RECORD_MODEL_AUDIO = RECORD_MODEL_NORMAL;

    public int musicID = 0;
    /** Upload status of the recording kept in the local works list. */
    public int status;


    public String musicName = "";


    public String musicFilePath = "";


    public String originaPath = "";


    /**
     * Defaults to 44100; an instance that is never filled keeps this value, as does
     * recordSampleRate.
     */
    public int musicSampleRate = 44100;


    public String musicSavePath = "";


    public String musicLyricPath = "";


    public int recordSampleRate = 44100;


    public String recordSavePath = "";


    public int recordDuration = 300;


    public String finalMp3Path = "";


    public String videoSavePath = "";

    public int recordScore = 0;


    public int headsetOn = 0;


    public int reverbType = 0;

    public int musicPitch = 0;

    public float musicVolume = 0.0f;


    public float recordVolume = 0.0f;


    /**
     * Holds one of the RECORD_MODEL_* constants; when unset, it stays in the normal (audio) mode.
     */
    public int recordModel = RECORD_MODEL_NORMAL;


    public String lyricCutPath = "";


    public boolean isCreateChorus;


    public String lyricCutInfo = "";

    public SingRecordData() {
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of the writes below is the wire format that createFromParcel reads back field
        // for field.
        dest.writeInt(musicID);
        dest.writeInt(status);
        dest.writeString(musicName);
        dest.writeString(musicFilePath);
        dest.writeString(originaPath);
        dest.writeInt(musicSampleRate);
        dest.writeString(musicSavePath);
        dest.writeString(musicLyricPath);
        dest.writeInt(recordSampleRate);
        dest.writeString(recordSavePath);
        dest.writeInt(recordDuration);
        dest.writeString(finalMp3Path);
        dest.writeString(videoSavePath);
        dest.writeInt(recordScore);
        dest.writeInt(headsetOn);
        dest.writeInt(reverbType);
        dest.writeInt(musicPitch);
        dest.writeFloat(musicVolume);
        dest.writeFloat(recordVolume);
        dest.writeInt(recordModel);
        dest.writeString(lyricCutPath);
        // The boolean is stored as a single byte, 1 for true and 0 for false, and read back by
        // comparison with 1.
        dest.writeByte((isCreateChorus ? (byte) 1 : (byte) 0));
        dest.writeString(lyricCutInfo);
    }

    public static final Creator<SingRecordData> CREATOR
            = new Creator<SingRecordData>() {
        @Override
        public SingRecordData createFromParcel(Parcel source) {
            // Starts from the no-arg constructor and then overwrites every field in the exact
            // order writeToParcel wrote them.
            SingRecordData tmp = new SingRecordData();
            tmp.musicID = source.readInt();
            tmp.status = source.readInt();
            // A string written as null is read back as null, so string fields that default to
            // empty can come back null.
            tmp.musicName = source.readString();
            tmp.musicFilePath = source.readString();
            tmp.originaPath = source.readString();
            tmp.musicSampleRate = source.readInt();
            tmp.musicSavePath = source.readString();
            tmp.musicLyricPath = source.readString();
            tmp.recordSampleRate = source.readInt();
            tmp.recordSavePath = source.readString();
            tmp.recordDuration = source.readInt();
            tmp.finalMp3Path = source.readString();
            tmp.videoSavePath = source.readString();
            tmp.recordScore = source.readInt();
            tmp.headsetOn = source.readInt();
            tmp.reverbType = source.readInt();
            tmp.musicPitch = source.readInt();
            tmp.musicVolume = source.readFloat();
            tmp.recordVolume = source.readFloat();
            tmp.recordModel = source.readInt();
            tmp.lyricCutPath = source.readString();
            // Any byte other than 1 reads back as false.
            tmp.isCreateChorus = (source.readByte() == 1);
            tmp.lyricCutInfo = source.readString();
            return tmp;
        }

        @Override
        public SingRecordData[] newArray(int size) {
            // Returns an array with every slot null, as the Parcelable contract expects.
            return new SingRecordData[size];
        }
    };
}
