/*
 * Stand-in for the maker's image cache library (com.axhive.cache.atlas), which cannot be had: it
 * loads the bytes of an http or file URL off the main thread, without caching.
 */
package com.axhive.cache.atlas;

import com.axhive.logging.LogFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class ImageLoader
{
    public interface LoadedCallback
    {
        /** Called off the main thread; null when the image could not be loaded. */
        void loaded(ImageLoaderResult imageLoaderResult);
    }

    public static class ImageLoaderResult
    {
        private final byte[] rawImage;

        public ImageLoaderResult(byte[] rawImage)
        {
            this.rawImage = rawImage;
        }

        public byte[] getRawImage()
        {
            return rawImage;
        }
    }

    public void asyncLoadImage(final String url, String tag, String md5, boolean cache,
            final LoadedCallback callback, Object extra)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                ImageLoaderResult result = null;
                try (InputStream in = new URL(url).openStream())
                {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0;)
                    {
                        out.write(buffer, 0, n);
                    }
                    result = new ImageLoaderResult(out.toByteArray());
                }
                catch (Exception e)
                {
                    LogFactory.get().e(ImageLoader.class, "Can't load " + url, e);
                }
                callback.loaded(result);
            }
        }).start();
    }
}
