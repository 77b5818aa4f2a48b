/*
 * Stand-in for the maker's image cache library (com.axhive.cache.atlas), which cannot be had: it
 * loads an image through ImageLoader, decodes it, and answers on the handler, without caching.
 */
package com.axhive.cache.atlas;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

public class AtlasCache
{
    public interface LoadDrawableCallback
    {
        /** d is null when the image could not be loaded. */
        void loaded(Drawable d, Object updateTag);
    }

    public void loadOrGetDrawable(String url, Object tag, Object md5, int width, final Object updateTag,
            boolean cache, Object extra, final LoadDrawableCallback callback, final Handler handler)
    {
        new ImageLoader().asyncLoadImage(url, null, null, false, new ImageLoader.LoadedCallback()
        {
            public void loaded(ImageLoader.ImageLoaderResult result)
            {
                byte[] raw = result == null ? null : result.getRawImage();
                Bitmap bitmap = raw == null ? null : BitmapFactory.decodeByteArray(raw, 0, raw.length);
                final Drawable drawable = bitmap == null ? null : new BitmapDrawable(null, bitmap);
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        callback.loaded(drawable, updateTag);
                    }
                });
            }
        }, null);
    }
}
