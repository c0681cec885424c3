/*
 * Callbacks for the stages of an upload: progress, success with a music id, cancellation, client
 * or server errors, and an already-uploaded case carrying the existing records.
 */
package com.obtalin.template;

import com.obtalin.model.UploadStateData;

import java.util.List;

public interface OnUploadStateListener {

	//客户端错误
	void onException(int errorCode, Exception e);

	//服务端错误
	void onFail(int errorCode, String msg);

	//更新上传进度
	void onProgress(long currentSize, long totalSize);

	//上传成功
	void onSuccess(String musicId);

	//上传取消
	void onCancel();

	//重复上传
	void onExists(List<UploadStateData> data);
}
