/*
 * Builds a fixed, ordered catalog of video filter choices when the class loads. Each entry pairs a
 * preview drawable and a name string resource with a filter configuration string taken from
 * FilterEffect.EFFECT_CONFIGS_ALL. Entries cannot be changed after construction and expose their
 * three values through getters, while callers reach the whole catalog through the shared static
 * list.
 */
package com.obtalin.model;

import com.obtalin.R;

import java.util.ArrayList;
import java.util.List;

import org.wysaid.myUtils.FilterEffect;

public class VideoEffectInfo {
	/**
	 * Filled once in the static block below with 13 entries in insertion order. The list itself is
	 * public and mutable, so any later add or remove changes what every reader sees.
	 */
	public static final List<VideoEffectInfo> EFFECT_CONFIGS = new ArrayList<VideoEffectInfo>();

	static {
		// Every entry uses the same R.drawable.filter preview, and only the name and config
		// differ. The indices into EFFECT_CONFIGS_ALL are picked rather than sequential, and the
		// largest used is 83. That array must therefore hold at least 84 elements, or class
		// initialization fails with an ArrayIndexOutOfBoundsException.
		VideoEffectInfo effectInfo = new VideoEffectInfo(R.drawable.filter,
				R.string.m_effect_config_orgin,
				FilterEffect.EFFECT_CONFIGS_ALL[0]);
		EFFECT_CONFIGS.add(effectInfo);

		effectInfo = new VideoEffectInfo(R.drawable.filter,
				R.string.mv_effect_config_beauty_white,
				FilterEffect.EFFECT_CONFIGS_ALL[1]);
		EFFECT_CONFIGS.add(effectInfo);
		effectInfo = new VideoEffectInfo(R.drawable.filter,
				R.string.mv_effect_config_exfoliating,
				FilterEffect.EFFECT_CONFIGS_ALL[7]);
		EFFECT_CONFIGS.add(effectInfo);

		effectInfo = new VideoEffectInfo(R.drawable.filter,
				R.string.mv_effect_config_beauty_eyes,
				FilterEffect.EFFECT_CONFIGS_ALL[22]);
		EFFECT_CONFIGS.add(effectInfo);

		effectInfo = new VideoEffectInfo(R.drawable.filter,
				R.string.mv_effect_config_fresh,
				FilterEffect.EFFECT_CONFIGS_ALL[83]);
		EFFECT_CONFIGS.add(effectInfo);

		effectInfo = new VideoEffectInfo(R.drawable.filter,
				R.string.mv_effect_config_ancient,
				FilterEffect.EFFECT_CONFIGS_ALL[53]);
		EFFECT_CONFIGS.add(effectInfo);

		effectInfo = new VideoEffectInfo(R.drawable.filter,
				R.string.mv_effect_config_redround,
				FilterEffect.EFFECT_CONFIGS_ALL[15]);
		EFFECT_CONFIGS.add(effectInfo);

		effectInfo = new VideoEffectInfo(R.drawable.filter,
				R.string.mv_effect_config_red,
				FilterEffect.EFFECT_CONFIGS_ALL[55]);
		EFFECT_CONFIGS.add(effectInfo);

		effectInfo = new VideoEffectInfo(R.drawable.filter,
				R.string.mv_effect_config_yellow,
				FilterEffect.EFFECT_CONFIGS_ALL[57]);
		EFFECT_CONFIGS.add(effectInfo);

		effectInfo = new VideoEffectInfo(R.drawable.filter,
				R.string.mv_effect_config_blue,
				FilterEffect.EFFECT_CONFIGS_ALL[33]);
		EFFECT_CONFIGS.add(effectInfo);

		effectInfo = new VideoEffectInfo(R.drawable.filter,
				R.string.mv_effect_config_cyan,
				FilterEffect.EFFECT_CONFIGS_ALL[29]);
		EFFECT_CONFIGS.add(effectInfo);

		effectInfo = new VideoEffectInfo(R.drawable.filter,
				R.string.mv_effect_config_purple,
				FilterEffect.EFFECT_CONFIGS_ALL[45]);
		EFFECT_CONFIGS.add(effectInfo);

		effectInfo = new VideoEffectInfo(R.drawable.filter,
				R.string.mv_effect_config_black_white,
				FilterEffect.EFFECT_CONFIGS_ALL[67]);
		EFFECT_CONFIGS.add(effectInfo);
	}

	/**
	 * Stores the arguments as given: the two ints are Android resource ids, and effectConfig is
	 * the filter string handed back by getEffectConfig.
	 */
	public VideoEffectInfo(int resEffectDemoImage, int resEffectName,
			String effectConfig) {
		mResEffectDemoImage = resEffectDemoImage;
		mResEffectName = resEffectName;
		mEffectConfig = effectConfig;
	}

	private int mResEffectDemoImage;
	private int mResEffectName;
	private String mEffectConfig;

	public int getResEffectDemoImage() {
		return mResEffectDemoImage;
	}

	public int getResEffectName() {
		return mResEffectName;
	}

	public String getEffectConfig() {
		return mEffectConfig;
	}
}
