package ej.easyjoy.easysender;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

public class BitmapUtils {

    /**
     * Decodes the image at a reduced sample size and returns it at width x height: scaled to that
     * size when exact (the caller already kept the aspect), else cut from the middle to fill it.
     * Null when the file is no image.
     */
    public static Bitmap getImageThumbnail(String path, int width, int height, boolean exact) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = Math.min(options.outWidth / width, options.outHeight / height);
        options.inSampleSize = sample < 1 ? 1 : sample;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        if (exact) {
            return Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }
}
