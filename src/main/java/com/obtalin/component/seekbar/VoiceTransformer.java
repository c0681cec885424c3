/*
 * Keeps seek bar values unchanged but shows them as strings scaled by ten, with a plus sign when
 * positive and an ms suffix: 3 becomes +30ms, -2 becomes -20ms and 0 becomes 0ms.
 */
package com.obtalin.component.seekbar;

public class VoiceTransformer extends DiscreteSeekBar.NumericTransformer{

    @Override
    public int transform(int value) {
        return value;
    }

    @Override
    public boolean useStringTransform() {
        return true;
    }

    @Override
    public String transformToString(int value) {
        StringBuffer sb = new StringBuffer();
        value = value * 10;
        if(value > 0){
            sb.append('+');
        }
        sb.append(value);
        sb.append("ms");
        return sb.toString();
    }
}
