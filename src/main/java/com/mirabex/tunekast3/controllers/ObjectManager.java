package com.mirabex.tunekast3.controllers;

import android.content.Context;

/**
 * Holds the contract of objects that are configured, initialised and disposed with the app's
 * screens.
 */
public class ObjectManager
{
    public interface ManagedObject
    {
        void configure(Context context, Object param);

        void initialize(Context context, int displayMode);

        boolean isInitialized();

        void dispose();

        int getName();
    }
}
