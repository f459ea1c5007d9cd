package com.valvinor.util;

/**
 * Exception thrown when something went wrong with in-app billing. An
 * IabException has an associated IabResult (an error). To get the IAB result
 * that caused this exception to be thrown, call {@link #getResult()}.
 */
public class IabException extends Exception {
	/**
	 * Kept so callers can read the response behind the exception.
	 */
	IabResult mResult;

	/** Constructs an IabException with the given result. */
	public IabException(IabResult r) {
		// Delegates with no underlying cause.
		this(r, null);
	}

	/** Constructs an IabException with the given response code and message. */
	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}

	/**
	 * Constructs an IabException with the given result and an underlying cause.
	 */
	public IabException(IabResult r, Exception cause) {
		// The result's message becomes the exception message, so r must not be null.
		super(r.getMessage(), cause);
		mResult = r;
	}

	/**
	 * Creates an IabException with the given response code, message and
	 * underlying cause.
	 */
	public IabException(int response, String message, Exception cause) {
		this(new IabResult(response, message), cause);
	}

	/** Returns the IAB result (error) that this exception signals. */
	public IabResult getResult() {
		return mResult;
	}
}
