// Stand-in for the native reverb (com.obtalin.audio.Reverber): process passes the voice through unchanged (no reverb
// here). Its callers process in place and count floats.
package shadows;

import com.obtalin.audio.Reverber;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Reverber.class)
public class ShadowReverber {

    @Implementation
    protected int process(float[] in, float[] out, int size) {
        if (in != out) System.arraycopy(in, 0, out, 0, Math.min(size, Math.min(in.length, out.length)));
        return 0;
    }
}
