/*
 * Exception carrying an int error type and an int error code along with its message. The code
 * defaults to 0, which hasError reads as no error, and the type defaults to 3. Constructors that
 * take no code leave the code at 0, and toString appends the code so it shows in logs.
 */
package com.dalvenix.core.data.exception;

public class DataException extends Exception {
	private int mErrorCode = 0;
	private int mErrorType = 3;

	public int getErrorType() {
		return mErrorType;
	}

	public void setErrorType(int errorType) {
		mErrorType = errorType;
	}

	public DataException() {
	}

	public DataException(int errorCode, String message) {
		this(3, errorCode, message);
	}

	public DataException(int errorType, int errorCode, String message) {
		this(errorType, errorCode, message, null);
	}

	public DataException(int errorType, int errorCode, String message,
			Throwable cause) {
		super(message, cause);
		mErrorType = errorType;
		mErrorCode = errorCode;
	}

	public DataException(String message) {
		super(message);
	}

	public DataException(String message, Throwable cause) {
		super(message, cause);
	}

	public DataException(Throwable cause) {
		super(cause);
	}

	public DataException(int errorCode, String message, Throwable cause) {
		super(message, cause);
		mErrorCode = errorCode;
	}

	public void setErrorCode(int error) {
		mErrorCode = error;
	}

	/**
	 * True only when a constructor or setErrorCode has set the code to a nonzero value.
	 */
	public boolean hasError() {
		return mErrorCode != 0;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	@Override
	public String toString() {
		return super.toString() + ",errorCode:" + mErrorCode;
	}
}
