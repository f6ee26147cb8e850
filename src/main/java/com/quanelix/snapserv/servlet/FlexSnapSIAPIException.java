package com.quanelix.snapserv.servlet;

/**
 * When the FlexSnapSI server side API is involved in this type of exception,
 * a null value is returned.
 * <p/>
 * An example of a time when this exception is used is when the underlying
 * session stops for some reason.
 */
public class FlexSnapSIAPIException extends Exception {
    /**
     * Constructor
     */
    public FlexSnapSIAPIException(String message) {
        super(message);
    }
}
