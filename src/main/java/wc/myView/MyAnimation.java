/*
 * Static helpers that start view animations: sliding a view up out of place or down into it,
 * fading it in or out, spinning it, and shifting two views sideways. The show and hide helpers
 * keep a state string in the view's R.id.tag_anim tag ("showing", "show", "hidding", "hide" or "")
 * and return null without animating when the view is already in, or heading to, the requested
 * state. The slide helpers, when given a context, also set the title of the BaseActivity that
 * context has to be.
 */
package wc.myView;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

import belnerel.wc.newhome.BaseActivity;
import belnerel.wc.newhome.app;
import belnerel.wc.wjy.R;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MyAnimation {

    /**
     * Slides the view up by its own height in 200 ms, then sets it GONE; the tag reads "hidding"
     * while running and "hide" after, which blocks repeat calls until a show changes it.
     */
    public static Animation HideToTop(final View v, final Context context, final String txt) {
        if (v.getTag(R.id.tag_anim) != null) {
            String tag = v.getTag(R.id.tag_anim).toString();
            if ("hide".equals(tag) || "hidding".equals(tag)) {
                return null;
            }
        }

        app.log("HideToTop");
        AnimationSet anim = new AnimationSet(true);

        TranslateAnimation move = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
        // Alpha runs from 1 to 1, so the view stays opaque while it slides.
        AlphaAnimation hide = new AlphaAnimation(1f, 1f);

        anim.addAnimation(move);
        anim.addAnimation(hide);
        anim.setDuration(200);

        anim.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                v.setTag(R.id.tag_anim, "hidding");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setTag(R.id.tag_anim, "hide");
                v.setVisibility(View.GONE);
                // context must be a BaseActivity here; null skips the title update.
                if (context != null) {
                    ((BaseActivity) context).setBaseTitle(txt);
                }
            }

        });

        v.startAnimation(anim);

        return anim;
    }

    /**
     * Slides the view down from one height above into place in 200 ms, making it VISIBLE and
     * opaque as it starts and leaving the tag at "show".
     */
    public static Animation ShowFromTop(final View v, final Context context, final String txt) {
        if (v.getTag(R.id.tag_anim) != null) {
            String tag = v.getTag(R.id.tag_anim).toString();
            if ("show".equals(tag) || "showing".equals(tag)) {
                return null;
            }
        }

        app.log("ShowFromTop");
        AnimationSet anim = new AnimationSet(true);

        TranslateAnimation move = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
        // Not added to the set, so only the slide plays.
        AlphaAnimation hide = new AlphaAnimation(0.5f, 1f);

        anim.addAnimation(move);
        anim.setDuration(200);

        anim.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                v.setTag(R.id.tag_anim, "showing");
                // Visibility is set at the start because HideToTop leaves the view GONE.
                v.setVisibility(View.VISIBLE);
                v.setAlpha(1f);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setTag(R.id.tag_anim, "show");
                v.setAlpha(1f);
                if (context != null) {
                    ((BaseActivity) context).setBaseTitle(txt);
                }
            }

        });

        v.startAnimation(anim);

        return anim;
    }


    /**
     * Shifts both views right by a quarter of their own width, restarting each run. v1 uses 500 ms
     * runs repeated 30 times, 31 runs or 15.5 s; v2 uses 1000 ms runs repeated 15 times, 16 runs
     * or 16 s. Only v1's end calls waved, which may be null.
     */
    public static Animation[] Wave(View v1, View v2, final WaveEnd waved) {
        TranslateAnimation move = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.25f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        move.setDuration(500);

        move.setRepeatCount(30);

        move.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (waved != null) {
                    waved.onAnimationEnd(animation);
                }
            }

        });

        v1.startAnimation(move);


        TranslateAnimation move2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.25f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        move2.setDuration(1000);
        move2.setRepeatCount(15);
        v2.startAnimation(move2);

        return new Animation[]{move, move2};
    }

    /**
     * Turns the view once counter-clockwise about its centre every 400 ms; 10 repeats give 11
     * turns, 4.4 s in all. rotate2 is the same turning clockwise.
     */
    public static Animation rotate(View v) {
        RotateAnimation anim = new RotateAnimation(0f, -360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        anim.setDuration(400);

        anim.setRepeatCount(10);


        anim.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

        });

        v.startAnimation(anim);
        return anim;
    }

    public static Animation rotate2(View v) {
        RotateAnimation anim = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        anim.setDuration(400);

        anim.setRepeatCount(10);


        anim.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

        });

        v.startAnimation(anim);
        return anim;
    }

    /**
     * Fades in over the given time; the tag reads "showing" while running and is cleared to "" at
     * the end, so a later show or hide is accepted again. Without fill-after, the view keeps its
     * own alpha once done.
     */
    public static Animation show(final View v, final int milliseconds) {
        if (v.getTag(R.id.tag_anim) != null) {
            String tag = v.getTag(R.id.tag_anim).toString();
            if ("show".equals(tag) || "showing".equals(tag)) {
                return null;
            }
        }

        AlphaAnimation anim = new AlphaAnimation(0f, 1f);
        anim.setDuration(milliseconds);
        anim.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                v.setTag(R.id.tag_anim, "showing");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setTag(R.id.tag_anim, "");
            }

        });
        v.startAnimation(anim);
        return anim;
    }

    /**
     * Fades out only, and stays faded out (fill-after) until a later show. Visibility stays as it
     * was and the tag is cleared to "" at the end.
     */
    public static Animation hide(final View v, final int milliseconds) {
        if (v.getTag(R.id.tag_anim) != null) {
            String tag = v.getTag(R.id.tag_anim).toString();
            if ("hide".equals(tag) || "hidding".equals(tag)) {
                // Only "hide" and "hidding" block; the tags left by show ("") and ShowFromTop
                // ("show") let the fade run.
                return null;
            }
        }

        AlphaAnimation anim = new AlphaAnimation(1f, 0f);
        anim.setDuration(milliseconds);
        anim.setFillAfter(true);
        anim.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                v.setTag(R.id.tag_anim, "hidding");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setTag(R.id.tag_anim, "");
            }

        });
        v.startAnimation(anim);
        return anim;
    }

    /**
     * Callback for the end of v1's animation in Wave.
     */
    public interface WaveEnd {
        void onAnimationEnd(Animation animation);
    }

}
