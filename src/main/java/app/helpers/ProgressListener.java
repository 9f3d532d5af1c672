package app.helpers;

import android.animation.ValueAnimator;
import android.view.View;

import com.mirivik.ui.MainMenuView;

/**
 * Animator update listener that dispatches by an integer code.
 */
public final class ProgressListener implements ValueAnimator.AnimatorUpdateListener {
    public final View view;
    public final int code;

    public ProgressListener(View view, int code) {
        this.view = view;
        this.code = code;
    }

    @Override public final void onAnimationUpdate(ValueAnimator animation) {
        // Code 1 moves the menu's slide to the animated value; any other value does nothing.
        if (code == 1) {
            ((MainMenuView) view).animationProgress = (Float) animation.getAnimatedValue();
            view.invalidate();
        }
    }
}
