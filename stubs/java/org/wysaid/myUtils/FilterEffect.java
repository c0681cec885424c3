// Stand-in for CGE's (android-gpuimage-plus) list of filter configs. The stand-in renderer applies no
// filter, so the entries only tell the effects apart: entry 0 is no filter, entry i names effect i.
package org.wysaid.myUtils;

public class FilterEffect {
    public static final String[] EFFECT_CONFIGS_ALL = new String[84];

    static {
        EFFECT_CONFIGS_ALL[0] = "";
        for (int i = 1; i < EFFECT_CONFIGS_ALL.length; i++) EFFECT_CONFIGS_ALL[i] = "#effect " + i;
    }
}
