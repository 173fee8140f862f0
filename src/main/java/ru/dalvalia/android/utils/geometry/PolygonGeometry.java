/*
 * Works on closed polygons stored as flat [x0,y0,x1,y1,...] arrays. containsPoint is an even-odd
 * ray-casting test. buildCurvedOutline uses GeometryMath to place offset points beside the two
 * edges that meet at one vertex. It keeps the candidates that containsPoint finds inside and
 * returns where the two resulting lines cross.
 */
package ru.dalvalia.android.utils.geometry;

public class PolygonGeometry {

    /**
     * Casts a ray from (x,y) towards +x and flips the result at each edge it crosses; j trails i,
     * so the first edge runs from the last vertex. The half-open y range counts a shared vertex
     * once and skips horizontal edges, so the division never sees 0. Example: square
     * (0,0),(2,0),(2,2),(0,2) with point (1,1): only the edge at x=2 lies to the right, giving one
     * crossing and true.
     */
    public static boolean containsPoint(float x, float y, float[] pt) {
        boolean inside = false;
        for (int i = 0, j = pt.length - 2;
             i < pt.length - 1;
             j = i, i += 2) {
            if ((pt[i + 1] <= y && y < pt[j + 1]) || (pt[j + 1] <= y
                    && y < pt[i + 1])) {
                // The x where this edge meets height y; only crossings to the right of the point
                // count.
                if (x < pt[i] + (pt[j] - pt[i]) * (y - pt[i + 1]) / (pt[j + 1]
                        - pt[i + 1])) {
                    if (inside == false) {
                        inside = true;
                    } else {
                        inside = false;
                    }
                }
            }
        }
        return inside;
    }

    /**
     * i is the index of a vertex's x coordinate, and r is the offset distance. Parallel
     * construction lines give Infinity or NaN.
     */
    public static float[] buildCurvedOutline(float[] pt, int i, int r) {
        // вычисляем точки перед и после i (контур замкнут)
        // на каждой из двух сторон строятся перпендикуляры длиной r
        // в середине стороны и в точке чуть ближе к её началу
        // результат - пересечение двух полученных линий
        float x1, y1, x2, y2, x3, y3;
        // For the first vertex, the previous neighbour wraps to the last vertex.
        if (i - 2 < 0) {
            x1 = pt[pt.length - 2];
            y1 = pt[pt.length - 1];
        } else {
            x1 = pt[i - 2];
            y1 = pt[i - 1];
        }
        x2 = pt[i];
        y2 = pt[i + 1];
        // For the last vertex, the next neighbour wraps to the first vertex.
        if (i + 3 >= pt.length) {
            x3 = pt[0];
            y3 = pt[1];
        } else {
            x3 = pt[i + 2];
            y3 = pt[i + 3];
        }
        // первая сторона
        float distance0 = GeometryMath.distance(x1, y1, x2, y2) / 2.0f;
        float[] mid0 = GeometryMath.pointAlongLine(x1, y1, x2, y2, distance0);
        float[] near0 = GeometryMath.pointAlongLine(x1, y1, x2, y2,
                distance0 - distance0 / 5.0f);
        float[] far0 = GeometryMath.pointAlongLine(x1, y1, x2, y2,
                distance0 + distance0 / 5.0f);
        // Turning a point by ±1.57 rad, close to a right angle, about mid or near gives directions
        // across the edge, one on each side.
        float[] midDirA0 = GeometryMath.rotatePoint(far0[0], far0[1], 1.57f, mid0[0], mid0[1]);
        float[] midDirB0 = GeometryMath.rotatePoint(far0[0], far0[1], -1.57f, mid0[0], mid0[1]);
        float[] nearDirA0 = GeometryMath.rotatePoint(mid0[0], mid0[1], 1.57f, near0[0], near0[1]);
        float[] nearDirB0 = GeometryMath.rotatePoint(mid0[0], mid0[1], -1.57f, near0[0], near0[1]);
        // Each candidate lies r away from its point along one of those cross directions.
        float[] midA0 = GeometryMath.pointAlongLine(mid0[0], mid0[1], midDirA0[0], midDirA0[1], r);
        float[] midB0 = GeometryMath.pointAlongLine(mid0[0], mid0[1], midDirB0[0], midDirB0[1], r);
        float[] nearA0 = GeometryMath.pointAlongLine(near0[0], near0[1], nearDirA0[0], nearDirA0[1], r);
        float[] nearB0 = GeometryMath.pointAlongLine(near0[0], near0[1], nearDirB0[0], nearDirB0[1], r);
        // This swap and the three like it each keep the candidate that is inside when exactly one
        // of the pair is inside; otherwise they keep the A candidate.
        if (containsPoint(midA0[0], midA0[1], pt) == false && containsPoint(midB0[0], midB0[1],
                pt) == true) {
            midA0 = midB0;
        }
        if (containsPoint(nearA0[0], nearA0[1], pt) == true || containsPoint(nearB0[0], nearB0[1],
                pt) == false) {
            nearB0 = nearA0;
        }
        // вторая сторона, от следующей точки к i
        float distance1 = GeometryMath.distance(x2, y2, x3, y3) / 2.0f;
        float[] mid1 = GeometryMath.pointAlongLine(x3, y3, x2, y2, distance1);
        float[] near1 = GeometryMath.pointAlongLine(x3, y3, x2, y2,
                distance1 - distance1 / 5.0f);
        float[] far1 = GeometryMath.pointAlongLine(x3, y3, x2, y2,
                distance1 + distance1 / 5.0f);
        float[] midDirA1 = GeometryMath.rotatePoint(far1[0], far1[1], 1.57f, mid1[0], mid1[1]);
        float[] midDirB1 = GeometryMath.rotatePoint(far1[0], far1[1], -1.57f, mid1[0], mid1[1]);
        float[] nearDirA1 = GeometryMath.rotatePoint(mid1[0], mid1[1], 1.57f, near1[0], near1[1]);
        float[] nearDirB1 = GeometryMath.rotatePoint(mid1[0], mid1[1], -1.57f, near1[0], near1[1]);
        float[] midA1 = GeometryMath.pointAlongLine(mid1[0], mid1[1], midDirA1[0], midDirA1[1], r);
        float[] midB1 = GeometryMath.pointAlongLine(mid1[0], mid1[1], midDirB1[0], midDirB1[1], r);
        float[] nearA1 = GeometryMath.pointAlongLine(near1[0], near1[1], nearDirA1[0], nearDirA1[1], r);
        float[] nearB1 = GeometryMath.pointAlongLine(near1[0], near1[1], nearDirB1[0], nearDirB1[1], r);
        if (containsPoint(midA1[0], midA1[1], pt) == true || containsPoint(midB1[0], midB1[1],
                pt) == false) {
            midB1 = midA1;
        }
        if (containsPoint(nearA1[0], nearA1[1], pt) == true || containsPoint(nearB1[0], nearB1[1],
                pt) == false) {
            nearB1 = nearA1;
        }
        // Each line passes through the mid and near offset points of one edge, so it runs about r
        // from that edge. Their crossing is the returned point.
        return GeometryMath.intersect(
                midA0[0], midA0[1], nearB0[0], nearB0[1],
                midB1[0], midB1[1], nearB1[0], nearB1[1]);
    }

}
