package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.hash.Hashing;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.net.response.BytesResponseHandler;
import net.request.HttpMethod;
import net.request.Request;
import net.request.Response;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.Subsystem;
import org.fenberex.dialmyapp.netconnection.NetConnection;

/**
 * Downloads URLs through NetConnection into files under <files dir>/<subdir>, one file per URL
 * named by the SHA-256 of the URL, and keeps the objects made from them in memory. A subclass
 * makes T from a file or a stream; a failed download gives its createDefault().
 */
public abstract class UrlCacheManager<T> extends Subsystem {
    public File cacheDir;
    public final Map<String, T> memoryCache = new ConcurrentHashMap<>();
    /**
     * Callbacks waiting for a download in progress, by URL, so each URL is fetched once at a time.
     */
    public final Map<String, List<ITypedCallback<T>>> pending = new HashMap<>();

    public UrlCacheManager(Context context, String subdir, String name) {
        super(context, name);
        reInit(application, subdir);
    }

    public abstract T createFromFile(File file);

    public abstract T createFromInputStream(InputStream is);

    public abstract T createDefault();

    /**
     * True when T can only be made from a file, so createFromFile is used instead of
     * createFromInputStream.
     */
    public abstract boolean requireFile();

    /**
     * Points the cache at <files dir>/<subdir> and forgets what is held in memory, as after the
     * app's data was cleared.
     */
    public void reInit(BaseApplication application, String subdir) {
        cacheDir = new File(application.getConfiguration().getFilesDir(application), subdir);
        cacheDir.mkdirs();
        memoryCache.clear();
    }

    public final File getCacheFile(String url) {
        return new File(cacheDir, Hashing.sha256().hashString(url, StandardCharsets.UTF_8).toString());
    }

    /**
     * Returns the cached value without any download, or null when the URL was never stored.
     * Streams are opened anew on every call; other values are kept in memory.
     */
    public T getIfCached(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        T value = memoryCache.get(url);
        if (value != null) {
            return value;
        }
        File file = getCacheFile(url);
        if (!file.exists()) {
            return null;
        }
        if (requireFile()) {
            value = createFromFile(file);
        } else {
            try (InputStream is = new FileInputStream(file)) {
                value = createFromInputStream(is);
            } catch (IOException e) {
                e(e);
            }
        }
        if (value != null && !(value instanceof InputStream)) {
            memoryCache.put(url, value);
        }
        return value;
    }

    /**
     * Answers at once from the cache; otherwise downloads on the application's executor and
     * answers there, with createDefault() when the download fails.
     */
    public void getData(final String url, final ITypedCallback<T> callback) {
        final T cached = getIfCached(url);
        if (cached != null || TextUtils.isEmpty(url)) {
            callback.onSucceed(cached != null ? cached : createDefault());
            return;
        }
        synchronized (pending) {
            List<ITypedCallback<T>> waiting = pending.get(url);
            if (waiting != null) {
                waiting.add(callback);
                return;
            }
            waiting = new ArrayList<>();
            waiting.add(callback);
            pending.put(url, waiting);
        }
        execute(new Runnable() {
            @Override
            public void run() {
                download(url);
                final List<ITypedCallback<T>> waiting;
                synchronized (pending) {
                    waiting = pending.remove(url);
                }
                for (ITypedCallback<T> waiter : waiting) {
                    T value = getIfCached(url);
                    waiter.onSucceed(value != null ? value : createDefault());
                }
            }
        });
    }

    /**
     * Stores the body of a 200 response under the URL's file; returns false when nothing was
     * stored.
     */
    public final boolean download(String url) {
        final Request request = new Request(HttpMethod.GET, url);
        request.setResponseHandler(new BytesResponseHandler());
        final Response response = NetConnection.getInstance(application).runSync(request);
        final byte[] body = response != null && response.getCode() == HttpURLConnection.HTTP_OK ? (byte[]) response.getBody() : null;
        if (body == null) {
            i("failed to download " + url);
            return false;
        }
        final File file = getCacheFile(url);
        final File tmp = new File(cacheDir, file.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(body);
        } catch (IOException e) {
            e(e);
            tmp.delete();
            return false;
        }
        memoryCache.remove(url);
        file.delete();
        return tmp.renameTo(file);
    }
}
