package com.obtalin.im.model;

//!@brief 消息元素类型
public enum ContentType
{
	/**
	 * ordinal() follows this order. Append new types at the end so existing ordinals keep their
	 * meaning.
	 */
	CONTENT_TYPE_UNKNOWN, //!< 未知
	CONTENT_TYPE_FONT_INFO, //!< 字体信息
	CONTENT_TYPE_TEXT, //!< 文本
	CONTENT_TYPE_FACE, //!< 表情
	CONTENT_TYPE_CUSTOM_FACE, //!< 图片
	CONTENT_TYPE_OFF_PIC
};
