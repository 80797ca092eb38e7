// Stand-in for the unserved CircularAnim library (top.wefor): a circular reveal over the whole activity, built in code.
package top.wefor.circularanim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * fullActivity(activity, view).colorOrImageRes(res).duration(ms).go(listener): a full-screen
 * layer showing the colour or image grows as a circle from the view's centre until it covers
 * the activity, then the listener runs.
 */
public final class CircularAnim {

    public interface OnAnimationEndListener {
        void onAnimationEnd();
    }

    private CircularAnim() {
    }

    public static FullActivityBuilder fullActivity(Activity activity, View triggerView) {
        return new FullActivityBuilder(activity, triggerView);
    }

    public static final class FullActivityBuilder {
        private final Activity activity;
        private final View triggerView;
        private int colorOrImageRes = android.R.color.white;
        private long duration = 400;

        FullActivityBuilder(Activity activity, View triggerView) {
            this.activity = activity;
            this.triggerView = triggerView;
        }

        /** A colour or drawable resource shown by the growing layer. */
        public FullActivityBuilder colorOrImageRes(int colorOrImageRes) {
            this.colorOrImageRes = colorOrImageRes;
            return this;
        }

        public FullActivityBuilder duration(long duration) {
            this.duration = duration;
            return this;
        }

        public void go(OnAnimationEndListener listener) {
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();

            int[] decorPos = new int[2];
            int[] viewPos = new int[2];
            decor.getLocationInWindow(decorPos);
            triggerView.getLocationInWindow(viewPos);
            int cx = viewPos[0] - decorPos[0] + triggerView.getWidth() / 2;
            int cy = viewPos[1] - decorPos[1] + triggerView.getHeight() / 2;
            int w = decor.getWidth();
            int h = decor.getHeight();
            float endRadius = (float) Math.hypot(Math.max(cx, w - cx), Math.max(cy, h - cy));
            float startRadius = Math.min(triggerView.getWidth(), triggerView.getHeight()) / 2f;

            ImageView layer = new ImageView(activity);
            layer.setScaleType(ImageView.ScaleType.CENTER_CROP);
            layer.setImageResource(colorOrImageRes);
            decor.addView(layer, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            Animator reveal;
            try {
                reveal = ViewAnimationUtils.createCircularReveal(layer, cx, cy, startRadius, endRadius);
            } catch (RuntimeException e) {
                finish(decor, layer, listener);
                return;
            }
            reveal.setDuration(duration);
            boolean[] done = {false};
            Runnable end = () -> {
                if (!done[0]) {
                    done[0] = true;
                    finish(decor, layer, listener);
                }
            };
            reveal.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    end.run();
                }
            });
            reveal.start();
            // the reveal runs on the render thread; a window without one never reports its end
            layer.postDelayed(end, duration + 50);
        }

        /** Runs the listener; the layer stays while the activity is closing, to hide the switch. */
        private void finish(ViewGroup decor, View layer, OnAnimationEndListener listener) {
            if (listener != null) {
                listener.onAnimationEnd();
            }
            if (!activity.isFinishing()) {
                decor.removeView(layer);
            }
        }
    }
}
