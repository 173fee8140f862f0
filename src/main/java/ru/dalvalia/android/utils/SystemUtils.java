/*
 * Static helpers for storage directories, screen size, toasts, file copying and opening URLs.
 * getSubDir builds on findStorageRoot, which can probe a fixed list of removable-card mount points
 * before it falls back to primary external storage. Failures are logged through DebugLog and
 * reported as null or false, not thrown.
 */
package ru.dalvalia.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class SystemUtils
{
    /**
     * Display size in pixels; it stays 0 until updateScreenSize runs.
     */
    public static int screenWidth=0;
    public static int screenHeight=0;

    /**
     * Returns dirName under the app's external files directory, or under internal files when
     * external is unavailable. It gives null when the directory can't be created.
     */
    public static String getExternalDir(Context context, String dirName)
    {
        String path=null;
        try
        {
            File baseDir=context.getExternalFilesDir(null);
            if (baseDir==null)
                baseDir=context.getFilesDir();
            if (baseDir==null)
                return null;
            if (!baseDir.exists())
                baseDir.mkdir();
            File destDir=new File(baseDir, dirName);
            if (!destDir.exists())
                destDir.mkdir();
            if (destDir.exists())
                path=destDir.toString();
        }
        catch (Throwable t)
        {
            DebugLog.logError(t);
        }
        return path;
    }

    /**
     * Passes skipScanMounts as true, so the result always lies under primary external storage. It
     * returns null when the storage root can't be made.
     */
    public static String getSubDir(String storagePath, String subDir)
    {
        String path=SystemUtils.findStorageRoot(storagePath, true);
        try
        {
            if (path!=null)
            {
                // mkdir creates only the last level, so a nested subDir needs its parent
                // directories to exist already.
                File baseDir=new File(path+File.separator+subDir+File.separator);
                if (!baseDir.exists())
                    baseDir.mkdir();
                // falls back to the storage root when the sub directory can't be created
                if (baseDir.exists())
                    path=baseDir.toString();
            }
        }
        catch (Throwable t)
        {
            DebugLog.logError(t);
            path=null;
        }
        return path;
    }

    /**
     * Returns storagePath under the first writable mount point, or under primary external storage.
     * When the first choice can't be created it retries under primary storage, and it returns null
     * if that fails too.
     */
    public static String findStorageRoot(String storagePath, boolean skipScanMounts)
    {
        String path=null;
        String root=null;
        if (!skipScanMounts)
        {
            try
            {
                // well-known mount points of removable cards, the first writable one wins
                final String[] extSdCards=new String[]
                {
                    "/storage/sdcard1/",
                    "/mnt/external_sd/",
                    "/storage/extSdCard/",
                    "/mnt/extsd/",
                    "/mnt/tflash/",
                    "/mnt/sdcard/external_sd/",
                    "/mnt/sdcard/extSdCard/",
                    "/mnt/sdcard/extsd/",
                    "/mnt/sdcard/tflash/",
                    "/mnt/sdcard0/",
                    "/mnt/sdcard/",
                    "/mnt/emmc/",
                };
                for (String extSdCard: extSdCards)
                {
                    File sdCard=new File(extSdCard);
                    // A non-null list() means the directory can be read.
                    if (sdCard.exists() && sdCard.isDirectory()
                    && sdCard.list()!=null && sdCard.canWrite())
                    {
                        root=sdCard.toString();
                        break;
                    }
                }
            }
            catch (Throwable t)
            {
                DebugLog.logError(t);
                root=null;
            }
        }
        try
        {
            File appStorage=null;
            if (root==null)
                appStorage=new File(Environment.getExternalStorageDirectory()+File.separator+storagePath);
            else
                appStorage=new File(root, storagePath);
            // mkdirs creates every missing level.
            if (!appStorage.exists())
                appStorage.mkdirs();
            if (appStorage.exists())
                path=appStorage.toString();
            else
            {
                // When root was null, this retry repeats the first attempt.
                appStorage=new File(Environment.getExternalStorageDirectory()+File.separator+storagePath);
                if (!appStorage.exists())
                    appStorage.mkdirs();
                if (appStorage.exists())
                    path=appStorage.toString();
                else
                    path=null;
            }
        }
        catch (Throwable t)
        {
            DebugLog.logError(t);
            path=null;
        }
        return path;
    }

    /**
     * Stores the size of the default display of the activity's window.
     */
    public static void updateScreenSize(Activity context)
    {
        screenWidth=context.getWindowManager().getDefaultDisplay().getWidth();
        screenHeight=context.getWindowManager().getDefaultDisplay().getHeight();
    }

    public static void showToast(Context context, CharSequence text, int duration)
    {
        Toast toast=Toast.makeText(context, text, duration);
        toast.show();
    }

    /**
     * Copies in chunks of 1 KB and overwrites the destination. When moveFile is true it deletes
     * the source after both streams are closed. It returns true when the source existed and no
     * exception occurred.
     */
    public static boolean copyFile(String srcFilePath, String destFilePath, boolean moveFile)
    {
        boolean success=false;
        try
        {
            File inputFile=new File(srcFilePath);
            File outputFile=new File(destFilePath);
            success=inputFile.exists();
            if (success)
            {
                InputStream in=new FileInputStream(inputFile);
                OutputStream out=null;
                try
                {
                    out=new FileOutputStream(outputFile);
                    byte[] buf=new byte[1024];
                    int len;
                    // The loop stops when read returns -1 at the end of the file.
                    while ((len=in.read(buf))>0)
                    {
                        out.write(buf, 0, len);
                    }
                }
                finally
                {
                    // The nested finally closes out even when closing in throws.
                    try
                    {
                        in.close();
                    }
                    finally
                    {
                        if (out!=null) out.close();
                    }
                }
                if (moveFile)
                {
                    inputFile.delete();
                }
            }
        }
        catch (Throwable t)
        {
            DebugLog.logError(t);
            success=false;
        }
        return success;
    }

    /**
     * Sends an ACTION_VIEW intent so that the system picks a handler; if no handler exists, the
     * exception is logged and nothing else happens.
     */
    public static void openUrl(Context context, String url)
    {
        try
        {
            Intent webIntent=new Intent(Intent.ACTION_VIEW);
            webIntent.setData(Uri.parse(url));
            context.startActivity(webIntent);
        }
        catch (Throwable t)
        {
            DebugLog.logError(t);
        }
    }
}
