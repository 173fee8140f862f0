/*
 * ImageItem holds one bitmap that comes either from a drawable resource or from an image path or
 * URI, and it can write its source to XML and restore it. The static decodeBitmap does the heavy
 * work: it reads the bounds first, picks a power-of-two sample size, decodes the pixels, scales
 * them down and applies the EXIF rotation. loadFromPath wraps decodeBitmap with fallbacks that use
 * lower colour depth and a smaller size, loadFromUri turns a gallery URI into a path before
 * calling loadFromPath, and reload goes back to whichever source is recorded. The fields bitmap,
 * resourceId and path hold the shared state: loading a resource clears path, and loading a path
 * sets resourceId to 0, so only one source is recorded at a time.
 */
package ru.dalvalia.android.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.InputStream;

import ru.dalvalia.android.collage.gallery.GalleryImage;
import ru.dalvalia.xml.XmlElement;

public class ImageItem
{
    /**
     * Currently loaded image; it is recycled before any replacement and is null when nothing is
     * loaded or the last load failed.
     */
    public Bitmap bitmap;
    /**
     * Drawable id of the loaded resource; 0 when the bitmap came from a path.
     */
    public int resourceId;
    public String path;
    /**
     * Whether path loads apply the EXIF orientation; true by default, and applyState sets it to
     * false when the Rotate child is absent.
     */
    public boolean rotate;
    /**
     * Target size in pixels for path loads; the constructor sets 640 and loadFromPath halves it on
     * its last fallback.
     */
    public int maxSize;

    public ImageItem()
    {
        this.recycleBitmap();
        this.rotate=true;
        this.maxSize=640;
    }

    /**
     * Decodes a content URI through resolver, or any other path as a local file, into config. When
     * maxSize > 0 it samples down by powers of two; when scale is true it resizes so the longer
     * side equals maxSize; when rotate is true it turns the image by the EXIF angle. An empty path
     * or any exception gives null.
     */
    public static Bitmap decodeBitmap(ContentResolver resolver, String path, Bitmap.Config config, int maxSize, boolean scale, boolean rotate)
    {
        Bitmap srcBitmap=null, destBitmap=null;
        try
        {
            if (path!=null && path.length()>0)
            {
                Uri imgUri=Uri.parse(path);
                InputStream stream=null;
                String filePath=null;
                // Only non-file schemes with a resolver are streamed; every other case is decoded
                // as a file path.
                if (!"file".equals(imgUri.getScheme()) && resolver!=null)
                    stream=resolver.openInputStream(imgUri);
                else
                {
                    filePath=Uri.decode(path);
                }
                if (filePath!=null)
                if (filePath.length()>7 && filePath.startsWith("file://"))
                    filePath=filePath.substring(7);
                Rect padding=new Rect();
                BitmapFactory.Options options=new BitmapFactory.Options();
                options.inPreferredConfig=config;
                if (maxSize>0)
                {
                    // In bounds-only mode no pixels are returned, but outWidth and outHeight are
                    // filled in, and the sample loop below reads them.
                    options.inJustDecodeBounds=true;
                    if (stream!=null)
                    {
                        try
                        {
                            srcBitmap=BitmapFactory.decodeStream(stream, padding, options);
                        }
                        finally
                        {
                            stream.close();
                        }
                    }
                    else
                        BitmapFactory.decodeFile(filePath, options);

                    // This flag must be cleared, otherwise the second decode would return no
                    // pixels either.
                    options.inJustDecodeBounds=false;

                    // halve the sample size until both sides fit into 90% of maxSize
                    float widthTmp=options.outWidth, heightTmp=options.outHeight;
                    // The sample size stays 1 when the image already fits, for example 800 by 600
                    // with maxSize 640.
                    int sampleSize=1;
                    while (true)
                    {
                        // Example: a 4000 by 3000 image with maxSize 640 (limit 576) stops at
                        // sample size 4, giving 1000 by 750.
                        if (widthTmp/2<=maxSize/10.0*9.0 && heightTmp/2<=maxSize/10.0*9.0)
                            break;
                        widthTmp/=2;
                        heightTmp/=2;
                        sampleSize*=2;
                    }
                    // BitmapFactory keeps every sampleSize-th pixel, so a sample size of 4 turns
                    // 4000 by 3000 into 1000 by 750.
                    options.inSampleSize=sampleSize;
                }
                // A non-null stream marks the content-URI branch; the URI is opened again because
                // the bounds pass consumed and closed the first stream.
                if (stream!=null)
                {
                    stream=resolver.openInputStream(imgUri);
                    try
                    {
                        srcBitmap=BitmapFactory.decodeStream(stream, padding, options);
                    }
                    finally
                    {
                        stream.close();
                    }
                }
                else
                    srcBitmap=BitmapFactory.decodeFile(filePath, options);
                if (srcBitmap!=null)
                try
                {
                    int frameWidth=srcBitmap.getWidth(), frameHeight=srcBitmap.getHeight();
                    // Scaling only shrinks. Example: 1000 by 750 with maxSize 640 becomes 640 by
                    // round(0.75*640) = 480.
                    if (scale && (frameWidth>maxSize || frameHeight>maxSize))
                    {
                        if (frameWidth>frameHeight)
                            destBitmap=Bitmap.createScaledBitmap(srcBitmap, maxSize, Math.round((frameHeight/(float)frameWidth)*maxSize), true);
                        else
                            destBitmap=Bitmap.createScaledBitmap(srcBitmap, Math.round((frameWidth/(float)frameHeight)*maxSize), maxSize, true);
                    }
                    else
                        destBitmap=srcBitmap;
                }
                finally
                {
                    // The source is recycled only when a scaled copy has replaced it, so the
                    // bitmap that is returned stays valid.
                    if (srcBitmap!=null && srcBitmap!=destBitmap)
                        srcBitmap.recycle();
                    srcBitmap=null;
                }
                if (destBitmap!=null && rotate)
                {
                    // Orientation is read from the local file path; on the stream branch that path
                    // is null and readOrientation returns 0.
                    int rot=readOrientation(filePath);
                    // Only quarter turns are applied; a turn of 90 or 270 swaps the width and
                    // height.
                    if (rot!=0 && (rot%90)==0)
                    {
                        Matrix matrix=new Matrix();
                        matrix.postRotate(rot);
                        Bitmap rotBitmap=Bitmap.createBitmap(destBitmap, 0, 0, destBitmap.getWidth(), destBitmap.getHeight(), matrix, true);
                        // The unrotated bitmap is recycled only once the rotated copy exists.
                        if (rotBitmap!=null)
                        {
                            destBitmap.recycle();
                            destBitmap=rotBitmap;
                        }
                    }
                }
            }
        }
        catch (Throwable t)
        {
            destBitmap=null;
            DebugLog.logError(t);
        }
        return destBitmap;
    }

    public static short readOrientation(String imagePath)
    {
        int orientation=0;
        try
        {
            String filePath=imagePath;
            if (filePath!=null)
            {
                if (filePath.length()>7 && filePath.startsWith("file://"))
                    filePath=filePath.substring(7);
            }
            if (filePath!=null)
            {
                // strip the scheme and the authority of a content uri
                if (filePath.length()>10 && filePath.startsWith("content://"))
                {
                    filePath=filePath.substring(10);
                    int slash=filePath.indexOf("/");
                    if (slash!=-1)
                    {
                        filePath=filePath.substring(slash);
                    }
                }
            }
            if (filePath!=null && filePath.length()>0)
            {
                ExifInterface exif=new ExifInterface(filePath);
                // A missing tag defaults to ORIENTATION_NORMAL, which matches no case and so
                // leaves 0.
                int code=exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (code)
                {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        orientation=90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        orientation=180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        orientation=270;
                        break;
                }
            }
        }
        catch (Throwable t)
        {
            DebugLog.logError(t);
        }
        return (short)orientation;
    }

    /**
     * Frees the native pixel memory and nulls the field, so the "already loaded" checks in the
     * load methods decode again.
     */
    public void recycleBitmap()
    {
        if (this.bitmap!=null)
        {
            this.bitmap.recycle();
            this.bitmap=null;
        }
    }

    /**
     * Restores the fields from XML in the shape that saveState writes. Rotate is read first
     * because the path load below uses this.rotate; Path is loaded after Res, so a stored path
     * wins over a stored resource.
     */
    public void applyState(XmlElement state)
    {
        if (state!=null)
        {
            XmlElement ci=state.getChild("Rotate");
            if (ci!=null)
                this.rotate=Boolean.parseBoolean(ci.text);
            else
                this.rotate=false;
            ci=state.getChild("Res");
            // A name that is not in the pattern list maps to 0.
            this.loadResource(PatternLookup.getResourceId(ci.text, (byte)0));
            ci=state.getChild("Path");
            // exact is true here, so the loaded image is scaled to maxSize and the colour-depth
            // fallbacks can run.
            this.loadFromPath(ci.text, true);
        }
    }

    /**
     * Decodes a drawable in ARGB_8888 through ActivityHolder.currentActivity, which must be set
     * first. It returns true once a new decode has run without throwing.
     */
    public boolean loadResource(int resourceId)
    {
        boolean modified=false;
        try
        {
            // This passes when the id differs, or when the same positive id is requested after its
            // bitmap was recycled, as reload does.
            if (resourceId!=this.resourceId || (this.bitmap==null && resourceId>0))
            {
                this.recycleBitmap();
                // Clearing path makes reload and saveState treat this item as backed by a
                // resource.
                this.path=null;
                BitmapFactory.Options options=new BitmapFactory.Options();
                options.inPreferredConfig=Bitmap.Config.ARGB_8888;
                this.bitmap=BitmapFactory.decodeResource(ActivityHolder.currentActivity.getResources(), resourceId, options);
                this.resourceId=resourceId;
                modified=true;
            }
        }
        catch (Throwable t)
        {
            DebugLog.logError(t);
        }
        return modified;
    }

    /**
     * Resolves a gallery URI to a file path and loads it through loadFromPath, passing forced as
     * exact. A URI ending in a numeric id is looked up by that id; any other URI is imported by
     * its string form.
     */
    public boolean loadFromUri(Activity activity, Uri uri, boolean forced)
    {
        boolean modified=false;
        if (activity!=null && uri!=null)
        {
            try
            {
                long id=0;
                try
                {
                    // When the id can't be parsed, id becomes 0 and the import branch is used.
                    id=ContentUris.parseId(uri);
                }
                catch (Throwable t)
                {
                    DebugLog.logError(t);
                    id=0;
                }
                GalleryImage image=null;
                if (id!=0)
                    image=GalleryImage.queryById(activity, id);
                else
                    image=GalleryImage.importUri(activity, uri.toString());
                if (image!=null && image.path!=null)
                    modified=this.loadFromPath(image.path, forced);
            }
            catch (Throwable t)
            {
                DebugLog.logError(t);
            }
        }
        return modified;
    }

    /**
     * Loads an image from a path unless that same path is already loaded. It first tries ARGB_8888
     * at maxSize; when exact is true it then tries ARGB_4444, and finally ARGB_4444 at half of
     * maxSize.
     */
    public boolean loadFromPath(String path, boolean exact)
    {
        boolean modified=false;
        try
        {
            if ((path!=null && path.length()>0) && (!path.equals(this.path) || this.bitmap==null))
            {
                this.recycleBitmap();
                // A zero resourceId makes reload and saveState treat this item as backed by a
                // path.
                this.resourceId=0;
                // exact also serves as decodeBitmap's scale flag, so a non-exact load keeps the
                // sampled size. That size can be up to about 1.8 times maxSize, for example 1000
                // for 640.
                this.bitmap=decodeBitmap(null, path, Bitmap.Config.ARGB_8888, this.maxSize, exact, this.rotate);
                if (this.bitmap==null && exact)
                    this.bitmap=decodeBitmap(null, path, Bitmap.Config.ARGB_4444, this.maxSize, exact, this.rotate);
                if (this.bitmap==null && exact)
                    this.bitmap=decodeBitmap(null, path, Bitmap.Config.ARGB_4444, this.maxSize/2, exact, this.rotate);
                if (this.bitmap!=null)
                {
                    if (path.startsWith("file://"))
                        this.path=path.substring(7);
                    else
                        this.path=path;
                    modified=true;
                }
            }
        }
        catch (Throwable t)
        {
            DebugLog.logError(t);
        }
        return modified;
    }

    /**
     * Recycles the bitmap and loads it again from the recorded source; the resource takes priority
     * over the path. It returns false when neither source is set.
     */
    public boolean reload(boolean exact)
    {
        boolean modified=false;
        if (this.bitmap!=null)
        {
            this.bitmap.recycle();
            this.bitmap=null;
        }
        if (this.resourceId!=0)
            modified=this.loadResource(this.resourceId);
        else
        if (this.path!=null)
            modified=this.loadFromPath(this.path, exact);
        return modified;
    }

    /**
     * Writes Path, Res and Rotate children. Res holds the pattern name, which is null when the
     * resource id is 0 or is not in pattern list 0.
     */
    public void saveState(XmlElement node)
    {
        if (node!=null)
        {
            XmlElement ci=node.addChild("Path");
            ci.text=this.path;
            ci=node.addChild("Res");
            ci.text=PatternLookup.getPatternName(this.resourceId, (byte)0);
            ci=node.addChild("Rotate");
            ci.text=Boolean.toString(this.rotate);
        }
    }
}
