/*
 * Click listener that passes every clicked view straight to StartupOverlay.onRetryClicked.
 */
package top.bienvenido.mundo.common.initialize;

import android.view.View;

public final class ClickDelegate implements View.OnClickListener {
    @Override public final void onClick(View view) {
        StartupOverlay.onRetryClicked(view);
    }
}
