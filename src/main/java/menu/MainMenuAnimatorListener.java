package menu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.mirivik.ui.MainMenuView;

/**
 * Puts the view at rest when its slide ends; a cancelled slide ends here too.
 */
public final class MainMenuAnimatorListener extends AnimatorListenerAdapter {
    public final MainMenuView view;

    public MainMenuAnimatorListener(MainMenuView view) {
        this.view = view;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        view.animationProgress = 1.0f;
        view.invalidate();
    }
}
