/*
 * Callback that reports progress as a current amount out of a total.
 */
package com.obtalin.template;

public interface OnProgressListener<T, T2>
{
	void onProgress(T current, T total);
}
