package org.fenberex.dialmyapp.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps the files that profiles list under "prefetch", so their pages and sounds load from the
 * device. Values are FileInputStreams over the cached files.
 */
public class PrefetchManager extends UrlCacheManager<InputStream> {

    public PrefetchManager(Context context) {
        super(context, "prefetched", "PrefetchManager");
    }

    /**
     * Calls back once every URL is cached or has failed, and at once for an empty set.
     */
    public void prefetchAll(Set<String> urls, final ITypedCallback<Void> callback) {
        if (urls.isEmpty()) {
            callback.onSucceed(null);
            return;
        }
        final AtomicInteger remaining = new AtomicInteger(urls.size());
        final ITypedCallback<InputStream> done = new ITypedCallback<InputStream>() {
            @Override
            public void onSucceed(InputStream data) {
                if (data != null) {
                    try {
                        data.close();
                    } catch (IOException ignore) {
                    }
                }
                if (remaining.decrementAndGet() == 0) {
                    callback.onSucceed(null);
                }
            }
        };
        for (String url : urls) {
            try {
                getData(url, done);
            } catch (RuntimeException e) {
                e(e);
                done.onSucceed(null);
            }
        }
    }

    @Override
    public InputStream createFromFile(File file) {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public InputStream createFromInputStream(InputStream is) {
        return is;
    }

    @Override
    public InputStream createDefault() {
        return null;
    }

    @Override
    public boolean requireFile() {
        return true;
    }
}
