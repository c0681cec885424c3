/*
 * Contract for a cancellable uploader: init configures the job, and upload runs it and returns the
 * reply text.
 */
package com.http;

import com.obtalin.template.OnProgressListener;

public interface HttpUploader {
	
	public boolean init(String uploadUrl, String uri, String fileName, String params, OnProgressListener<Long, Long> onProgressListener);
	public void cancel();
	public boolean isCancel();
	public String upload();
}
