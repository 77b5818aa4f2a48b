package com.mirabex.tunekast3.modules;

/**
 * Injected into screens for testing hooks; nothing is called on it.
 */
public class TestingHelper
{
}
