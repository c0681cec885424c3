/*
 * Carries an integer event code together with an optional payload of any type. The codes are the
 * constants 1 through 12, each one higher than the one before, counted from a private base of 0.
 * Receivers read the code and cast the payload as that event requires.
 */
package com.obtalin.ktv.beans;

public class KtvEvent
{
    private static final int EVENT_BASE = 0;

    public static final int EVENT_KTV_MSG_NORMAL_ADD = EVENT_BASE + 1;
    public static final int EVENT_KTV_MSG_BARRAGE_ADD = EVENT_BASE + 2;
    public static final int EVENT_KTV_USER_LIST_INIT = EVENT_BASE + 3;
    public static final int EVENT_KTV_USER_ADD = EVENT_BASE + 4;
    public static final int EVENT_KTV_USER_LEAVE = EVENT_BASE + 5;
    public static final int EVENT_KTV_USER_KICK_OFF = EVENT_BASE + 6;
    public static final int EVENT_KTV_MAIXU_UPDATE = EVENT_BASE + 7;
    public static final int EVENT_KTV_USER_INFO_UPDATE = EVENT_BASE + 8;
    public static final int EVENT_KTV_WANT_TO_CHAT = EVENT_BASE + 9;
    public static final int EVENT_KTV_CHAT_SHOWN = EVENT_BASE + 10;
    public static final int EVENT_KTV_ROOM_INIT_SUCCESS = EVENT_BASE + 11;
    public static final int EVENT_KTV_ROOM_ON_SING_SONG = EVENT_BASE + 12;

    private int event;
    private Object data;

    public KtvEvent(int event)
    {
        // The payload is null for events that carry no data.
        this(event, null);
    }

    public KtvEvent(int event, Object data)
    {
        this.event = event;
        this.data = data;
    }

    public int getEvent()
    {
        return event;
    }

    public void setEvent(int event)
    {
        this.event = event;
    }

    public Object getData()
    {
        return data;
    }

    public void setData(Object data)
    {
        this.data = data;
    }

    /**
     * Does nothing here; it is public and not final, so a subclass may override it.
     */
    public void onEventCompleted()
    {
    }
}
