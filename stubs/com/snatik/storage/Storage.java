// Stands in for the Storage class of the Snatik android-storage library (com.snatik.storage),
// which no registry here serves. Written from the app's calls only: each member works on
// java.io.File with the path it is given (absolute paths in the app's calls).
package com.snatik.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Storage {

    private final Context context;

    public Storage(Context context) {
        this.context = context;
    }

    /** The absolute path of {@code path} inside the external storage directory. */
    public String getExternalStorageDirectory(String path) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + path;
    }

    public boolean isFileExist(String path) {
        return new File(path).exists();
    }

    public boolean isDirectoryExists(String path) {
        return new File(path).isDirectory();
    }

    /** Creates the directory and any missing parents; true when it exists afterwards. */
    public boolean createDirectory(String path) {
        File dir = new File(path);
        return dir.mkdirs() || dir.isDirectory();
    }

    /** Deletes the directory with everything in it; true when it is gone afterwards. */
    public boolean deleteDirectory(String path) {
        File dir = new File(path);
        deleteRecursively(dir);
        return !dir.exists();
    }

    public boolean deleteFile(String path) {
        return new File(path).delete();
    }

    public File getFile(String path) {
        return new File(path);
    }

    /** The entries of the directory sorted by name; empty when it cannot be listed. */
    public List<File> getFiles(String dir) {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return new ArrayList<>();
        }
        List<File> list = new ArrayList<>(Arrays.asList(files));
        Collections.sort(list, Comparator.comparing(File::getName));
        return list;
    }

    /**
     * Writes the bitmap to the path, PNG when the name ends in ".png", else JPEG at full quality.
     * Replaces a file already there; true when the image was written.
     */
    public boolean createFile(String path, Bitmap bitmap) {
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(format, 100, out);
        } catch (IOException e) {
            return false;
        }
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
