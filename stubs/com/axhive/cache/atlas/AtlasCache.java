/*
 * Stand-in for the maker's image cache library (com.axhive.cache.atlas), which cannot be had: it
 * loads and decodes an image off the main thread, without caching, and answers on the handler.
 */
package com.axhive.cache.atlas;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.axhive.logging.LogFactory;

import java.io.InputStream;
import java.net.URL;

public class AtlasCache
{
    public interface LoadDrawableCallback
    {
        /** d is null when the image could not be loaded. */
        void loaded(Drawable d, Object updateTag);
    }

    public void loadOrGetDrawable(final String url, Object tag, Object md5, int width, final Object updateTag,
            boolean cache, Object extra, final LoadDrawableCallback callback, final Handler handler)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                Bitmap bitmap = null;
                try (InputStream in = new URL(url).openStream())
                {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                catch (Exception e)
                {
                    LogFactory.get().e(AtlasCache.class, "Can't load " + url, e);
                }
                final Drawable drawable = bitmap == null ? null : new BitmapDrawable(null, bitmap);
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        callback.loaded(drawable, updateTag);
                    }
                });
            }
        }).start();
    }
}
