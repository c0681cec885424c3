/*
 * Callback that receives the result of a finished operation.
 */
package com.obtalin.template;

public interface OnCompletionListener<T>
{
	void onCompletion(final T result);
}
