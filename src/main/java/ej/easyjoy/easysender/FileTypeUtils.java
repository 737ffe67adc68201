/*
 * Sorts paths into audio, video, image, APK or text by their extension, without regard to case.
 * Each public check pulls the extension from the path and looks for it in one fixed list. A path
 * with no extension matches none of the lists.
 */
package ej.easyjoy.easysender;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * File kinds by extension, case-insensitive.
 */
public class FileTypeUtils {
    private static final List<String> AUDIO = Arrays.asList("mp3", "wav", "aac", "amr", "ogg", "m4a", "flac", "wma", "mid", "midi", "ape");
    private static final List<String> VIDEO = Arrays.asList("mp4", "3gp", "avi", "mkv", "mov", "wmv", "flv", "rm", "rmvb", "mpg", "mpeg", "m4v", "webm", "ts");
    private static final List<String> IMAGE = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> TEXT = Arrays.asList("txt", "log", "xml", "json", "csv", "html", "htm");

    /**
     * Returns "" when there is no extension. A dot before the last '/' belongs to a folder, so
     * "/a.b/file" gives "". A trailing dot, as in "file.", also gives "". A null path gives "" as
     * well, so the public checks return false instead of throwing.
     */
    private static String getExtension(String path) {
        if (path == null) {
            return "";
        }
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return "";
        }
        // Locale.US keeps lowercasing the same on every device, so "/x/SONG.MP3" gives "mp3" even
        // when the user's language changes the case rules.
        return path.substring(dot + 1).toLowerCase(Locale.US);
    }

    public static boolean isAudioFileType(String path) {
        return AUDIO.contains(getExtension(path));
    }

    public static boolean isVideoFileType(String path) {
        return VIDEO.contains(getExtension(path));
    }

    public static boolean isImageFileType(String path) {
        return IMAGE.contains(getExtension(path));
    }

    public static boolean isAPKFile(String path) {
        return "apk".equals(getExtension(path));
    }

    public static boolean isTxtType(String path) {
        return TEXT.contains(getExtension(path));
    }
}
