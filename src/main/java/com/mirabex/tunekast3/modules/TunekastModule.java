/*
 * Guice module binding AtlasCache annotated @Named("current_master") to one shared AtlasCache per
 * injector, created when first requested.
 */
package com.mirabex.tunekast3.modules;

import com.axhive.cache.atlas.AtlasCache;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.name.Names;

/**
 * The app's RoboGuice module, listed in the string-array roboguice_modules.
 */
public class TunekastModule extends AbstractModule
{
    @Override
    protected void configure()
    {
        bind(AtlasCache.class).annotatedWith(Names.named("current_master")).to(AtlasCache.class).in(Singleton.class);
    }
}
