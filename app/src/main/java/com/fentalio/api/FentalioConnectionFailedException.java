/*
 * A FentalioException subclass that adds no state or behavior of its own; its four constructors
 * pass nothing, a message, a message and cause, or only a cause straight to the matching
 * superclass constructor.
 */
package com.fentalio.api;

import com.fentalio.FentalioException;

public class FentalioConnectionFailedException extends FentalioException {

    public FentalioConnectionFailedException() {

    }

    public FentalioConnectionFailedException (String message) {
        super(message);
    }

    public FentalioConnectionFailedException (String message, Throwable cause) {
        super(message, cause);
    }

    public FentalioConnectionFailedException (Throwable cause) {
        super(cause);
    }

}
