/*
 * Serializes an event message as event id, int array, string count and strings; unmarshall pops
 * them back in the same order through the inherited helpers.
 */
package com.braderix.ktvlibrary;

class EventNative {
	public static class PEventMessage extends Marshallable {
		public int event;
		public int []para_int;
		public String []para_string;
		@Override
		public byte []marshall()	{
			pushInt(this.event);
			pushIntArray(this.para_int);
			int len = this.para_string.length;
			pushInt(len);
			for (int i=0; i<len; ++i)	{
				pushString16(this.para_string[i]);
			}
			return super.marshall();
		}
		
		@Override
		public void unmarshall(byte []buf)	{
			super.unmarshall(buf);
			this.event = popInt();
			this.para_int = popIntArray();
			int len = popInt();
			// A count that is negative or larger than the buffer's byte length is rejected before
			// the array is allocated.
			if (len < 0 || buf == null || len > buf.length) {
				throw new IllegalArgumentException("invalid string count: " + len);
			}
			this.para_string = new String[len];
			for (int i=0; i<len; ++i)	{
				this.para_string[i] = popString16UTF8();
			}
		}
		
		@Override
		public void clear()	{
			super.clear();
		}
	}
}
