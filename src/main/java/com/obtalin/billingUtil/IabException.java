package com.obtalin.billingUtil;

/**
 * Exception thrown when something went wrong with in-app billing. An IabException has an associated
 * IabResult (an error). To get the IAB result that caused this exception to be thrown, call
 * {@link #getResult()}.
 */
@SuppressWarnings("serial")
public class IabException extends Exception {
IabResult mResult;

public IabException(IabResult r) {
this(r, null);
}

/**
 * Builds the result from a response code and message with no cause.
 */
public IabException(int response, String message) {
this(new IabResult(response, message));
}

/**
 * The exception message comes from the result, so r must not be null.
 */
public IabException(IabResult r, Exception cause) {
super(r.getMessage(), cause);
mResult = r;
}

public IabException(int response, String message, Exception cause) {
this(new IabResult(response, message), cause);
}

/** Returns the IAB result (error) that this exception signals. */
public IabResult getResult() { return mResult; }
}
