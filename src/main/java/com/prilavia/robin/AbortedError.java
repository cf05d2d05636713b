package com.prilavia.robin;

/**
 * Thrown to stop remaining commands from executing
 */
public final class AbortedError extends ControllerError {

    private static final long serialVersionUID = 1L;

    /**
     * Package-private, so only this package can raise an abort.
     */
    AbortedError() {
        super("aborted");
    }
}
