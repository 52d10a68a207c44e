/*
 * Signals input that could not be parsed; FentalioObject and WeeklyHours throw it for unreadable
 * JSON, dates or unknown type ids.
 */
package com.fentalio.api;

import com.fentalio.FentalioException;

public class FentalioParseException extends FentalioException {

    public FentalioParseException() {
        super();
    }

    public FentalioParseException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * The parsers use this form to keep the JSONException or ParseException as the cause.
     */
    public FentalioParseException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public FentalioParseException(Throwable throwable) {
        super(throwable);
    }

}
