package com.http;

import com.obtalin.template.OnProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.FileBody;

public class FileBodyWithProgress extends FileBody {

	private static final String TAG = "FileBodySomeProgress";

	private static final boolean debug = true;

	private OnProgressListener<Long, Long> mOnProgressListener = null;

	protected File mFile = null;

	public FileBodyWithProgress(File file, OnProgressListener<Long, Long> listener) {
		super(file);
		this.mFile = file;
		this.mOnProgressListener = listener;
	}

	/**
	 * Sends the file in 1 KB reads and reports cumulative bytes. The total is available() at open,
	 * which for a file stream is its remaining length. A null mOnProgressListener (an upload that
	 * shows no progress) hears nothing.
	 */
	@Override
	public void writeTo(OutputStream out) throws IOException {
		InputStream in = new FileInputStream(mFile);
		try {
			byte[] tmp = new byte[1024];
			int l;
			long all = 0;
			long progress = 0;
			all = in.available();
			while ((l = in.read(tmp)) != -1) {
				out.write(tmp, 0, l);
				progress += l;
				if (mOnProgressListener != null) mOnProgressListener.onProgress(progress, all);
			}
			out.flush();
		} finally {
			in.close();
		}
	}

	/**
	 * mode is ignored. Both overloads write the same bytes.
	 */
	@Override
	public void writeTo(OutputStream out, int mode) throws IOException {
		writeTo(out);
	}

}
