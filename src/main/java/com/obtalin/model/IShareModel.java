package com.obtalin.model;

import android.os.Parcelable;

/**
 * interface of all data types that support share
 * 可分享数据接口
 */
public interface IShareModel extends Parcelable {

    /**
     * URL, title, text and image together make up one share payload.
     */
    public String getShareUrl();

    public String getShareTitle();

    public String getShareText();

    public String getShareImage();
}
