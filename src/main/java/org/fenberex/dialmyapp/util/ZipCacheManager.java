package org.fenberex.dialmyapp.util;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.fenberex.dialmyapp.company.WellknownManager;

public class ZipCacheManager extends UrlCacheManager<ZipFile> {
    public final static String ZIP_CACHE_MANAGER_SUBDIR = "zips";
    private WellknownManager wellknownManager;

    public ZipCacheManager(final Context ctx) {
        super(ctx, ZIP_CACHE_MANAGER_SUBDIR, "ZipCacheManager");
    }

    public InputStream openResource(String source) {
        if(source != null && source.startsWith("zip://")) {
            final String url = "http://" + source.substring(6);
            final int pos = url.indexOf(".zip/");
            if (pos == -1) {
                return null;
            }
            final ITypedCallback.Await<ZipFile> zip = new ITypedCallback.Await<>();

            getData(url.substring(0, pos + 4), zip);

            return new LazyZipEntryStream(zip, url.substring(pos + 5));
        }

        return null;
    }

    public void pingResource(String source, final ITypedCallback<InputStream> callback) {
        if(source == null || !source.startsWith("zip://")) {
            callback.onSucceed(null);
            return;
        }
        // Content that WellknownManager holds for the source is answered from memory without
        // touching the archive cache.
        if(WellknownManager.isZipUrl(source)) {
            byte[] content = wellknownManager.getContent(source);
            if(content != null) {
                callback.onSucceed(new ByteArrayInputStream(content));
                return;
            }
        }

        final String url = "http://" + source.substring(6);
        final int lastPos = url.indexOf(".zip/");
        String archiveUrl = null;
        // A source naming only the archive, ending in ".zip", still fetches it; the callback then
        // gets null, so the call acts as a prefetch.
        if (lastPos == -1) {
            if(url.endsWith(".zip")) {
                archiveUrl = url;
            } else {
                callback.onSucceed(null);
                return;
            }
        } else {
            archiveUrl = url.substring(0, lastPos + 4);
        }

        // With the NOOP callback no entry is opened, but getData still runs, so the archive is
        // only fetched and cached. A missing entry or an IOException while opening it yields null.
        ITypedCallback<ZipFile> zip = ITypedCallback.NOOP != callback ? new ITypedCallback<ZipFile>() {
            @Override
            public void onSucceed(ZipFile result) {
                if(result != null) {
                    if(url.endsWith(".zip")) {
                        callback.onSucceed(null);
                        return;
                    }
                    ZipEntry req = result.getEntry(url.substring(lastPos + 5));
                    InputStream is = null;
                    if(req != null) {
                        try {
                            is = result.getInputStream(req);
                        } catch (IOException e) {
                        }
                    }
                    callback.onSucceed(is);
                }
            }
        } : ITypedCallback.NOOP;

        getData(archiveUrl, zip);
    }

    @Override
    public ZipFile createFromFile(File f) {
        try {
            return new ZipFile(f);
        } catch (IOException e) {
            e(e);
            return null;
        }
    }

    /**
     * Archives can only be built from files here; stream creation throws.
     */
    @Override
    public ZipFile createFromInputStream(InputStream is) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ZipFile createDefault() {
        return null;
    }

    @Override
    public boolean requireFile() {
        return true;
    }

    public static class LazyZipEntryStream extends InputStream {
        public final ITypedCallback.Await<ZipFile> zipAwait;
        public final String                        entryName;

        public LazyZipEntryStream(ITypedCallback.Await<ZipFile> zipAwait, String entryName) {
            this.zipAwait  = zipAwait;
            this.entryName = entryName;
        }

        /**
         * volatile so the unsynchronized first check sees a stream published by another thread.
         */
        public volatile InputStream stream;

        /**
         * Double-checked locking awaits the archive at most once per stream. The ZipFile is locked
         * while the entry is opened, so streams sharing that object open entries one at a time.
         * When the archive or the entry is missing, EmptyInputStream is stored: reads report end
         * of stream at once and loading is never retried.
         */
        public final void loadEntryStream() throws IOException {
            if(stream == null) {
                synchronized (this) {
                    if(stream == null) {
                        ZipFile zip = zipAwait.await(null);
                        if(zip != null) {
                            synchronized (zip) {
                                final ZipEntry entry = zip.getEntry(entryName);
                                if (entry != null) {
                                    stream = zip.getInputStream(entry);
                                }
                            }
                        }
                    }
                    if(stream == null) {
                        stream = new EmptyInputStream();
                    }
                }
            }
        }

        @Override
        public int read() throws IOException {
            loadEntryStream();
            return stream.read();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            loadEntryStream();
            return stream.read(b, off, len);
        }

        public static class EmptyInputStream extends InputStream {
            @Override
            public int read() throws IOException {
                return -1;
            }
        }
    }
}
