/*
 * File helpers built on java.io. openOutput starts a fresh file stream and falls back to
 * MediaStoreWriter on newer APIs. listFilesByDate returns a directory's entries as parallel path
 * and time arrays, sorted newest first. copy copies whole trees and never overwrites a file: a
 * clashing name is replaced via uniquePath, which rebuilds the name from getBaseName and
 * getExtension. The path helpers split only on '/'.
 */
package ru.dalvalia.android.utils.file;

import android.content.ContentResolver;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.dalvalia.android.utils.DebugLog;

public class FileUtils {

    public static OutputStream openOutput(File file, ContentResolver resolver)
            throws IOException {
        OutputStream output = null;
        try {
            // Deleting first means the append-mode stream writes a new file and does not add to
            // old content.
            file.delete();
            output = new FileOutputStream(file, true);
        } catch (Throwable ignored) {
            // try to create file using MediaStore (API > 18, resolver required)
            if (Build.VERSION.SDK_INT <= 18 || resolver == null) {
                return null;
            }
            // An IOException from the MediaStore path reaches the caller.
            output = MediaStoreWriter.openMediaStoreStream(file, resolver);
        }
        return output;
    }

    /**
     * Parallel arrays: Paths[k] was last modified at ModifiedTimes[k].
     */
    public static class FileListing {

        public String[] Paths;
        public long[] ModifiedTimes;
    }

    /**
     * Returns null for a null path, an empty or unlistable directory, or any error, so a returned
     * listing is never empty.
     */
    public static FileListing listFilesByDate(String path) {
        if (path == null)
            return null;
        try {
            String[] paths = new String[0];
            long[] modTimes = new long[0];
            File dir = new File(path);
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                String[] p = new String[files.length];
                long[] t = new long[files.length];
                for (int i = 0; i < p.length; i++) {
                    p[i] = files[i].toString();
                    t[i] = files[i].lastModified();
                }
                // Appends p to the empty starting array; because paths has length 0, the result
                // holds exactly p's entries.
                String[] t_p = new String[paths.length + p.length];
                System.arraycopy(paths, 0, t_p, 0, t_p.length - p.length);
                System.arraycopy(p, 0, t_p, t_p.length - p.length, p.length);
                paths = t_p;
                long[] t_t = new long[modTimes.length + t.length];
                System.arraycopy(modTimes, 0, t_t, 0, t_t.length - t.length);
                System.arraycopy(t, 0, t_t, t_t.length - t.length, t.length);
                modTimes = t_t;
            }
            if (paths != null && paths.length > 0 && modTimes != null &&
                    modTimes.length > 0) {
                // sort newest first
                for (int i = 0; i < paths.length - 1; i++) {
                    for (int j = i + 1; j < paths.length; j++) {
                        if (modTimes[i] <= modTimes[j]) {
                            long mt = modTimes[i];
                            modTimes[i] = modTimes[j];
                            modTimes[j] = mt;
                            String p = paths[i];
                            paths[i] = paths[j];
                            paths[j] = p;
                        }
                    }
                }
            }
            if (paths != null && paths.length > 0) {
                FileListing result = new FileListing();
                result.Paths = paths;
                result.ModifiedTimes = modTimes;
                return result;
            }
            return null;
        } catch (Throwable t) {
            DebugLog.logError(t);
            return null;
        }
    }

    /**
     * Does nothing when src is missing. Directories recurse entry by entry. A file whose dest
     * already exists goes to a "(n) name" path in the same folder, and the copy takes src's
     * modification time.
     */
    public static void copy(File src, File dest) throws IOException {
        if (src.exists()) {
            if (src.isDirectory()) {
                if (!dest.exists())
                    dest.mkdir();
                for (String item : src.list()) {
                    copy(new File(src, item), new File(dest, item));
                }
            } else {
                if (dest.exists()) {
                    String newPath = uniquePath(dest.getPath());
                    dest = new File(newPath);
                }
                InputStream in = new FileInputStream(src);
                OutputStream out = null;
                try {
                    out = new FileOutputStream(dest);
                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    // The nested finally still closes out when closing in throws.
                    try {
                        in.close();
                    } finally {
                        if (out != null)
                            out.close();
                    }
                }
                // Set only after both streams are closed, so no later write changes the time.
                dest.setLastModified(src.lastModified());
            }
        }
    }

    /**
     * Returns true when there is nothing to delete (null name, missing file or directory) and also
     * after an exception; returns false only when File.delete fails.
     */
    public static boolean deleteFile(String dir, String file) {
        try {
            if (file == null)
                return true;
            // A null dir means file is taken as the whole path.
            File f = dir != null ? new File(dir + File.separator + file) :
                    new File(file);
            if (f.exists() && !f.isDirectory()) {
                return f.delete();
            }
        } catch (Throwable t) {
            DebugLog.logError(t);
        }
        return true;
    }

    /**
     * Cuts at the last '/'. A path with no '/' comes back unchanged, and "/a" gives "".
     */
    public static String getParentPath(String path) {
        String result = path;
        if (result != null && result.length() > 0) {
            int pos = path.lastIndexOf('/');
            if (pos != -1) {
                result = path.substring(0, pos);
            }
        }
        return result;
    }

    /**
     * "a/b.txt" gives "b.txt"; a path ending in '/' gives "".
     */
    public static String getFileName(String path) {
        String result = path;
        if (result != null && result.length() > 0) {
            int pos = result.lastIndexOf('/');
            if (pos != -1) {
                result = result.substring(pos + 1, result.length());
            }
        }
        return result;
    }

    /**
     * Text between the last '/' and the last '.' of the file name; with no dot in the file name,
     * the whole file name.
     */
    public static String getBaseName(String path) {
        String result = "";
        if (path != null && path.length() > 0) {
            int pos = path.lastIndexOf('.');
            int pos1 = path.lastIndexOf('/');
            // Comparing with the last '/' ignores dots in folder names, e.g. "a.d/b" gives "b".
            if (pos > pos1)
                result = path.substring(pos1 + 1, pos);
            else
                result = path.substring(pos1 + 1);
        }
        return result;
    }

    /**
     * The result includes the dot, e.g. "a/b.txt" gives ".txt"; a file name without a dot gives "".
     */
    public static String getExtension(String path) {
        if (path == null || path.length() == 0)
            return "";
        int pos = path.lastIndexOf('.');
        // With no '/', lastIndexOf gives -1, so "b.txt" still gives ".txt".
        if (pos > path.lastIndexOf('/'))
            return path.substring(pos, path.length());
        return "";
    }

    /**
     * Numbering starts at 1 and the given name itself is never returned. Example: if "/x/(1)
     * a.txt" exists, "/x/a.txt" gives "/x/(2) a.txt". A bare name has a null parent, so the result
     * resolves against the working directory.
     */
    public static String uniquePath(String path) {
        String ext = getExtension(path);
        String rootPath = new File(path).getParent();
        String baseName = getBaseName(path);
        int idx = 1;
        File f;
        do {
            f = new File(rootPath, "(" + idx + ") " + baseName + ext);
            idx++;
        } while (f.exists());
        return f.getAbsolutePath();
    }
}
