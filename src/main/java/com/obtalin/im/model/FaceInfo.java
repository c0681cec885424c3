package com.obtalin.im.model;

/**
 * 表情信息
 */ //!@brief 表情信息
public class FaceInfo
{
	public int m_nId; //!< ID

	public String m_strTip; //!< 提示文字

	public String m_strFileName; //!< 文件名
	
	/**
	 * Not filled by this class; stays 0 until a caller sets it.
	 */
	public int m_nResId;
};
