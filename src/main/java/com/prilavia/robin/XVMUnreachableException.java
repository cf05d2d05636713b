package com.prilavia.robin;

/**
 * Thrown if an xvm is unreachable
 */
public final class XVMUnreachableException extends Exception
{
    /**
     * Serialization version.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     */
    XVMUnreachableException(
            String xvmName
    )
    {
        // The message names the XVM, which Wait and Validate include when they report the error.
        super("the '" + xvmName + "' XVM is unreachable.");
    }
}
