/*
 * Unchecked Error with a message and optional cause, used as the base for controller failures such
 * as AbortedError.
 */
package com.prilavia.robin;

/**
 * General controller errors.
 */
public class ControllerError extends Error {

    private static final long serialVersionUID = 1L;

    ControllerError(String message) {
        super(message);
    }

    ControllerError(String message, Throwable cause) {
        super(message, cause);
    }
}
