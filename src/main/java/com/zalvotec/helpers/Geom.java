/*
 * Static 2D helpers for PointF, Rect and RectF. Every method returns a new object or a number and
 * leaves its arguments unchanged, copying before any in-place framework call. intersect returns
 * null for disjoint rectangles and area treats null as 0, so area(intersect(a, b)) gives the
 * overlap directly.
 */
package com.zalvotec.helpers;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

public class Geom {
    /**
     * Component-wise p1 minus p2, e.g. (5,3) minus (2,1) gives (3,2).
     */
    public static PointF substract(PointF p1, PointF p2) {
        return new PointF(p1.x - p2.x, p1.y - p2.y);
    }

    public static PointF add(PointF p1, PointF p2) {
        return new PointF(p1.x + p2.x, p1.y + p2.y);
    }

    public static PointF negate(PointF p) {
        return new PointF(-p.x, -p.y);
    }

    public static PointF scale(PointF p, float a) {
        return new PointF(p.x * a, p.y * a);
    }

    /**
     * x is passed as atan2's first argument, so the angle is measured from the positive y axis
     * toward x: (1,0) gives pi/2.
     */
    public static float atan2(PointF p) {
        return (float) Math.atan2(p.x, p.y);
    }

    public static float length(PointF p) {
        return (float) (Math.sqrt(p.x * p.x + p.y * p.y));
    }

    public static float dot(PointF p1, PointF p2) {
        return p1.x * p2.x + p1.y * p2.y;
    }

    /**
     * mapPoints transforms the array in place, which is why the coordinates are copied into a
     * temporary array first.
     */
    public static PointF mapMatrix(PointF p, Matrix matrix) {
        float[] src = {p.x, p.y};
        matrix.mapPoints(src);
        return new PointF(src[0], src[1]);
    }

    /**
     * setIntersect needs a non-empty overlap; rectangles that only share an edge give null.
     * (0,0,10,10) with (5,5,20,20) gives (5,5,10,10).
     */
    public static Rect intersect(Rect r1, Rect r2) {
        Rect res = new Rect();
        boolean ok = res.setIntersect(r1, r2);
        return (ok ? res : null);
    }

    public static RectF intersect(RectF r1, RectF r2) {
        RectF res = new RectF();
        boolean ok = res.setIntersect(r1, r2);
        return (ok ? res : null);
    }

    public static float area(RectF r) {
        if (r != null)
            return r.width() * r.height();
        return 0;
    }

    public static int area(Rect r) {
        if (r != null)
            return r.width() * r.height();
        return 0;
    }

    /**
     * Dividing by 2f keeps half pixels: (0,0,3,3) gives (1.5,1.5).
     */
    public static PointF center(Rect r) {
        return new PointF((r.left + r.right) / 2f, (r.top + r.bottom) / 2f);
    }

    public static PointF center(RectF r) {
        return new PointF((r.left + r.right) / 2f, (r.top + r.bottom) / 2f);
    }

    /**
     * Positive dx and dy shrink each side: (0,0,10,10) inset by (2,1) gives (2,1,8,9).
     */
    public static Rect inset(Rect r, int dx, int dy) {
        Rect got = new Rect(r);
        got.inset(dx, dy);
        return got;
    }

    public static RectF inset(RectF r, float dx, float dy) {
        RectF got = new RectF(r);
        got.inset(dx, dy);
        return got;
    }

    public static Rect offset(Rect r, int dx, int dy) {
        Rect got = new Rect(r);
        got.offset(dx, dy);
        return got;
    }

    public static RectF offset(RectF r, float dx, float dy) {
        RectF got = new RectF(r);
        got.offset(dx, dy);
        return got;
    }

    /**
     * Moves the rectangle so its left and top equal the given values while keeping its size.
     */
    public static Rect offsetTo(Rect r, int left, int top) {
        Rect got = new Rect(r);
        got.offsetTo(left, top);
        return got;
    }

    public static RectF offsetTo(RectF r, float left, float top) {
        RectF got = new RectF(r);
        got.offsetTo(left, top);
        return got;
    }

    /**
     * Expresses r1 with r2's top-left as origin: r1 (15,25,30,40) against r2 starting at (10,20)
     * gives (5,5,20,20).
     */
    public static Rect relative(Rect r1, Rect r2) {
        return offset(r1, -r2.left, -r2.top);
    }

    public static RectF relative(RectF r1, RectF r2) {
        return offset(r1, -r2.left, -r2.top);
    }

    /**
     * Each edge is rounded on its own, halves rounding up: (0.5,1.4,2.6,3.5) gives (1,1,3,4).
     */
    public static Rect round(RectF r) {
        return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
    }

    public static Rect floor(RectF r) {
        return new Rect((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
    }

    /**
     * Truncates left and top but takes the ceiling of right and bottom, so (1.2,0.5,3.1,4.0) gives
     * (1,0,4,4), which covers the source for positive coordinates.
     */
    public static Rect roundFit(RectF r) {
        return new Rect((int) r.left, (int) r.top, (int) Math.ceil(r.right), (int) Math.ceil(r.bottom));
    }

    public static RectF scale(RectF r, float s) {
        return new RectF(r.left * s, r.top * s, r.right * s, r.bottom * s);
    }

    public static RectF scale(RectF r, float dx, float dy) {
        return new RectF(r.left * dx, r.top * dy, r.right * dx, r.bottom * dy);
    }

    /**
     * Scales, then offsets. For (1,1,2,2) with s=2 and dx=dy=3 this gives (5,5,7,7), unlike
     * offsetScale.
     */
    public static RectF scaleOffset(RectF r, float s, float dx, float dy) {
        return new RectF(r.left * s + dx, r.top * s + dy, r.right * s + dx, r.bottom * s + dy);
    }

    public static Rect scaleRounded(RectF r, float s) {
        return new Rect(Math.round(r.left * s), Math.round(r.top * s), Math.round(r.right * s), Math.round(r.bottom * s));
    }

    /**
     * Offsets, then scales. The same inputs give (8,8,10,10).
     */
    public static RectF offsetScale(RectF r, float dx, float dy, float s) {
        return new RectF((r.left + dx) * s, (r.top + dy) * s, (r.right + dx) * s, (r.bottom + dy) * s);
    }

    /**
     * Two nulls count as equal and one null as unequal; edges are compared with exact float
     * equality.
     */
    public static boolean equal(RectF r1, RectF r2) {
        if (r1 == null || r2 == null)
            return r1 == null && r2 == null;
        return r1.left == r2.left && r1.top == r2.top && r1.right == r2.right && r1.bottom == r2.bottom;
    }

    public static boolean equal(Rect r1, Rect r2) {
        if (r1 == null || r2 == null)
            return r1 == null && r2 == null;
        return r1.left == r2.left && r1.top == r2.top && r1.right == r2.right && r1.bottom == r2.bottom;
    }

    /**
     * Swaps edges so that left <= right and top <= bottom: (10,5,2,8) gives (2,5,10,8).
     */
    public static Rect sort(Rect rect) {
        Rect res = new Rect(rect);
        res.sort();
        return res;
    }
}
