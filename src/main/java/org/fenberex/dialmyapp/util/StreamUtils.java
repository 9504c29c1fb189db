package org.fenberex.dialmyapp.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * Reads streams, files and bundled assets. An asset is named by a URL: "asset:///path",
 * "file:///android_asset/path", or any http(s) URL whose path runs through "/assets/", as the web
 * pages ask for bundled files ("http://anyhost/assets/lucy/standard.html" is the asset
 * "lucy/standard.html"). Nothing here throws: a missing source or a read error gives null.
 */
public class StreamUtils {
    private static final Pattern HTTP_ASSET = Pattern.compile("(?:http|https)://[^/]*/assets/(.*)");

    /**
     * Reads the stream to its end as UTF-8 and closes it. Null for a null stream or a read error.
     */
    public static String getStreamContents(InputStream is) {
        byte[] bytes = readAll(is);
        return bytes != null ? new String(bytes, StandardCharsets.UTF_8) : null;
    }

    public static String getStreamContents(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return getStreamContents(new FileInputStream(file));
        } catch (IOException e) {
            BaseApplication.logInfo("cannot read " + file + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Opens the asset that the URL names; null when the URL names no asset or the asset is absent.
     */
    public static InputStream openAsset(Context context, String url) {
        String path = assetPath(url);
        if (path == null) {
            return null;
        }
        try {
            return context.getAssets().open(path);
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] getAssetAsByteArray(Context context, String url) {
        return readAll(openAsset(context, url));
    }

    /**
     * True when the URL names an asset that the app bundles, so the web view may load it and have
     * it served from the device.
     */
    public static boolean isAssetCandidate(Context context, String url) {
        InputStream is = openAsset(context, url);
        if (is == null) {
            return false;
        }
        try {
            is.close();
        } catch (IOException ignored) {
        }
        return true;
    }

    private static String assetPath(String url) {
        if (url == null) {
            return null;
        }
        String path;
        if (url.startsWith("asset:///")) {
            path = url.substring("asset:///".length());
        } else if (url.startsWith("file:///android_asset/")) {
            path = url.substring("file:///android_asset/".length());
        } else {
            Matcher m = HTTP_ASSET.matcher(url);
            if (!m.matches()) {
                return null;
            }
            path = m.group(1);
        }
        path = path.replaceFirst("[?#].*", "").replaceFirst("^/+", "");
        return path.isEmpty() ? null : path;
    }

    private static byte[] readAll(InputStream is) {
        if (is == null) {
            return null;
        }
        try {
            return IOUtils.toByteArray(is);
        } catch (IOException e) {
            BaseApplication.logInfo("cannot read stream: " + e.getMessage());
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
    }
}
