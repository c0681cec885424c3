// Stand-in for the native colour converter (com.obtalin.util.YuvConverter, libyuv's naming): a handle for each
// converter, and RGBA bytes (libyuv's "ABGR": R, G, B, A in memory) to I420 with the BT.601 studio-range matrix
// libyuv uses: a Y plane, then U and V planes at half size, each chroma value from a 2x2 block. 0 is success.
package shadows;

import com.obtalin.util.YuvConverter;

import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(YuvConverter.class)
public class ShadowYuvConverter {
    private static final AtomicLong handles = new AtomicLong();

    @Implementation
    protected long init() {
        return handles.incrementAndGet();
    }

    /** -1 without a handle, for odd sizes or arrays too small for the frame. */
    @Implementation
    protected int convertAbgrToI420(long context, byte[] rgba, byte[] i420, int width, int height) {
        int pixels = width * height;
        if (context == 0 || width <= 0 || height <= 0 || width % 2 != 0 || height % 2 != 0
                || rgba.length < pixels * 4 || i420.length < pixels * 3 / 2) {
            return -1;
        }
        int uPlane = pixels, vPlane = pixels + pixels / 4;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = (y * width + x) * 4;
                int r = rgba[p] & 0xff, g = rgba[p + 1] & 0xff, b = rgba[p + 2] & 0xff;
                i420[y * width + x] = (byte) ((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
            }
        }
        for (int y = 0; y < height; y += 2) {
            for (int x = 0; x < width; x += 2) {
                int r = 0, g = 0, b = 0;
                for (int dy = 0; dy < 2; dy++) {
                    for (int dx = 0; dx < 2; dx++) {
                        int p = ((y + dy) * width + x + dx) * 4;
                        r += rgba[p] & 0xff;
                        g += rgba[p + 1] & 0xff;
                        b += rgba[p + 2] & 0xff;
                    }
                }
                r = (r + 2) / 4;
                g = (g + 2) / 4;
                b = (b + 2) / 4;
                int c = (y / 2) * (width / 2) + x / 2;
                i420[uPlane + c] = (byte) ((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
                i420[vPlane + c] = (byte) ((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
            }
        }
        return 0;
    }
}
