package com.obtalin.component.ultraptr.mvc;

/** Takes the result of a load back to MVCHelper. */
public interface ResponseSender<DATA> {

	void sendData(DATA data);

	void sendError(Exception exception);
}
