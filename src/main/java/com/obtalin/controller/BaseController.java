/*
 * Gives every controller subclass the default EventBus instance through the protected bus field.
 */
package com.obtalin.controller;

import de.greenrobot.event.EventBus;

public class BaseController {
	protected EventBus bus = EventBus.getDefault();

	public BaseController() {
		super();
	}

}
