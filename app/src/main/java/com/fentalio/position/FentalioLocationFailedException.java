package com.fentalio.position;

import com.fentalio.FentalioException;

/**
 * Exception for a failed location lookup.
 */
@SuppressWarnings("serial")
public class FentalioLocationFailedException extends FentalioException {
	/**
	 * Thrown when a location lookup fails; the constructors pass message and cause straight to
	 * FentalioException.
	 */
	public FentalioLocationFailedException() {
		super();
	}

	public FentalioLocationFailedException(String message) {
		super(message);
	}

	public FentalioLocationFailedException(String message, Throwable throwable) {
		super(message, throwable);
	}

	public FentalioLocationFailedException(Throwable throwable) {
		super(throwable);
	}
	
}
