/*
 * Checked exception for the app's runtime errors; each of its four constructors passes its message
 * and/or cause straight to the matching Exception constructor.
 */
package com.fentalio;

/**
 * Exception encapsulated for all runtime relevant messages
 */
public class FentalioException extends Exception
{
	public FentalioException()
	{
		super();
	}

	public FentalioException(String detailMessage)
	{
		super(detailMessage);
	}

	public FentalioException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}

	public FentalioException(Throwable throwable)
	{
		super(throwable);
	}
}
