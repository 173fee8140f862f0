/*
 * Computes a rectangle with the aspect ratio newW:newH, centred on a source rectangle, and writes
 * it into sizingRect. fitRect and fitRectF give the largest such rectangle inside the source, and
 * fillRectF gives the smallest one that covers it. A width or height of 0 or below leaves
 * sizingRect as a copy of the source.
 */
package ru.dalvalia.android.utils;

import android.graphics.Rect;
import android.graphics.RectF;

public class RectFit
{
    /**
     * Integer version of the fit, with rounding. Example: source 0,0,400,300 and target 16 by 9
     * keeps the width of 400, takes height round(400/1.78) = 225 and top round(37.5) = 38, giving
     * 0,38,400,263.
     */
    public static void fitRect(Rect sourceRect, Rect sizingRect, float newW, float newH)
    {
        sizingRect.set(sourceRect);
        final float sourceW=sourceRect.width();
        final float sourceH=sourceRect.height();
        if (newW>0 && newH>0)
        {
            // A target wider than the source keeps the source width and centres vertically;
            // otherwise it keeps the height and centres horizontally.
            if ((newW/newH)>(sourceW/sourceH))
            {
                final float ratio=newW/newH;
                sizingRect.left=sourceRect.left;
                sizingRect.top=Math.round((sourceH-(sourceW/ratio))/2)+sourceRect.top;
                sizingRect.right=sizingRect.left+Math.round(sourceW);
                sizingRect.bottom=sizingRect.top+Math.round(sourceW/ratio);
            }
            else
            {
                final float ratio=newH/newW;
                sizingRect.left=Math.round((sourceW-(sourceH/ratio))/2)+sourceRect.left;
                sizingRect.top=sourceRect.top;
                sizingRect.right=sizingRect.left+Math.round(sourceH/ratio);
                sizingRect.bottom=sizingRect.top+Math.round(sourceH);
            }
        }
    }

    /**
     * Same fit as fitRect, in floats without rounding.
     */
    public static void fitRectF(RectF sourceRect, RectF sizingRect, float newW, float newH)
    {
        sizingRect.set(sourceRect);
        final float sourceW=sourceRect.width();
        final float sourceH=sourceRect.height();
        if (newW>0 && newH>0)
        {
            if ((newW/newH)>(sourceW/sourceH))
            {
                final float ratio=newW/newH;
                sizingRect.left=sourceRect.left;
                sizingRect.top=((sourceH-(sourceW/ratio))/2)+sourceRect.top;
                sizingRect.right=sizingRect.left+sourceW;
                sizingRect.bottom=sizingRect.top+(sourceW/ratio);
            }
            else
            {
                final float ratio=newH/newW;
                sizingRect.left=((sourceW-(sourceH/ratio))/2)+sourceRect.left;
                sizingRect.top=sourceRect.top;
                sizingRect.right=sizingRect.left+(sourceH/ratio);
                sizingRect.bottom=sizingRect.top+sourceH;
            }
        }
    }

    /**
     * The comparison is reversed so that the result covers the source. Example: source 0,0,400,300
     * and target 1 by 1 keeps the width of 400 and gives 0,-50,400,350.
     */
    public static void fillRectF(RectF sourceRect, RectF sizingRect, float newW, float newH)
    {
        sizingRect.set(sourceRect);
        final float sourceW=sourceRect.width();
        final float sourceH=sourceRect.height();
        if (newW>0 && newH>0)
        {
            if ((newW/newH)<(sourceW/sourceH))
            {
                final float ratio=newW/newH;
                sizingRect.left=sourceRect.left;
                sizingRect.top=((sourceH-(sourceW/ratio))/2)+sourceRect.top;
                sizingRect.right=sizingRect.left+sourceW;
                sizingRect.bottom=sizingRect.top+(sourceW/ratio);
            }
            else
            {
                final float ratio=newH/newW;
                sizingRect.left=((sourceW-(sourceH/ratio))/2)+sourceRect.left;
                sizingRect.top=sourceRect.top;
                sizingRect.right=sizingRect.left+(sourceH/ratio);
                sizingRect.bottom=sizingRect.top+sourceH;
            }
        }
    }
}
