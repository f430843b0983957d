/*
 * DataException whose error code slot holds the given function code.
 */
package com.dalvenix.core.data.exception;

public class MarsError extends DataException {
	public MarsError(int errorType, int funcCode, String message) {
		super(errorType, funcCode, message);
	}
}
