// Stand-in for the maker's runtime (emx): a host:port network address.
package com.prilavia.emx;

/**
 * A network address of the form host:port.
 */
public final class EmxNwLnkInetAddr
{
    public final String host;
    public final int port;

    private EmxNwLnkInetAddr(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    public static EmxNwLnkInetAddr parse(String address) throws Exception
    {
        final int index = address.lastIndexOf(':');
        if (index <= 0 || index == address.length() - 1) {
            throw new IllegalArgumentException("'" + address + "' is not of the form host:port");
        }
        return new EmxNwLnkInetAddr(address.substring(0, index), Integer.parseInt(address.substring(index + 1).trim()));
    }
}
