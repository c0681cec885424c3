/*
 * Wraps a native image-filter library ("mopij") that is loaded when the class is first
 * initialized. The constructor passes a frame width, height and settings array to the native
 * create. The native setters then tune individual filters, and process reads an input RGBA byte
 * array and writes into an output RGBA array. The integer constants name the filter types. When
 * the object is finalized, dispose is called on the native side before the superclass finalizer
 * runs.
 */
package com.obtalin.mopi;

public class Filters {
  static {
    // If the library cannot be found, loadLibrary throws UnsatisfiedLinkError and initialization
    // of this class fails, so no method here can be reached.
    System.loadLibrary("mopij");
  }

/////////////////////////////////////////////////////////////////////////////
// Filters
  
  // No filter.
  public static final int NO_FILTER = 0;

  public static final int BILATERAL_FILTER = 1;
  
  public static final int BLENDALPHA_FILTER = 2;
  
  public static final int RETRO_FILTER = 3;
  public static final int LORDKELVIN_FILTER = 4;
  public static final int WALDEN_FILTER = 5;
  public static final int INKWELL_FILTER = 6;
  public static final int NASHVILLE_FILTER = 7;
  
  public static final int COLLAGE_FILTER = 8;
  public static final int LUMINANCE_FILTER = 9;

/////////////////////////////////////////////////////////////////////////////
// Native Methods

  public Filters(int width, int height, int[] settings) {
    // The int returned by create is discarded, so the constructor itself gives no sign that native
    // setup failed.
    create(width, height, settings);
  }
  
  public static native int getVersion(byte[] returned);
  public native int create(int width, int height, int[] filters);
  public native int dispose();
  public native int process(byte[] inputRgba, byte[] outputRgba);
  
  public native int setBlendAlphaAlpha(int ftype, float value);
  public native int setBlendAlphaWatermark(int ftype, int imgWidth, int imgHeight, int wmWidth, int wmHeight, byte[] wmRgba);
  public native int setBilateralDistance(int ftype, float distance);
  public native int setBilateralHorizontal(int ftype);
  public native int setBilateralVertical(int ftype);
  public native int setCollageCover(int cwidth, int cheight, int cbpp, byte[] covers);
  public native int setCollagePlacement(int ftype, int alpha, int border, int shadWidth, int shadHeight);
  public native int setLuminanceBrightness(int ftype, float brightness);
  public native int setLuminanceContrast(int ftype, float contrast);
  
  @Override
  protected void finalize() throws Throwable {
    // The JVM gives no guarantee of when, or whether, finalize runs, so code that needs native
    // resources freed at a known point must call dispose itself.
    dispose();
    super.finalize();
  }
  
  // Accessed from native code
  private long context;
}
