package ej.easyjoy.easysender;

import android.content.Context;
import android.provider.MediaStore;
import android.util.Log;

public class MtpUtils {

    /**
     * Drops a deleted file from MediaStore, so galleries and MTP no longer list it. A provider
     * that refuses (a file it has no entry for, or one it won't let this app remove) leaves
     * MediaStore as it is.
     */
    public static void scanDelete(Context context, String path) {
        try {
            int rows = context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                    MediaStore.Files.FileColumns.DATA + "=?", new String[]{path});
            Log.i("easySender", "scanDelete " + path + " rows = " + rows);
        } catch (SecurityException e) {
            Log.i("easySender", "scanDelete " + path + " refused = " + e);
        }
    }
}
