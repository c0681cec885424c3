package com.obtalin.component.ultraptr.mvc;

/** A running load that can be cancelled. */
public interface RequestHandle {

	void cancel();
}
