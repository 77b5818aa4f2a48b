package com.mirabex.tunekast3.models;

/**
 * Settings of an ad banner request, kept as JSON in the shared preferences.
 */
public class AdRequestProperties
{
}
