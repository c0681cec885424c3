package com.obtalin.im.model;

/**
 * 消息元素
 */ //!@brief 消息元素
public class Content
{
	public ContentType m_nType;

	//!表情ID
	public int m_nFaceId;

	//!文本
	public String m_strText;

	/**
	 * Starts as UNKNOWN so an unset element is never mistaken for text or a face.
	 */
	public Content()
	{
		m_nType = ContentType.CONTENT_TYPE_UNKNOWN;
	}
};
