/*
 * Fills gallery ImageViews with thumbnails one at a time in a long-running background task.
 * Callers queue views whose tag is a GalleryImage. The background loop loads a bitmap for the head
 * of the queue into the shared fields current and thumbnail, then publishes progress.
 * applyThumbnail then runs on the UI thread, sets that bitmap on the same head view and removes
 * it. The busy flag stops the loop from loading again until applyThumbnail clears it, so loads and
 * applies alternate. The loop stops only when the task is cancelled.
 */
package ru.dalvalia.android.collage.gallery;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.util.Vector;

import ru.dalvalia.android.collagefree.R;
import ru.dalvalia.android.utils.DebugLog;
import ru.dalvalia.android.utils.ImageItem;
import ru.dalvalia.android.utils.RectFit;

public class ThumbnailLoader extends AsyncTask<Void, Void, Boolean>
{
    private Activity activity;
    private ContentResolver resolver;
    private int thumbSize;
    
    private Vector<ImageView> queue;
    private GalleryImage current;
    private Bitmap thumbnail;
    private boolean busy;
    
    public ThumbnailLoader(Activity activity)
    {
        super();
        if (activity != null)
        {
            this.activity = activity;
            resolver = activity.getContentResolver();
            // Thumbnail size is three quarters of a quarter of the panel size, with integer
            // division first: 320 px gives 320 / 4 * 3 = 240 px.
            thumbSize = activity.getResources().getDimensionPixelSize(R.dimen.gallery_bottom_panel_size) / 4 * 3;
        }
        else
        {
            this.activity = null;
            // Without an activity a fixed 96 px is used and resolver stays null.
            thumbSize = 96;
        };
        queue = new Vector<ImageView>(); 
        current = null;
        thumbnail = null;
        busy = false;
    }
    
    protected Boolean runLoop(Void... p)
    {
        // While the queue is empty or an apply is pending, the loop sleeps 20 ms and checks again.
        while (!isCancelled())
            if ((queue.size() > 0) && (!busy))
            {
                busy = true;
                loadCurrent();
                publishProgress(new Void[]{});
            }
            else
                try
                {
                    Thread.sleep(20);
                }
                catch (Throwable e)
                {
                    DebugLog.logError(e);
                };
        return true;
    }
    
    public void loadCurrent()
    {
        try
        {
            // The head view is read but not removed here; applyThumbnail removes it after setting
            // the bitmap.
            ImageView thumbView = queue.elementAt(0);
            if (thumbView != null)
            {
                current = (GalleryImage) thumbView.getTag();
                if (current != null)
                {
                    thumbnail = null;
                    // Sources are tried in order: the media store micro thumbnail by id, then
                    // decoding the image's own path, and only when path is null, a path looked up
                    // by id through queryById.
                    if (current.id != 0)
                        thumbnail = MediaStore.Images.Thumbnails.getThumbnail(resolver, current.id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                    if ((thumbnail == null) && (current.path != null))
                        thumbnail = ImageItem.decodeBitmap(resolver, current.path, Bitmap.Config.ARGB_4444, thumbSize, true, false);
                    else if (thumbnail == null)
                    {
                        GalleryImage info = GalleryImage.queryById(activity, current.id);
                        if ((info != null) && (info.path != null))
                            thumbnail = ImageItem.decodeBitmap(resolver, info.path, Bitmap.Config.ARGB_4444, thumbSize, true, false);
                    };
                };
            };
        }
        catch (Throwable e)
        {
            DebugLog.logError(e);
        };
    }
    
    public void enqueue(ImageView thumbView)
    {
        if ((thumbView != null) && (queue.indexOf(thumbView) == -1))
            queue.add(thumbView);
    }
    
    /**
     * When more than two views are queued, a priority view goes to index 1, just behind the head,
     * which may already be loading. Otherwise it is appended. A view already in the queue stays
     * where it is, because enqueue rejects duplicates.
     */
    public void enqueuePriority(ImageView thumbView)
    {
        if ((thumbView != null) && (queue.indexOf(thumbView) == -1))
        {
            if (queue.size() > 2)
                queue.insertElementAt(thumbView, 1);
            else
                enqueue(thumbView);
        }
        else
            enqueue(thumbView);
    }
    
    protected void applyThumbnail(Void... p)
    {
        try
        {
            if (queue.size() > 0)
            {
                ImageView thumbView = queue.elementAt(0);
                // If the view's tag changed after loading, the bitmap is dropped and the view
                // stays at the head, so the loop loads it again for its new tag.
                if (thumbView.getTag() == current)
                {
                    if (thumbnail != null)
                    {
                        thumbView.setImageBitmap(thumbnail);
                        // Only a positive orientation builds a matrix; 0 or -1 simply uses
                        // CENTER_CROP.
                        if (current.orientation > 0)
                        {
                            Matrix matrix = thumbView.getImageMatrix();
                            thumbView.setScaleType(ImageView.ScaleType.MATRIX);
                            RectF bounds = new RectF(0, 0, thumbnail.getWidth(), thumbnail.getHeight());
                            // заполнение элемента ImageView
                            RectF targetRect = new RectF(0, 0, thumbView.getWidth() - thumbView.getPaddingRight() - thumbView.getPaddingLeft(), thumbView.getHeight() - thumbView.getPaddingBottom() - thumbView.getPaddingTop());
                            // RectFit.fillRectF adjusts bounds against the padded view area. The
                            // scale then maps the bitmap's size to bounds, and the translate moves
                            // it to bounds' top-left corner.
                            RectFit.fillRectF(targetRect, bounds, thumbnail.getWidth(), thumbnail.getHeight());
                            matrix.setScale(bounds.width() / thumbnail.getWidth(), bounds.height() / thumbnail.getHeight());
                            matrix.postTranslate(bounds.left, bounds.top);
                            // поворот
                            matrix.preRotate(current.orientation, thumbnail.getWidth() / 2, thumbnail.getHeight() / 2);
                            thumbView.setImageMatrix(matrix);
                        }
                        else
                            thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                    else
                    {
                        // When no thumbnail could be loaded, a fallback icon is shown centred and
                        // unscaled.
                        thumbView.setImageResource(R.drawable.ic_action_sad);
                        thumbView.setScaleType(ImageView.ScaleType.CENTER);
                    };
                    queue.remove(0);
                };
            };
        }
        catch (Throwable e)
        {
            DebugLog.logError(e);
        }
        finally
        {
            // busy is cleared in finally, so even a failed apply lets the loop move on.
            busy = false;
        };
    }
    
    @Override
    protected Boolean doInBackground(Void... p)
    {
        return runLoop(p);
    }
    
    @Override
    protected void onProgressUpdate(Void... p)
    {
        applyThumbnail(p);
    }
    
}
