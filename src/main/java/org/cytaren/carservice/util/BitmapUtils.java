package org.cytaren.carservice.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Supplies pictures live in the app's internal storage (getFilesDir()), one file per picture name.
 */
public class BitmapUtils {

    private final Context context;

    public BitmapUtils(Context context) {
        this.context = context;
    }

    public File getInternalImageFile(String name) {
        return new File(context.getFilesDir(), name);
    }

    /**
     * Returns null when there is no such file or it cannot be decoded.
     */
    public Bitmap loadImageFromInternalStorage(String name) {
        File file = getInternalImageFile(name);
        if (!file.isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }
}
