// Stand-in for the maker's runtime (client): a client operation that timed out.
package com.prilavia.client;

/**
 * Thrown when a client operation does not complete in time.
 */
public class EClientOpTimeoutException extends Exception
{
    public EClientOpTimeoutException(String message)
    {
        super(message);
    }
}
