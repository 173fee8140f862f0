/*
 * Holds a reference to one image and offers static helpers to build, reset, copy and persist it.
 * The reference is a media store id, a rotation in degrees and a path or URI string. It can be
 * filled from the media store by id, or by importing any URI, which copies non-file sources into a
 * local images folder. serialize writes id, orientation and path on three newline-separated lines.
 * parse reads them back in the same order and resets the image first, so missing lines leave the
 * defaults.
 */
package ru.dalvalia.android.collage.gallery;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import ru.dalvalia.android.utils.DebugLog;
import ru.dalvalia.android.utils.MediaUris;
import ru.dalvalia.android.utils.SystemUtils;

public class GalleryImage
{
    /**
     * Zero means there is no media store id; queryById refuses it and ThumbnailLoader skips the
     * store thumbnail for it.
     */
    public long id;
    /**
     * -1 marks an unknown orientation; only values above zero make ThumbnailLoader rotate a
     * thumbnail.
     */
    public int orientation;
    public String path;
    
    public GalleryImage()
    {
        id = 0;
        orientation = -1;
        path = null;
    }
    
    // найти изображение по ID
    public static GalleryImage queryById(Activity activity, long id)
    {
        GalleryImage result = null;
        // An id of 0 or a null activity skips the query, and null is returned.
        if ((id != 0) && (activity != null))
            try
            {
                String[] projection = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.ORIENTATION};
                String where = MediaStore.Images.ImageColumns._ID + " = " + id;
                Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                // On API 11 and later the query goes to the URI from MediaUris.getExternalFilesUri
                // instead of the images table.
                if (Build.VERSION.SDK_INT >= 11)
                    uri = MediaUris.getExternalFilesUri();
                Cursor cursor = activity.managedQuery(uri, projection, where, null, null);
                // If no row matches, result stays null, so callers get null rather than an empty
                // image.
                if (cursor.moveToFirst())
                {
                    int columnIndexPath = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    int columnIndexOrientation = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                    result = new GalleryImage();
                    result.id = id;
                    result.orientation = cursor.getInt(columnIndexOrientation);
                    result.path = "file://" + cursor.getString(columnIndexPath);
                };
            }
            catch (Throwable e)
            {
                // Any failure, such as an unknown column, is logged and the method returns null.
                DebugLog.logError(e);
            }
        return result;
    }
    
    // импортировать в коллекцию изображение, полученное из галереи, файлового менеджера или др. источника
    public static GalleryImage importUri(Activity activity, String uri)
    {
        GalleryImage result = null;
        // Null strings and strings of four characters or fewer are rejected at once.
        if ((uri != null) && (uri.length() > 4))
        {
            Uri myUri = Uri.parse(uri);
            if (myUri != null)
            {
                GalleryImage image = new GalleryImage();
                image.id = 0;
                // A file URI is kept as its decoded string without copying, so %20 in the name
                // becomes a space.
                if ("file".equals(myUri.getScheme()))
                    image.path = Uri.decode(uri);
                else
                    try
                    {
                        // Other schemes are read through the content resolver and their bytes
                        // copied into a new .jpg file in the external images folder.
                        InputStream in = activity.getContentResolver().openInputStream(myUri);
                        if (in != null)
                            try
                            {
                                String dir = ru.dalvalia.android.utils.SystemUtils.getExternalDir(activity, "images");
                                if (dir != null)
                                {
                                    // The file name is the current time in milliseconds; on a
                                    // clash the current time plus i is tried, e.g. 5000.jpg
                                    // exists, so 5001.jpg is tried next (if the clock has not
                                    // moved).
                                    File outFile = new File(dir, Long.toString(System.currentTimeMillis()) + ".jpg");
                                    int i = 1;
                                    while (outFile.exists())
                                    {
                                        outFile = new File(dir, Long.toString(System.currentTimeMillis() + i) + ".jpg");
                                        i++;
                                    };
                                    OutputStream out = new FileOutputStream(outFile);
                                    try
                                    {
                                        byte[] buffer = new byte[2048];
                                        int len;
                                        while ((len = in.read(buffer)) != -1)
                                            out.write(buffer, 0, len);
                                        // path is set only after the whole stream is copied, so
                                        // any read or write error leaves it null and the import
                                        // returns null.
                                        image.path = outFile.getPath();
                                    }
                                    finally
                                    {
                                        out.close();
                                    };
                                };
                            }
                            finally
                            {
                                in.close();
                            };
                    }
                    catch (Throwable e)
                    {
                        DebugLog.logError(e);
                    };
                // Only an image with a path is returned; its id stays 0 because it is not linked
                // to a media store row.
                if (image.path != null)
                    result = image;
            };
        };
        return result;
    }
    
    // сброс информации об изображении
    public static void reset(GalleryImage image)
    {
        image.id = 0;
        image.orientation = -1;
        image.path = null;
    }
    
    // парсинг строки с сериализованными данными об изображении
    public static void parse(GalleryImage image, String data)
    {
        // Resetting first means a short or null string keeps the defaults: "7\n90" gives id 7,
        // orientation 90 and path null.
        reset(image);
        if (data != null)
        {
            String[] lines = data.split("\n");
            if (lines != null)
                try
                {
                    // Lines after the third are ignored; a number that fails to parse stops the
                    // loop but keeps fields already set, so "x\n90\n/a" leaves every field at its
                    // default.
                    for (int i = 0, n = lines.length; i < n; i++)
                        switch (i)
                        {
                            case 0:
                                image.id = Long.parseLong(lines[0]);
                                break;
                            case 1:
                                image.orientation = Integer.parseInt(lines[1]);
                                break;
                            case 2:
                                image.path = lines[2];
                                break;
                        }
                }
                catch (Throwable e)
                {
                    DebugLog.logError(e);
                };
        };
    }
    
    // копирование информации об изображении
    public static void copy(GalleryImage dst, GalleryImage src)
    {
        // The path string is shared between both images, not duplicated.
        dst.id = src.id;
        dst.orientation = src.orientation;
        dst.path = src.path;
    }
    
    // сериализация изображения
    public static String serialize(GalleryImage image)
    {
        // A null image serializes to the empty string, which parse turns into a reset image.
        String result = "";
        if (image != null)
        {
            StringBuilder b = new StringBuilder();
            b.append(image.id).append('\n');
            b.append(image.orientation).append('\n');
            // A null path writes nothing after the second newline; "5\n-1\n" splits into two
            // lines, so parse leaves path null again.
            if (image.path != null)
                b.append(image.path);
            result = b.toString();
        };
        return result;
    }
    
}
