/*
 * Wraps an HTTP entity so that writeTo sends its bytes through a counting stream. After every
 * write the stream passes the running byte total to the listener. The listener must not be null,
 * because it is called on every write without a check.
 */
package com.http;

import com.obtalin.template.OnProgressListener;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

public class ProgressOutHttpEntity extends HttpEntityWrapper {

	private final OnProgressListener<Long, Long> listener;

	public ProgressOutHttpEntity(final HttpEntity wrapped,
			final OnProgressListener<Long, Long> listener) {
		super(wrapped);
		this.listener = listener;
	}

	public static class CountingOutputStream extends FilterOutputStream {

		private final OnProgressListener<Long, Long> listener;
		private long transferred;

		CountingOutputStream(final OutputStream out,
				final OnProgressListener<Long, Long> listener) {
			super(out);
			this.listener = listener;
			transferred = 0;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			transferred += len;
			// The first argument is the cumulative byte count; the second is always 0, so the
			// total length is not reported.
			listener.onProgress(transferred, 0L);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			transferred++;
			listener.onProgress(transferred, 0L);
		}
	}
	
	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		OutputStream out = outstream;
		// A stream that already counts is not wrapped again, which would report each byte twice.
		if(!(out instanceof CountingOutputStream))
			out = new CountingOutputStream(out, listener);
		
		wrappedEntity.writeTo(out);
	}
}
