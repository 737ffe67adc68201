/*
 * Holds a map from string keys to file lists, plus BakPassModel, a Serializable record of a
 * subject, a filename, a long file size and int current and total sizes.
 */
package ej.easyjoy.data;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class BakModel {
    public static class BakPassModel implements Serializable {
        public String subject;
        public String filename;
        public long filesize;
        public int curSize;
        public int totalSize;
    }
    HashMap<String,List<File>> mBakFiles;

    public HashMap<String, List<File>> getmBakFiles() {
        return mBakFiles;
    }

    public void setmBakFiles(HashMap<String, List<File>> mBakFiles) {
        this.mBakFiles = mBakFiles;
    }
}
