/*
 * Float 2D helpers that work in radians, except polarAngle, which returns degrees. pointAlongLine
 * combines angle and rotatePoint to step from one point towards another.
 */
package ru.dalvalia.android.utils.geometry;

public class GeometryMath {

    public static float distance(float x1, float y1, float x2, float y2) {
        return (float)Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    /**
     * The angle at (x2,y2) between the rays to p1 and p3 comes from acos of the normalised dot
     * product, so its size lies in [0, π]. It is positive only when y3 > y1. A zero-length ray
     * gives NaN.
     */
    public static final float angle(
            float x1, float y1, float x2, float y2, float x3, float y3) {
        // вектора [p2 p1], [p2 p3]
        float vector1X = x1 - x2;
        float vector2X = x3 - x2;
        float vector1Y = y1 - y2;
        float vector2Y = y3 - y2;
        double ss = vector1X * vector2X + vector1Y * vector2Y;
        double tt = Math.sqrt(vector1X * vector1X + vector1Y * vector1Y) *
                Math.sqrt(vector2X * vector2X + vector2Y * vector2Y);
        return y3 > y1 ?  (float)Math.acos(ss / tt) : -(float)Math.acos(ss / tt);
    }

    /**
     * Shifts the point so the centre is the origin, applies the standard rotation by a, then
     * shifts back. Example: (1,0) turned by π/2 about (0,0) gives about (0,1).
     */
    public static final float[] rotatePoint(
            float x0, float y0, float a, float cX, float cY) {
        return new float[] {
                (x0 - cX) * (float)Math.cos(a) -
                        (y0 - cY) * (float)Math.sin(a) + cX,
                (x0 - cX) * (float)Math.sin(a) +
                        (y0 - cY) * (float)Math.cos(a) + cY};
    }

    /**
     * Crossing of the infinite lines through p1-p2 and p3-p4, using the determinant formula with
     * c1 and c2 as cross products. Parallel lines make the divisor 0, so the result is Infinity or
     * NaN.
     */
    public static float[] intersect(
            float x1, float y1, float x2, float y2,
            float x3, float y3, float x4, float y4) {
        float[] result = new float[2];
        float c1 = x1 * y2 - y1 * x2;
        float c2 = x3 * y4 - y3 * x4;
        float[] v1 = subtract(x1, y1, x2, y2);
        float[] v2 = subtract(x3, y3, x4, y4);
        float f = 1F / (v1[0] * v2[1] - v1[1] * v2[0]);
        result[0] = f * (v2[0] * c1 - v1[0] * c2);
        result[1] = f * (c1 * v2[1] - c2 * v1[1]);
        return result;
    }

    private static float[] subtract(float x1, float y1, float x2, float y2) {
        return new float[] {x1 - x2, y1 - y2};
    }

    /**
     * Moves d from (x,y) towards (xp,yp). Lines within 0.1 of horizontal or vertical step directly
     * along an axis. Otherwise it takes the angle between the ray to p and the +x ray, then turns
     * (x+d, y) about (x,y) by minus that angle. Example: (0,0) towards (5,0.05) with d=2 gives
     * (2,0).
     */
    public static final float[] pointAlongLine(
            float x, float y, float xp, float yp, float d) {
        if (Math.abs(y - yp) < 0.1) {
            float[] result = new float[2];
            if (x < xp)
                result[0] = x + d;
            else
                result[0] = x - d;
            result[1] = y;
            return result;
        } else if (Math.abs(x - xp) < 0.1) {
            float[] result = new float[2];
            result[0] = x;
            if (y > yp)
                result[1] = y - d;
            else
                result[1] = y + d;
            return result;
        } else {
            float ax = GeometryMath.angle(xp, yp, x, y, x + d, y);
            float[] a = GeometryMath.rotatePoint(x + d, y, -ax, x, y);
            return a;
        }
    }

    /**
     * a is acos(|X−X0|/R), so the point must lie no farther than R horizontally or the result is
     * NaN. The signs of X−X0 and Y−Y0 choose how a maps into [0,360). Example: X=X0, Y=Y0+R gives
     * a=90 and the first branch gives 270.
     */
    public static float polarAngle(float X, float Y, float X0, float Y0, float R) {
        // X0, Y0 - центр окружности радиуса R
        // X, Y - точка
        float a = (float)Math.toDegrees(Math.acos(Math.abs(X - X0) / R));
        float a0;
        if (X <= X0 && Y >= Y0)
            a0 = 90f - a + 270f;
        else if (X > X0 && Y < Y0)
            a0 = 90f - a + 90f;
        else if (X > X0 && Y >= Y0)
            a0 = 180f + a;
        else
            a0 = a;
        return a0;
    }

}
