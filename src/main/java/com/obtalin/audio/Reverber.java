/*
 * Wraps a native reverb engine from the auraj library. The constructor creates an instance,
 * process runs audio through it, and setOption/getOption read and write its parameters by index. A
 * preset is applied by choosing a row of twenty floats, either a built-in row or the shared custom
 * row. Each value is then written to the option of the same index, between two reset calls. The
 * custom row is loaded from and saved to Configure as a string, so initCustomPresetOptionArray
 * must run before a custom preset is applied if stored values are wanted.
 */
package com.obtalin.audio;

import com.obtalin.Configure;
import com.obtalin.util.Util;
import com.utils.LogUtils;

public class Reverber {
    public static final String TAG = "Reverber";

    //预设-无效
    public static final int PRESET_NONE = -1;
    //预设-录音棚
    public static final int PRESET_STUDIO = 0;
    //预设-KTV
    public static final int PRESET_KARAOKE = 1;
    //预设-礼堂
    public static final int PRESET_CONCERT = 2;
    //预设-剧场
    public static final int PRESET_THEATER = 3;
    //预设-动态
    public static final int PRESET_CUSTOM1 = 4;

    //自定义选项存储
    public static float[] mCustom1PresetOption = new float[]{
            1.0f, 1.0f, 0.0f, -19.0f, -11.0f, 0.99f, 0.75f, 0.625f, 0.21f, 0.1f, 20000f, 5000f, 20000f, 0.72f, 0.11f, 10f, 0.4f, 4f, 0.05f, 0.03f
    };


    /**
     * Built-in preset rows, indexed by PRESET_STUDIO through PRESET_THEATER; position i in a row
     * is the value for option i, so row order must follow the PRESET_OPTION_* indices. Each row
     * holds twenty values, indices 0 to 19, so option 20 is not written when a preset is applied.
     */
    private final static float[][] PRESET_OPTIONS = new float[][]{
            //录音棚
            new float[]{
                    1.0f,   //0:rsfactor
                    1.0f,   //1:width
                    0.0f,   //2:dry
                    -17.0f, //3:wet
                    -15.0f, //4:preDelay
                    1.5f,   //5:rt60
                    3.0f/4, //6:diffusion 1
                    0.625f, //7:diffusion 2
                    0.2f,   //8:期初反射，2=20%
                    0.10f,  //9:混响声音，10=100%
                    20000f, //10:inputDamp
                    4000f,  //11:damp
                    20000f, //12:outputDamp
                    0.72f,  //13:amp
                    0.11f,  //14:freq
                    10f,    //15:depth 10=10%
                    0.4f,   //16:noise ratio
                    4f,     //17:cutoff freq
                    0.05f,   //18: m noise1
                    0.03f    //19: m noize2
            },
            //KTV
            new float[]{
                    1.0f,   //0:rsfactor
                    1.0f,   //1:width
                    0.0f,   //2:dry
                    -15.0f, //3:wet
                    -15.0f, //4:preDelay
                    2.0f,   //5:rt60
                    3.0f/4, //6:diffusion 1
                    0.625f, //7:diffusion 2
                    0.2f,   //8:期初反射，2=20%
                    0.10f,  //9:混响声音，10=100%
                    20000f, //10:inputDamp
                    5000f,  //11:damp
                    20000f, //12:outputDamp
                    0.72f,  //13:amp
                    0.11f,  //14:freq
                    10f,    //15:depth 10=10%
                    0.4f,   //16:noise ratio
                    4f,     //17:cutoff freq
                    0.05f,   //18: m noise1
                    0.03f    //19: m noize2
            },
            //礼堂
            new float[]{
                    1.0f,    //0:rsfactor
                    1.0f,   //1:width
                    0.0f,   //2:dry
                    -19.0f, //3:wet
                    -11.0f, //4:preDelay
                    0.99f,  //5:rt60
                    0.75f,  //6:diffusion 1
                    0.625f, //7:diffusion 2
                    0.21f,   //8:期初反射,2=20%
                    0.10f,   //9:混响声音,10=100%
                    20000f,  //10:inputDamp
                    5000f, //11:damp
                    20000f, //12:outputDamp
                    0.72f,   //13:amp
                    0.11f,   //14:freq
                    10f,    //15:depth 10=10%
                    0.4f,      //16:noise ratio
                    4f,      //17:cutoff freq
                    0.05f,      //18: m noise1
                    0.03f   //19: m noize2
            },
            //剧场
            new float[]{
                    0,    //0:rsfactor
                    0.0f,   //1:width
                    0.0f,   //2:dry
                    0.0f, //3:wet
                    0.0f, //4:preDelay
                    0.0f,  //5:rt60
                    0.0f,  //6:diffusion 1
                    0.0f, //7:diffusion 2
                    0.0f,   //8:期初反射,2=20%
                    0.0f,   //9:混响声音,10=100%
                    0.0f,  //10:inputDamp
                    0.0f, //11:damp
                    0.0f, //12:outputDamp
                    0.0f,   //13:amp
                    0.0f,   //14:freq
                    0.0f,    //15:depth 10=10%
                    0.0f,      //16:noise ratio
                    0.0f,      //17:cutoff freq
                    0.0f,      //18: m noise1
                    0.0f   //19: m noize2
            }
    };

    /**
     * Option indices passed to setOption/getOption; they match positions in the preset rows and in
     * mCustom1PresetOption.
     */
    public final static int PRESET_OPTION_RSFACTOR = 0;
    public final static int PRESET_OPTION_WIDTH = 1;
    public final static int PRESET_OPTION_DRY = 2;
    public final static int PRESET_OPTION_WET = 3;
    public final static int PRESET_OPTION_PREDELAY = 4;
    public final static int PRESET_OPTION_RT60 = 5;
    public final static int PRESET_OPTION_IDIFFUSION1 = 6;
    public final static int PRESET_OPTION_IDIFFUSION2 = 7;
    public final static int PRESET_OPTION_DIFFUSION1 = 8;
    public final static int PRESET_OPTION_DIFFUSION2 = 9;
    public final static int PRESET_OPTION_INPUTDAMP = 10;
    public final static int PRESET_OPTION_DAMP = 11;
    public final static int PRESET_OPTION_OUTPUTDAMP = 12;
    public final static int PRESET_OPTION_SPIN = 13;
    public final static int PRESET_OPTION_SPINDIFF = 14;
    public final static int PRESET_OPTION_SPINLIMIT = 15;
    public final static int PRESET_OPTION_WANDER = 16;
    public final static int PRESET_OPTION_DCCUTFREQ = 17;
    public final static int PRESET_OPTION_MNOISE1 = 18;
    public final static int PRESET_OPTION_MNOISE2 = 19;
    public final static int PRESET_OPTION_SIZEFACTOR = 20;
    /**
     * Count of option indices 0 to 20, including the size factor that the preset rows do not
     * carry.
     */
    public final static int PRESET_OPTION_TOTAL = 21;
    public final static int PRESET_OPTION_MIN = PRESET_OPTION_RSFACTOR;
    public final static int PRESET_OPTION_MAX = PRESET_OPTION_SIZEFACTOR;

    public final static int PRESET_DEFAULT = PRESET_STUDIO;
    public final static int PRESET_BEGIN = PRESET_STUDIO;
    /**
     * PRESET_BEGIN to PRESET_END spans studio through the custom preset, 0 to 4; PRESET_NONE lies
     * outside this range.
     */
    public final static int PRESET_END = PRESET_CUSTOM1;

    /**
     * Engine variants for createWithType; the public constructor always picks DEFAULT_TYPE, the
     * simple tank.
     */
    public static final int REVERBER_SOX = 0;
    public static final int REVERBER_SIMPLE_TANK = 1;
    public final static int DEFAULT_TYPE = REVERBER_SIMPLE_TANK;

    /**
     * Replaces the custom row with the stored one only when parsing gives a non-null array of at
     * least twenty values (length above 19); otherwise the current row, initially the literal
     * defaults, stays. A stored row longer than twenty is taken whole.
     */
    public static void initCustomPresetOptionArray(){
        String str = Configure.ins().getReverCustom1();
        float[] data = Util.stringToFloatArray(str);
        if(data != null && data.length > PRESET_OPTION_MNOISE2) {
            mCustom1PresetOption = data;
        }
    }

    /**
     * Writes the current custom row back into Configure in string form, for
     * initCustomPresetOptionArray to read later.
     */
    public static void saveCustomPresetOptionArray(){
        String str = Util.arrayToString(mCustom1PresetOption);
        Configure.ins().setReverCustom1(str);
    }

    static {
        // Runs once at class load, before any native method of this class can be called.
        System.loadLibrary("auraj");
    }

    private long context;

    /**
     * Builds the native instance at construction time, always with the DEFAULT_TYPE variant.
     */
    public Reverber(int samplerate, int channels) {
        createWithType(samplerate, channels, DEFAULT_TYPE);
    }

    private native int setPresetOptions(int pre);

    /**
     * Applies preset pre and always returns 0. The custom preset uses the shared static row
     * itself, so changes to mCustom1PresetOption take effect on the next call. Karaoke, studio and
     * concert use their own rows; every other value, including PRESET_THEATER and PRESET_NONE,
     * falls to the theater row, whose entries are all zero.
     */
    public int setPresetOptions2(int pre) {
        LogUtils.d(TAG, "mIsReverChanged");

        float options[];

        if (pre == Reverber.PRESET_CUSTOM1) {
            options = mCustom1PresetOption;
        } else {
            switch (pre) {
                case Reverber.PRESET_KARAOKE:
                case Reverber.PRESET_STUDIO:
                case Reverber.PRESET_CONCERT:
                    options = Reverber.PRESET_OPTIONS[pre];
                    break;
                default:
                    options = Reverber.PRESET_OPTIONS[Reverber.PRESET_THEATER];
                    break;
            }
        }

        reset();

        // Writes every value at its own index, so options[i] sets option i; for example, a studio
        // call sets option 5 (rt60) to 1.5.
        for (int i = 0, n = options.length; i < n; ++i) {
            setOption(i, options[i]);
        }

        reset();
        return 0;
    }

    public native int createWithType(int samplerate, int channels, int type);

    public native int create(int samplerate, int channels);

    public native int close();

    @Override
    protected void finalize() throws Throwable {
        // Releases the native instance when the object is collected.
        close();
        super.finalize();
    }

    public native int reset();

    public native int process(float[] in, float[] out, int size);

    public native int setOption(int option, float value);

    public native float getOption(int option);
}
