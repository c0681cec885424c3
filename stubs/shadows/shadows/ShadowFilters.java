// Stand-in for the native picture filters (com.obtalin.mopi.Filters), as far as an MV chorus uses them: the collage
// of the partner's picture and the camera's. process copies the RGBA input to the output and, once a cover (the
// camera's frame, of the filter's size) is set, puts the cover's middle half into the picture's right half, the two
// singers side by side. The placement and the other filters are taken without effect.
package shadows;

import com.obtalin.mopi.Filters;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Filters.class)
public class ShadowFilters {
    private int width, height;
    private byte[] cover;

    @Implementation
    protected int create(int width, int height, int[] filters) {
        this.width = width;
        this.height = height;
        return 0;
    }

    /** Its callers pass the filter's index, the frame's width and height, and the frame. */
    @Implementation
    protected int setCollageCover(int index, int coverWidth, int coverHeight, byte[] covers) {
        cover = covers;
        return 0;
    }

    @Implementation
    protected int process(byte[] inputRgba, byte[] outputRgba) {
        int size = Math.min(inputRgba.length, outputRgba.length);
        if (inputRgba != outputRgba) System.arraycopy(inputRgba, 0, outputRgba, 0, size);
        if (cover == null || cover.length < width * height * 4 || outputRgba.length < width * height * 4) return 0;
        int half = width / 2 * 4, quarter = width / 4 * 4;
        for (int y = 0; y < height; y++) {
            System.arraycopy(cover, y * width * 4 + quarter, outputRgba, y * width * 4 + half, width * 4 - half);
        }
        return 0;
    }

    @Implementation
    protected int dispose() {
        cover = null;
        return 0;
    }
}
