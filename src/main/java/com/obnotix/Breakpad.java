/*
 * Loads the native breakpad library and declares its crash-dump entry points.
 */
package com.obnotix;

public class Breakpad {
	
	static{
		System.loadLibrary("breakpad");
	}
	
    public static native void init(String dumpDir);  
    public static native void crashMe();  
}
