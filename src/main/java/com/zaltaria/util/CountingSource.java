/*
 * Wraps an okio Source and adds up the bytes each read returns, so getByteCount gives the total
 * read through it so far.
 */
package com.zaltaria.util;

import java.io.IOException;

import okio.Buffer;
import okio.ForwardingSource;
import okio.Source;

/**
 * A Source that counts the bytes read through it.
 */
public class CountingSource extends ForwardingSource {
	private long byteCount = 0;

	public CountingSource(Source delegate) {
		super(delegate);
	}

	@Override
	public long read(Buffer sink, long byteCount) throws IOException {
		long n = super.read(sink, byteCount);
		// read returns -1 at end of stream, which must not lower the count.
		if (n > 0) {
			this.byteCount += n;
		}
		return n;
	}

	public long getByteCount() {
		return byteCount;
	}
}
