/*
 * Shows a CollageProject and passes touches on to it. setCollage renders the page once and
 * invalidates it. onDraw binds the project to the view that draws it; when that view changes, it
 * redoes layout and selection handles before drawing. Touch events go to the project, to a gesture
 * detector for single and double taps, and, in thinned form, to an optional layers listener.
 */
package ru.dalvalia.android.collage.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import ru.dalvalia.android.collage.layout.CollageProject;

public class ProjectView extends View
{
    
    public CollageProject collage;
    /**
     * Set true by every constructor; setEnabled only stores this flag, and it gates touch
     * forwarding to the collage.
     */
    protected boolean enabled;
    protected boolean handMode;
    protected GestureDetector gestureDetector;
    protected View.OnTouchListener layersTouchListener;
    protected View.OnClickListener doubleClickListener;
    /**
     * Flips on each move, so the layers listener sees every other ACTION_MOVE.
     */
    protected boolean touchActive;
    
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
    {
        
        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            // Double taps go to their own listener, while confirmed single taps become
            // performClick.
            if (doubleClickListener != null)
                doubleClickListener.onClick(ProjectView.this);
            return true;
        }
        
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            ProjectView.this.performClick();
            return true;
        }
        
    };
    
    public ProjectView(Context context)
    {
        super(context);
        enabled = true;
        touchActive = true;
        gestureDetector = new GestureDetector(context, gestureListener);
    }
    
    public ProjectView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        enabled = true;
        touchActive = true;
        gestureDetector = new GestureDetector(context, gestureListener);
    }
    
    public ProjectView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        enabled = true;
        touchActive = true;
        gestureDetector = new GestureDetector(context, gestureListener);
    }
    
    public void setCollage(CollageProject collage)
    {
        if (collage != null)
        {
            this.collage = collage;
            this.collage.drawPage(null, true);
            this.collage.invalidateView();
        };
    }
    
    public boolean getEnabled()
    {
        return enabled;
    }
    
    public boolean getHandMode()
    {
        return handMode;
    }
    
    @Override
    public void onDraw(Canvas canvas)
    {
        if (collage != null)
        {
            // If the project was last bound to another view or to none, it is rebound here, and
            // layout and selection handles are rebuilt for this view's context.
            if (collage.view != this)
            {
                collage.view = this;
                collage.updateLayout(true);
                collage.layerSet.selection.initHandles(getContext());
            };
            // A page with either size of 1 px or less is not drawn.
            if ((collage.height > 1) && (collage.width > 1))
                collage.drawPage(canvas, false);
        };
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if ((collage != null) && enabled)
            if (event != null)
            {
                collage.onTouch(event);
                if (layersTouchListener != null)
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            touchActive = true;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (touchActive)
                            {
                                touchActive = false;
                                layersTouchListener.onTouch(this, event);
                            }
                            else
                                touchActive = true;
                    }
            };
        // The gesture detector sees every event, even when disabled or without a collage.
        // Returning true keeps the rest of the gesture coming to this view.
        gestureDetector.onTouchEvent(event);
        return true;
    }
    
    @Override
    public void setEnabled(boolean enable)
    {
        enabled = enable;
    }
    
    public void setHandMode(boolean enable)
    {
        handMode = enable;
        // Turning hand mode on clears any selected layer; collage must be set before this is
        // called.
        if (handMode && (collage.getSelectedLayer() != null))
            collage.clearSelection();
    }
    
    public void setOnDoubleClickListener(View.OnClickListener listener)
    {
        doubleClickListener = listener;
    }
    
    public void setOnLayersTouchListener(View.OnTouchListener listener)
    {
        layersTouchListener = listener;
    }
    
}
