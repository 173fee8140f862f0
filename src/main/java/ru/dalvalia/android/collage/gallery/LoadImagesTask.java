/*
 * Loads one or more chosen image paths into the shared collage engine in KDCollage.collageEngine,
 * off the UI thread. onPreExecute sets running and shows dialog 1. doInBackground calls
 * applyImages, which either fills image layers or, in single-image mode, loads the border texture
 * from the first path. onPostExecute calls finish, which marks the engine dirty, refreshes paints
 * and selection, redraws and removes the dialog. setActivity replaces the activity used for the
 * dialog calls.
 */
package ru.dalvalia.android.collage.gallery;

import android.app.Activity;
import android.graphics.RectF;
import android.os.AsyncTask;

import ru.dalvalia.android.collage.layout.BitmapShape;
import ru.dalvalia.android.collage.layout.Shape;
import ru.dalvalia.android.utils.DebugLog;

public class LoadImagesTask extends AsyncTask<Void, Void, Boolean>
{
    /**
     * Static slot for a task; nothing in this class reads or writes it.
     */
    public static LoadImagesTask instance = null;

    private Activity activity;
    private String[] paths;
    private boolean singleImage;
    
    /**
     * True from onPreExecute until finish has removed the dialog.
     */
    public boolean running;
    
    public LoadImagesTask(Activity a, String[] paths, boolean singleImage)
    {
        super();
        this.activity = a;
        this.paths = paths;
        this.singleImage = singleImage;
        this.running = false;
    }
    
    public Boolean applyImages(Void... p)
    {
        if ((ru.dalvalia.android.collage.KDCollage.collageEngine != null) && (paths != null) && (paths.length > 0))
        {
            // In multi-image mode the first path goes to the selected layer if it is an image
            // layer, otherwise to the first image layer. Every later path goes to whatever
            // findFirstImage returns at that moment.
            if (!singleImage)
                for (int i = 0; i < paths.length; i++)
                {
                    BitmapShape l = null;
                    if (i == 0)
                    {
                        Shape layer = ru.dalvalia.android.collage.KDCollage.collageEngine.getSelectedLayer();
                        // тип 2 - слой с изображением
                        if ((layer != null) && (layer.type == 2))
                            l = (BitmapShape) layer;
                        else
                            l = ru.dalvalia.android.collage.KDCollage.collageEngine.layerSet.findFirstImage();
                    }
                    else
                        l = ru.dalvalia.android.collage.KDCollage.collageEngine.layerSet.findFirstImage(); 
                    if (l != null)
                    {
                        l.cache.rotate = true;
                        l.cache.loadFromPath(paths[i], true);
                        l.relayout();
                        // Layers with a clip are fitted to their bounds; the others are fitted to
                        // the bitmap.
                        if (l.hasClip())
                            l.fitBounds((RectF) null);
                        else
                            l.fitBitmap();
                    };
                }
            else
            {
                // Single-image mode uses only paths[0], setting shader type 4 with the texture
                // loaded from it.
                ru.dalvalia.android.collage.KDCollage.collageEngine.borderPainter.shaders.type = 4;
                ru.dalvalia.android.collage.KDCollage.collageEngine.borderPainter.shaders.texture.rotate = true;
                ru.dalvalia.android.collage.KDCollage.collageEngine.borderPainter.shaders.texture.loadFromPath(paths[0], true);
            };
        };
        // The result is true even when the engine is null or no layer was found.
        return true;
    }
    
    public void setActivity(Activity activity)
    {
        this.activity = activity;
    }
    
    public void finish(Boolean r)
    {
        if (ru.dalvalia.android.collage.KDCollage.collageEngine != null)
        {
            ru.dalvalia.android.collage.KDCollage.collageEngine.dirty = true;
            ru.dalvalia.android.collage.KDCollage.collageEngine.borderPainter.updatePaints();
            ru.dalvalia.android.collage.KDCollage.collageEngine.refreshSelection();
            ru.dalvalia.android.collage.KDCollage.collageEngine.redraw();
        };
        try
        {
            // If removing the dialog throws, the error is logged and running stays true.
            activity.removeDialog(1);
            running = false;
        }
        catch (Throwable e)
        {
            DebugLog.logError(e);
        };
    }
    
    @Override
    public Boolean doInBackground(Void... p)
    {
        return applyImages(p);
    }
    
    @Override
    public void onPostExecute(Boolean r)
    {
        finish(r);
    }
    
    @Override
    public void onPreExecute()
    {
        try
        {
            running = true;
            activity.showDialog(1);
        }
        catch (Throwable e)
        {
            DebugLog.logError(e);
        };
    }
    
}
