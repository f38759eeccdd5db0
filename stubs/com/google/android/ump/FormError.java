// Stand-in for the User Messaging Platform (com.google.android.ump:user-messaging-platform), which
// is not served here.
package com.google.android.ump;

public final class FormError {
	public @interface ErrorCode {
		int INTERNET_ERROR = 2;
		int INVALID_OPERATION = 3;
	}

	private final int errorCode;
	private final String message;

	public FormError(int errorCode, String message) {
		this.errorCode = errorCode;
		this.message = message;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getMessage() {
		return message;
	}
}
