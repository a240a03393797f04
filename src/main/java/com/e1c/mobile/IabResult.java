package com.e1c.mobile;

/**
 * The outcome of a billing operation: the billing response code, 0 on success, and a message.
 */
public class IabResult {

	private int mResponse;
	private String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		// Any non-zero code counts as a failure.
		return mResponse == 0;
	}

	public String getMessage() {
		return mMessage;
	}
}
