/*
 * Callback that receives a new value together with the value it replaced.
 */
package com.obtalin.template;

public interface OnChangedListener<T, T2>
{
	void onChanged(T now, T last);
}
