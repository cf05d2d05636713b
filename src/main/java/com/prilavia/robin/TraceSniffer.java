package com.prilavia.robin;

/**
 * Receives trace output.
 */
public interface TraceSniffer
{
	void log(String arg);
}
