package com.fentalio.api.controller;

/**
 * The code and message of an API answer: code 1 is success, above 1 a failure whose message the
 * user reads, 2 a group deal still waiting, 999 not authenticated. The empty message is a success.
 */
public class FentalioApiMessage {
	private final int code;
	private final String message;

	public FentalioApiMessage() {
		this(1, "");
	}

	public FentalioApiMessage(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return code + ": " + message;
	}
}
