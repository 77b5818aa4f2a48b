package com.mirabex.tunekast3.utils;

/**
 * Something whose posted work must be dropped once it is closed.
 */
public interface ClosableEntity
{
	boolean isClosed();
}
