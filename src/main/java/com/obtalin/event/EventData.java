package com.obtalin.event;

/**
 * Plain type and payload pair. The one-argument constructor leaves data null; target, when set,
 * names the object the event is about.
 */
public class EventData
{
	public int type;
	public Object data;
	public Object target;
	public EventData()
	{
		
	}
	public EventData(int type,Object data)
	{
		this.type = type;
		this.data = data;
	}
	public EventData(int type)
	{
		this.type = type;
	}
}
