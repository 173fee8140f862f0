/*
 * Creates a file through the MediaStore Files table of external storage and returns a stream for
 * writing to it. Any row for the same absolute path is deleted first. A new row keyed by that path
 * is then inserted and opened.
 */
package ru.dalvalia.android.utils.file;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class MediaStoreWriter {

    public static OutputStream openMediaStoreStream(File file,
                                                    ContentResolver resolver) throws IOException {
        if (file.exists() && file.isDirectory())
            throw new IOException("File is a directory");
        // try to create file using MediaStore
        Uri uri = MediaStore.Files.getContentUri("external");
        // Removes an old entry for the path so that the insert does not clash with it.
        resolver.delete(uri, MediaStore.Files.FileColumns.DATA + "=?",
                new String[]{file.getAbsolutePath()});
        // possibly there is already a file with this name
        ContentValues values = new ContentValues();
        values.put(MediaStore.Files.FileColumns.DATA,
                file.getAbsolutePath());
        uri = resolver.insert(uri, values);
        if (uri == null)
            throw new IOException("ContentResolver insert error");
        // openOutputStream can throw FileNotFoundException, which is an IOException, so callers
        // see one exception type.
        return resolver.openOutputStream(uri);
    }

}
