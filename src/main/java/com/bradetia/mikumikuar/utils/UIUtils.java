package com.bradetia.mikumikuar.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * UI-related util functions.
 */
public class UIUtils {
    private UIUtils() {
    }

    /**
     * Show a very simple information dialog.
     *
     * @param context Context
     * @param info Information
     */
    public static void showInfoDialog(Context context, String info) {
        // A null listener means the button only dismisses the dialog.
        new AlertDialog.Builder(context)
                .setMessage(info)
                .setPositiveButton("确定", null)
                .show();
    }

    /**
     * Fade out a view.
     *
     * @param view View to fade out
     * @param duration Duration of fading, in milliseconds
     */
    public static void fadeOut(final View view, long duration) {
        // A zero duration skips the animation and hides the view at once.
        if (duration == 0) {
            view.setVisibility(View.GONE);
        } else {
            Animation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(duration);
            // The view stays visible during the fade and is removed from layout only when the
            // animation ends.
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {}
                @Override public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                }
            });
            view.startAnimation(anim);
        }
    }

    /**
     * Fade in a view.
     *
     * @param view View to fade in
     * @param duration Duration of fading, in milliseconds
     */
    public static void fadeIn(View view, long duration) {
        if (duration == 0) {
            view.setVisibility(View.VISIBLE);
        } else{
            Animation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(duration);
            // Made visible before starting, otherwise the fade-in would run on a hidden view and
            // show nothing.
            view.setVisibility(View.VISIBLE);
            view.startAnimation(anim);
        }
    }
}
