/*
 * Rotates a fixed set of views toward a target angle at a constant angular speed, taking the
 * shorter way around the circle. rotateTo records the start angle, the end angle and the start
 * time. calcCurrentAngle interpolates from those three fields, so a new rotation or a refresh of
 * one view starts from wherever the running animation currently is.
 */
package com.bradetia.mikumikuar.activity.components;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import java.util.ArrayList;
import java.util.List;

public class ButtonRotateAnimationPlayer {
    private final List<View> animationViews;
    private final float anglePerMilli;

    private float lastAngle = 0.f;
    private float nextAngle = 0.f;
    private long lastStartTime = -1;

    public ButtonRotateAnimationPlayer(float anglePerMilli, View... views) {
        this.animationViews = new ArrayList<View>();
        // Zero is rejected because anglePerMilli divides both the animation duration and the time
        // needed for a rotation.
        if (anglePerMilli == 0) {
            throw new IllegalArgumentException();
        }
        for(View v : views) {
            this.animationViews.add(v);
        }
        this.anglePerMilli = anglePerMilli;
    }

    public void rotateTo(float angle) {
        long milliNow = System.currentTimeMillis();
        float currentAngle = calcCurrentAngle(milliNow);
        angle = toStandardAngle(angle);

        // When the angles differ by more than 180 degrees, the target is moved one full turn
        // toward the current angle; current 10 with target 350 becomes target -10, a 20-degree
        // turn.
        if (Math.abs(angle - currentAngle) > 180) {
            angle += 360 * Math.signum(currentAngle - angle);
        }

        this.lastAngle = currentAngle;
        this.nextAngle = angle;
        this.lastStartTime = milliNow;

        for (View v : this.animationViews) {
            RotateAnimation rotateAnim = buildRotateAnimation(currentAngle, angle);
            v.startAnimation(rotateAnim);
        }
    }

    /**
     * Restarts one view from the interpolated angle toward the pending target without changing the
     * recorded start, end or time.
     */
    public void refreshViewRotate(View v) {
        float currentAngle = calcCurrentAngle(System.currentTimeMillis());
        float targetAngle = toStandardAngle(this.nextAngle);
        RotateAnimation rotateAnim = buildRotateAnimation(currentAngle, targetAngle);
        v.startAnimation(rotateAnim);
    }

    private RotateAnimation buildRotateAnimation(float currentAngle, float targetAngle) {
        if (Math.abs(targetAngle - currentAngle) > 180) {
            targetAngle += 360 * Math.signum(currentAngle - targetAngle);
        }

        RotateAnimation rotateAnim = new RotateAnimation(
                currentAngle, targetAngle,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        // Duration in ms is the swept angle divided by degrees per ms, so 90 degrees at 0.3 gives
        // 300 ms.
        rotateAnim.setDuration((long) (Math.abs(targetAngle - currentAngle) / this.anglePerMilli));
        rotateAnim.setFillAfter(true);
        return rotateAnim;
    }

    /**
     * Before the first rotateTo, lastStartTime is -1 and both angles are 0, so this returns 0;
     * otherwise it moves from lastAngle toward nextAngle by elapsed ms times speed until the
     * needed time has passed.
     */
    private float calcCurrentAngle(long milliNow) {
        float currentAngle;
        float milliNeededForLast = Math.abs(this.nextAngle - this.lastAngle) / this.anglePerMilli;
        if (milliNow - this.lastStartTime > milliNeededForLast) {
            currentAngle = this.nextAngle;
        } else {
            currentAngle = this.lastAngle + (milliNow - this.lastStartTime) * this.anglePerMilli * Math.signum(this.nextAngle - this.lastAngle);
        }
        return toStandardAngle(currentAngle);
    }

    /**
     * Folds an angle into 0 to 360: -30 adds (int)(390/360)=1 turn to give 330, and 725 loses 2
     * turns to give 5.
     */
    private static float toStandardAngle(float angle) {
        if (angle < 0) {
            angle += ((int) ((360 - angle) / 360)) * 360f;
        } else if (angle > 360) {
            angle -= ((int) (angle / 360)) * 360f;
        }
        return angle;
    }

}
