/*
 * Wraps a Volley request as a RequestHandle, so cancelling the handle cancels that request.
 */
package com.obtalin.component.ultraptr.mvc;

import com.android.volley.Request;

public class VolleyRequestHandle implements RequestHandle {
	private final Request<?> mRequest;

	public VolleyRequestHandle(Request<?> request) {
		mRequest = request;
	}

	@Override
	public void cancel() {
		mRequest.cancel();
	}
}
