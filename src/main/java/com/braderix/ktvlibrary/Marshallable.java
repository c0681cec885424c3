package com.braderix.ktvlibrary;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * Base of the messages passed with the native library. Wire format, little-endian: int = int32,
 * int[] = int32 count then the ints, string16 = uint16 byte length then UTF-8 bytes. Subclasses
 * push their fields then return super.marshall(), or call super.unmarshall(buf) then pop them.
 */
public class Marshallable {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private ByteArrayOutputStream mOut = new ByteArrayOutputStream();
    private ByteBuffer mIn;

    public byte[] marshall() {
        return mOut.toByteArray();
    }

    public void unmarshall(byte[] buf) {
        mIn = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
    }

    public void clear() {
        mOut.reset();
        mIn = null;
    }

    protected void pushInt(int v) {
        mOut.write(v);
        mOut.write(v >> 8);
        mOut.write(v >> 16);
        mOut.write(v >> 24);
    }

    protected void pushIntArray(int[] a) {
        pushInt(a.length);
        for (int v : a) pushInt(v);
    }

    protected void pushString16(String s) {
        byte[] b = s.getBytes(UTF8);
        mOut.write(b.length);
        mOut.write(b.length >> 8);
        mOut.write(b, 0, b.length);
    }

    protected int popInt() {
        return mIn.getInt();
    }

    protected int[] popIntArray() {
        int n = popInt();
        if (n < 0 || n > mIn.remaining() / 4) throw new IllegalArgumentException("invalid int count: " + n);
        int[] a = new int[n];
        for (int i = 0; i < n; i++) a[i] = mIn.getInt();
        return a;
    }

    protected String popString16UTF8() {
        byte[] b = new byte[mIn.getShort() & 0xffff];
        mIn.get(b);
        return new String(b, UTF8);
    }
}
