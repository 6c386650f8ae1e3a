/*
 * Defines a checked exception whose four constructors pass an optional message and cause unchanged
 * to Exception.
 */
package com.lormeza.sharepage.Exceptions;

/**
 * Extends Exception rather than RuntimeException, so every caller must catch it or declare it.
 */
public class ContextNotFoundException extends Exception {

    public ContextNotFoundException() {
        super();
    }

    public ContextNotFoundException(String message) {
        super(message);
    }

    public ContextNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public ContextNotFoundException(Throwable cause) {
        super(cause);
    }
}
