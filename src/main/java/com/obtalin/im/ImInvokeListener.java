/*
 * Callback through which the native library delivers encoded command strings.
 */
package com.obtalin.im;

public interface ImInvokeListener {
	/**
	 * 由IM结构内部自动调用，此方法是个回调函数，由C的sdk调用，请不要自己调用
	 * @param data
	 */
	public abstract void onInvoke(String data);	
}
