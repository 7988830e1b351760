/*
 * Checked exception for failed SpheroVerse connections; the activity's loader catches it from
 * loadAllData and shows the retry dialog.
 */
package com.valvitra.spheroverse.model;

public class SpheroVerseConnectionException extends Exception {
    public SpheroVerseConnectionException() {
        super();
    }

    public SpheroVerseConnectionException(String detailMessage, java.lang.Throwable throwable) {
        super(detailMessage, throwable);
    }

    public SpheroVerseConnectionException(String detailMessage) {
        super(detailMessage);
    }

    public SpheroVerseConnectionException(java.lang.Throwable throwable) {
        super(throwable);
    }
}
