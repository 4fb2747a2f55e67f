/*
 * Keeps the pointer count and positions from the previous accepted event and compares each new
 * down, up or move event against them. Any other action code, including values with a pointer
 * index encoded, returns before state is touched. Callbacks fire only from onTouchEvent. The
 * stored count and positions are refreshed at the end of every accepted event.
 */
package com.bradetia.mikumikuar.activity.components;

import android.view.MotionEvent;

import com.bradetia.mikumikuar.utils.Log;

/**
 * Tracks at most two pointers and turns touch events into start, finish, move, zoom and rotate
 * callbacks, which subclasses override.
 * Note that only 2 points are supported at maximum.
 */
public class MultiPointGestureDetector {

    private static String TAG = "MultiPointGestureDetector";

    /**
     * -1 marks the stored positions as not yet seen.
     */
    public MultiPointGestureDetector() {
        for (int i = 0; i < 2; i++) {
            lastX[i] = -1;
            lastY[i] = -1;
        }
    }

    private int lastPointCount = 0;
    private float lastX[] = new float[2];
    private float lastY[] = new float[2];
    private float thisX[] = new float[2];
    private float thisY[] = new float[2];

    public void onTouchEvent(MotionEvent e) {
        int actionType = e.getAction();
        switch (actionType) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                break;
            default:
                return;
        }

        int nPoint = e.getPointerCount();
        Log.i(TAG, "onTouchEvent, actionType=" + actionType + ", nPoint=" + nPoint);
        // Only the first two pointers are copied; any further pointers are ignored.
        for (int i = 0; i < nPoint && i < 2; i++) {
            thisX[i] = e.getX(i);
            thisY[i] = e.getY(i);
        }

        switch (actionType) {
            // A down while one pointer was tracked first closes that gesture, then starts a
            // one-point or two-point gesture based on the new count.
            case MotionEvent.ACTION_DOWN: {
                if (lastPointCount == 1) {
                    onFinishOnePoint(thisX[0], thisY[0]);
                }
                if (nPoint == 1) {
                    onStartOnePoint(thisX[0], thisY[0]);
                } else if (nPoint == 2) {
                    onStartTwoPoints(thisX, thisY);
                }
                break;
            }

            // Ending a two-point gesture while the event still reports one pointer starts a
            // one-point gesture from that pointer.
            case MotionEvent.ACTION_UP: {
                if (lastPointCount == 1) {
                    onFinishOnePoint(thisX[0], thisY[0]);
                } else if (lastPointCount == 2) {
                    onFinishTwoPoints(thisX, thisY);
                    if (nPoint == 1) {
                        onStartOnePoint(thisX[0], thisY[0]);
                    }
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // When the count changed since the last event, no deltas are computed; only the
                // stored count and positions are updated below.
                if (nPoint != lastPointCount) {
                    break;
                }

                if (nPoint >= 2) {
                    double dx = thisX[1] - thisX[0];
                    double dy = thisY[1] - thisY[0];
                    double ldx = lastX[1] - lastX[0];
                    double ldy = lastY[1] - lastY[0];
                    double dist = Math.sqrt(dx * dx + dy * dy);
                    double lastDist = Math.sqrt(ldx * ldx + ldy * ldy);
                    // Zoom is the current finger distance over the previous one, so 150 over 100
                    // gives 1.5; a previous distance of zero makes the double division give
                    // infinity or NaN.
                    onZoom(dist / lastDist);

                    // Two-finger pan is the shift of the midpoint between the pointers.
                    double mx = (thisX[1] + thisX[0]) / 2;
                    double my = (thisY[1] + thisY[0]) / 2;
                    double lmx = (lastX[1] + lastX[0]) / 2;
                    double lmy = (lastY[1] + lastY[0]) / 2;
                    onTwoPointMove(mx - lmx, my - lmy);

                    // Cosine of the angle between the old and new finger vectors, clamped at 1
                    // because rounding can push it just above, where acos would return NaN.
                    double angleAcos = (dx * ldx + dy * ldy) / Math.sqrt((dx * dx + dy * dy) * (ldx * ldx + ldy * ldy));
                    if (angleAcos > 1.0) {
                        angleAcos = 1.0;
                    }
                    double angle = Math.acos(angleAcos);
                    // The sign of the z component of old×new picks the direction, and the angle is
                    // in radians from acos.
                    onRotate((dy * ldx - dx * ldy > 0 ? +1 : -1) * angle);
                } else if (nPoint == 1) {
                    onOnePointMove(thisX[0] - lastX[0], thisY[0] - lastY[0]);
                }
                break;
            }
            default:
                break;
        }
        lastPointCount = nPoint;
        // Stored positions are reread from the event, for the current count only.
        for (int i = 0; i < lastPointCount && i < 2; i++) {
            lastX[i] = e.getX(i);
            lastY[i] = e.getY(i);
        }
    }

    /**
     * Hooks for subclasses; the arrays passed in are the shared thisX and thisY buffers, which are
     * overwritten by the next event.
     */
    public void onStartTwoPoints(float[] x, float[] y) {

    }

    public void onStartOnePoint(float x, float y) {

    }

    public void onFinishTwoPoints(float[] x, float[] y) {

    }

    public void onFinishOnePoint(float x, float y) {

    }

    public void onZoom(double factor) {

    }

    public void onRotate(double angle) {

    }

    public void onTwoPointMove(double dx, double dy) {

    }

    public void onOnePointMove(double dx, double dy) {

    }
}
