/*
 * Holds process-wide debug display switches in one lazily created instance: two private flags read
 * and set through getter and setter pairs, and a public share-entry flag read and written
 * directly. All three start false and live only in memory, so they reset whenever the process
 * starts again.
 */
package com.obtalin.manager;

/**
 * 调试管理 显示||隐藏调试组件 存储调试信息
 */

public class DebugManager {

    public boolean showShareEntry_ = false; // 是否显示分享入口

    private static DebugManager instance_ = null; // 单例模式

    private boolean mShowSingerDebugInfo = false; // 是否显示k歌调试信息

    private boolean mShowLiveNetSpeedInfo = false; // 是否显示视频直播网速信息

    /**
     * 私有化构造函数
     */
    private DebugManager() {
    }

    /**
     * 获取单例
     */
    public static DebugManager getInstance() {
        if (instance_ == null) {
            instance_ = new DebugManager();
        }
        return instance_;
    }

    /**
     * 判断是否显示k歌调试信息
     *
     * @return 结果
     */
    public boolean isShowSingerDebugInfo() {
        return mShowSingerDebugInfo;
    }

    /**
     * 设置显示k歌调试信息
     *
     * @param showSingerDebugInfo 标志
     */
    public void setShowSingerDebugInfo(boolean showSingerDebugInfo) {
        this.mShowSingerDebugInfo = showSingerDebugInfo;
    }

    /**
     * 判断是否显示网速调试信息
     *
     * @return 结果
     */
    public boolean isShowLiveNetSpeedInfo() {
        return mShowLiveNetSpeedInfo;
    }

    /**
     * 设置显示网速调试信息
     *
     * @param showLiveNetSpeedInfo 标志
     */
    public void setShowLiveNetSpeedInfo(boolean showLiveNetSpeedInfo) {
        this.mShowLiveNetSpeedInfo = showLiveNetSpeedInfo;
    }
}
