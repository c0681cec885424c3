/*
 * Sends one block of a file as a multipart POST and reports back to its FileBlockUploader; the
 * work runs on the shared executor, with one retry. The file part comes first: it seeks to
 * (blockIndex - 1) times the average block size and copies blockSize bytes in 1 KB reads, passing
 * each increase to append(). The "param" field follows; then the first line of the reply is parsed
 * as JSON, the matching stateDatas entry is updated, and onEnd() is called. cancel() sets a flag
 * that is checked between steps and cancels the task through its Future.
 */
package com.http;

import android.os.Handler;
import android.os.SystemClock;

import com.obtalin.model.UploadData;
import com.obtalin.model.UploadStateData;
import com.utils.LogUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * http 分块上传
 * 
 */
public class HttpBlockUploader {

	private URL url = null;
	private UploadData data;

	private HttpURLConnection httpURLConnection = null;
	private DataOutputStream dos = null;

	private InputStream is = null;
	private InputStreamReader isr = null;
	private BufferedReader br = null;
	private RandomAccessFile raf = null;
	private static final String twoHyphens = "--";
	private static final String boundary = "******";
	private static final String begin = twoHyphens + boundary;
	private static final String end = "\r\n";
	/**
	 * Set from another thread, so it is volatile.
	 */
	private volatile boolean bCancel = false;
	private FileBlockUploader blockUploader;
	private Future<?> future;
	/**
	 * Two attempts in total, with a one-second pause after each failed attempt.
	 */
	private static final int TRY_COUNT = 2;
	private int retryNum = 0;
	/**
	 * Not reset between attempts: a retry starts sentLength at 0 again, so bytes already counted
	 * are not added twice. If the first try failed after 3 072 bytes, the retry reports nothing
	 * until it passes 3 072.
	 */
	private long reportedLength = 0;
	public String result = "";
	private Handler handler = new Handler();

	/**
	 * 初始化
	 * 
	 * @param uploadData
	 *            上传数据
	 * @param uploader
	 *            所属的文件块上传器
	 */
	public HttpBlockUploader(UploadData uploadData, FileBlockUploader uploader) {
		this.blockUploader = uploader;
		this.data = uploadData;
		// A failure-shaped default until a real reply is read.
		this.result = "{\"code\":-1}";
	}

	/**
	 * 异步上传
	 */
	public void uploadAsync() {
		future = FileUploadManager.EXECUTOR.submit(new Runnable() {

			@Override
			public void run() {
				while (retryNum < TRY_COUNT) {
					try {
						if (bCancel) {
							LogUtils.i("线程：" + Thread.currentThread()
									+ " 取消 ");
							return;
						}
						upload();
						// Both a success and a server rejection end the loop; only a thrown
						// exception leads to another attempt.
						return;
					} catch (Exception e) {
						release();
						retryNum++;
						// The failure is reported only after the last attempt, and never after
						// cancel().
						if (retryNum >= TRY_COUNT && !bCancel) {
							blockUploader.onException(data.blockIndex, e);
						}
						SystemClock.sleep(1000);
					}
				}
			}
		});
	}

	/**
	 * 取消
	 */
	public void cancel() {
		bCancel = true;
		if (future != null && !future.isCancelled())
			future.cancel(true);
	}

	/**
	 * 上传
	 * 
	 * @return 服务器返回结果，取消时为null
	 * @throws Exception
	 *             连接或读写失败
	 */
	public String upload() throws Exception {
		url = new URL(data.url);
		httpURLConnection = (HttpURLConnection) url.openConnection();
		// Chunked streaming sends the body in 8 KB chunks instead of buffering the whole block
		// before sending.
		httpURLConnection.setChunkedStreamingMode(8 * 1024);
		httpURLConnection.setDoInput(true); // Allow Inputs
		httpURLConnection.setDoOutput(true);
		httpURLConnection.setUseCaches(false);
		httpURLConnection.setConnectTimeout(10000);
		httpURLConnection.setRequestMethod("POST");
		httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
		httpURLConnection.setRequestProperty("Charset", "UTF-8");
		httpURLConnection.setRequestProperty("Content-Type",
				"multipart/form-data;boundary=" + boundary);

		dos = new DataOutputStream(httpURLConnection.getOutputStream());
		writeFileData(dos);
		dos.writeBytes(end);
		dos.flush();
		// If cancelled during the file copy, the request is dropped before the form field is sent.
		if (bCancel) {
			LogUtils.i("线程：" + Thread.currentThread() + " 取消1 ");
			release();
			return null;
		}
		LogUtils.d(data.fileName + "_" + data.blockIndex + " param "
				+ data.params);
		writeStringData(dos, begin, "param", data.params);// 添加文件后将数据写到服务器
		// Closing boundary of the multipart body.
		dos.writeBytes(begin + twoHyphens + end);
		dos.flush();
		is = httpURLConnection.getInputStream();
		isr = new InputStreamReader(is, "utf-8");
		br = new BufferedReader(isr);
		if (bCancel) {
			LogUtils.i("线程：" + Thread.currentThread() + " 取消2 ");
			release();
			return null;
		}
		// Only the first line of the reply is read and parsed.
		result = br.readLine();
		LogUtils.d(data.fileName + "_" + data.blockIndex + " result "
				+ result);
		HttpJsonResponse response = new HttpJsonResponse(new JSONObject(result));
		if (blockUploader.stateDatas != null
				&& blockUploader.stateDatas.size() >= data.blockIndex) {
			UploadStateData stateData = blockUploader.stateDatas
					.get(data.blockIndex - 1);
			if (response.isSuccess())
				stateData.state = 3;
			else
				stateData.state = 2;
			stateData.result = result;
		}
		// onEnd() takes the zero-based index.
		blockUploader.onEnd(data.blockIndex - 1, response.isSuccess(), result);
		release();
		return result;
	}

	private void writeStringData(DataOutputStream dos, String begin,
			String key, String value) throws Exception {
		// An empty value adds no form part at all.
		if (value == null || value.length() == 0)
			return;
		dos.writeBytes(begin + end);
		dos.writeBytes("Content-Disposition: form-data; name=\"" + key + "\""
				+ end);
		dos.writeBytes(end);
		dos.writeBytes(value + end);
	}

	public void writeFileData(DataOutputStream dos) throws IOException {
		// 写入具体内容
		dos.writeBytes(begin + end);
		dos.writeBytes("Content-Disposition: form-data; name=\"song\"; filename=\""
				+ data.fileName + "\"" + end);
		dos.writeBytes("Content-Type: application/octet-stream" + end);
		dos.writeBytes(end);
		int bufSize = 1024;
		byte[] buffer = new byte[bufSize];

		raf = new RandomAccessFile(data.filePath, "r");
		long readLength = 0;
		long sentLength = 0;
		// Same integer division as in startUpload(), so offsets line up with the block sizes;
		// block 3 of 10 in a 10 485 765-byte file starts at 2 × 1 048 576 = 2 097 152.
		long blockAvg = raf.length() / data.blockCount;
		raf.seek((data.blockIndex - 1) * blockAvg);
		LogUtils.d("线程：" + Thread.currentThread() + " 开始上传 "
				+ data.fileName + "_" + data.blockIndex + " start "
				+ (data.blockIndex - 1) * blockAvg + " blockSize "
				+ data.blockSize);
		// Full 1 KB reads while at least 1024 bytes of the block remain; readLength grows by 1024
		// on each pass whatever read() returned.
		while (data.blockSize - readLength >= bufSize) {
			int curLen = raf.read(buffer, 0, bufSize);
			readLength += bufSize;
			dos.write(buffer, 0, curLen);
			sentLength += curLen;
			appendProgress(sentLength);
			if (bCancel) {
				LogUtils.i("线程：" + Thread.currentThread() + " 取消0 "
						+ data.fileName + "_" + data.blockIndex + " readLength "
						+ readLength);
				// Returns without ending the body; upload() then sees bCancel and releases the
				// connection.
				return;
			}
		}
		// The remaining bytes, fewer than 1024, are read once; a 1 048 581-byte block takes 1024
		// full reads and then 5 bytes.
		if (readLength < data.blockSize) {
			int curLen = raf.read(buffer, 0,
					(int) (data.blockSize - readLength));
			readLength += curLen;
			dos.write(buffer, 0, curLen);
			sentLength += curLen;
			appendProgress(sentLength);
		}
		LogUtils.d("线程：" + Thread.currentThread() + " 上传完毕 "
				+ data.fileName + "_" + data.blockIndex + " readLength "
				+ readLength);
	}

	private void appendProgress(long sentLength) {
		if (sentLength > reportedLength) {
			// The difference is at most one buffer of 1024 bytes, so the int cast keeps its value.
			blockUploader.append((int) (sentLength - reportedLength));
			reportedLength = sentLength;
		}
	}

	/**
	 * Closes and nulls every stream and the connection, so a retry opens fresh ones.
	 */
	private void release() {
		url = null;
		if (httpURLConnection != null) {
			try {
				httpURLConnection.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		httpURLConnection = null;
		if (dos != null) {
			try {
				dos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		dos = null;
		if (raf != null) {
			try {
				raf.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		raf = null;
		if (is != null)
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		is = null;
		isr = null;
		br = null;

	}
}
