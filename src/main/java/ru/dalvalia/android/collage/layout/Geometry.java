/*
 * Helpers for drag gestures: a ratio of two distances from one origin, and a bearing in degrees
 * rounded down to even and returned as zero or negative.
 */
package ru.dalvalia.android.collage.layout;

public final class Geometry {

	public static float distanceRatio(float x0, float y0, float x1, float y1, float x, float y) {
		return (float)(Math.sqrt((x - x0)*(x - x0) + (y - y0)*(y - y0))/Math.sqrt((x1 - x0)*(x1 - x0) + (y1 - y0)*(y1 - y0)));
	}
	public static int angleDegrees(float x0, float y0, float x, float y) {
	    int rez = (int)Math.round(Math.toDegrees(Math.acos((x - x0)/Math.sqrt((x - x0)*(x - x0) + (y - y0)*(y - y0)))));
	    rez = (rez / 2) * 2;
	    return (y0 < y ? -(360 - rez) : -rez);
	}
}
