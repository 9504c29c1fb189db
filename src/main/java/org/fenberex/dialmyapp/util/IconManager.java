package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.InputStream;

/**
 * Downloads and keeps the icons and logos that profiles, messages and pages name by URL, as
 * bitmaps. A URL that can't be fetched or decoded gives null, and callers fall back to their own
 * icon.
 */
public class IconManager extends UrlCacheManager<Bitmap> {

    public IconManager(Context context) {
        super(context, "icons", "IconManager");
    }

    @Override
    public Bitmap createFromFile(File file) {
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    @Override
    public Bitmap createFromInputStream(InputStream is) {
        return BitmapFactory.decodeStream(is);
    }

    @Override
    public Bitmap createDefault() {
        return null;
    }

    @Override
    public boolean requireFile() {
        return false;
    }
}
