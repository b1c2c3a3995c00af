/*
 * Stores content in a Glide DiskCache under string keys. initialize must run before put, because
 * put reads the provider that initialize creates. The provider builds the cache from the factory
 * on first use. Each put wraps the key with a fixed signature and passes a ContentWriter, which
 * copies or encodes the content into the file the cache hands it.
 */
package com.calnovo.sdk.util.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskCacheAdapter;
import com.bumptech.glide.signature.EmptySignature;
import com.calnovo.sdk.util.FileUtils;

import java.io.File;
import java.io.InputStream;

public class ImageCache {
    private static volatile ImageCache instance;

    private ImageCache() {
    }

    public static ImageCache getInstance() {
        if (instance == null) {
            synchronized (ImageCache.class){
                if (instance == null){
                    instance = new ImageCache();
                }
            }
        }
        return instance;
    }

    private DiskCacheProvider cacheProvider;
    /**
     * EmptySignature adds nothing to the key, so two puts with the same string address the same
     * entry.
     */
    private Key signatureKey = EmptySignature.obtain();

    /**
     * Only the first factory is kept, and later calls are ignored while a provider exists.
     */
    public void initialize(DiskCache.Factory factory){
        if (cacheProvider == null) {
            cacheProvider = new LazyDiskCacheProvider(factory);
        }
    }

    /**
     * Calling this before initialize throws a NullPointerException on cacheProvider.
     */
    public void put(Context context,final String key, final Object content) {
        final DiskCache diskCache = cacheProvider.getDiskCache();
        diskCache.put(new ImageCacheKey(key,signatureKey), new ContentWriter(content,context));
    }

    /**
     * Writes the cached content (bitmap, file, resource or stream) to the given file.
     */
    class ContentWriter implements DiskCache.Writer {
        private final Object content;
        private Context context;

        public ContentWriter(Object content, Context context) {
            this.content = content;
            this.context = context;
        }

        /**
         * Picks the conversion from the content's runtime type. Unsupported types and any
         * exception both leave success false, and a false result tells the disk cache not to keep
         * the file.
         */
        @Override
        public boolean write(File file) {
            boolean success = false;
            try {
                if (content instanceof Bitmap) {
                    // Bitmaps are re-encoded at quality 100.
                    success = FileUtils.saveBitmap(file.getAbsolutePath(), (Bitmap) content, 100);
                } else if (content instanceof String) {
                    // A String is treated as the path of a source file to copy.
                    success = FileUtils.copyFile((String) content, file.getAbsolutePath());
                } else if (content instanceof File) {
                    success = FileUtils.copyFile(((File) content).getAbsolutePath(), file.getAbsolutePath());
                }else if (content instanceof Integer) {
                    // An Integer is read as a resource id and decoded with the given context's
                    // resources.
                    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),(Integer) content);
                    success = FileUtils.saveBitmap(file.getAbsolutePath(),bitmap,100);
                } else if (content instanceof InputStream) {
                    success = FileUtils.writeStream((InputStream) content, file.getAbsolutePath());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return success;
        }
    }

    /**
     * Lazily creates a disk cache.
     */
    private static class LazyDiskCacheProvider implements DiskCacheProvider {
        private final DiskCache.Factory factory;
        private volatile DiskCache diskCache;

        public LazyDiskCacheProvider(DiskCache.Factory factory) {
            this.factory = factory;
        }

        @Override
        public DiskCache getDiskCache() {
            // The volatile field plus the second check under the lock ensure the factory is built
            // at most once even when threads race.
            if (diskCache == null) {
                synchronized (this) {
                    if (diskCache == null) {
                        diskCache = factory.build();
                    }
                    // Fall back to a no-op disk cache if the factory returned none.
                    if (diskCache == null) {
                        // DiskCacheAdapter stores nothing, so puts made after this point are
                        // silently discarded.
                        diskCache = new DiskCacheAdapter();
                    }
                }
            }
            return diskCache;
        }
    }

    interface DiskCacheProvider {
        DiskCache getDiskCache();
    }
}
