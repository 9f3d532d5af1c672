/*
 * Shows a small non-cancelable dialog over the resumed activity while the engine is being
 * prepared: a spinner with a message, or, once MundoCore records an error, the error text with a
 * Retry button. A single instance, registered only in the main process, follows the activity
 * lifecycle and holds the resumed activity weakly. MundoCore requests updates through
 * scheduleRefresh, which posts to the main thread, and refreshDialog rebuilds the dialog only when
 * its mode changes. onRetryClicked sends a retry request straight to MundoCore.retry.
 */
package top.bienvenido.mundo.common.initialize;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public final class StartupOverlay implements Application.ActivityLifecycleCallbacks {

    /**
     * Main-looper handler, so every dialog change happens on the UI thread whichever thread
     * changed MundoCore's state.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static StartupOverlay instance;

    /**
     * Weak, so a tracked activity can still be collected; a null referent means no dialog is
     * shown.
     */
    public WeakReference<Activity> currentActivity = new WeakReference<>(null);
    public Dialog dialog;
    /**
     * Mode of the dialog now on screen, compared in refreshDialog to decide whether to rebuild it.
     */
    public boolean dialogIsError;

    /**
     * Synchronized so that concurrent first calls register the callbacks only once.
     */
    public static synchronized void registerIfMainProcess(
            Context context,
            String mainProcessName
    ) {
        if (instance != null) return;
        Context applicationContext = context.getApplicationContext();
        if (!(applicationContext instanceof Application)) return;
        // With no name given, the package name stands in as the main process name; a null current
        // name never matches, so nothing registers.
        String processName = mainProcessName != null
                ? mainProcessName
                : context.getPackageName();
        if (!processName.equals(currentProcessName(context))) return;

        instance = new StartupOverlay();
        ((Application) applicationContext).registerActivityLifecycleCallbacks(
                instance
        );
    }

    public static void scheduleRefresh() {
        handler.post(new CodeRunnable(6));
    }

    public static void refresh() {
        if (instance != null) instance.refreshDialog();
    }

    public static void onRetryClicked(View view) {
        MundoCore.retry();
    }

    private static String currentProcessName(Context context) {
        // API 28 and later expose the name directly; older versions scan the running processes for
        // this pid.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return Application.getProcessName();

        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null || activityManager.getRunningAppProcesses() == null) {
            return null;
        }
        int pid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo processInfo
                : activityManager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) return processInfo.processName;
        }
        return null;
    }

    public final void refreshDialog() {
        Activity activity = currentActivity.get();
        boolean isError = MundoCore.initError != null;
        // The dialog appears only while preparation is flagged and the engine is not yet ready; a
        // cached engine, for example, never shows it.
        if (activity == null
                || activity.isFinishing()
                || activity.isDestroyed()
                || !MundoCore.preparing
                || MundoCore.engineReady) {
            dismissDialog();
            return;
        }
        // An already showing dialog of the same mode is kept, so repeated refreshes do not rebuild
        // or flicker.
        if (dialog != null && dialog.isShowing() && dialogIsError == isError) return;
        dismissDialog();
        dialogIsError = isError;

        int nightMode = activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        boolean nightModeEnabled = nightMode == Configuration.UI_MODE_NIGHT_YES;
        int textColor = nightModeEnabled
                ? Color.rgb(239, 241, 245)
                : Color.rgb(31, 36, 44);
        int defaultAccentColor = Color.rgb(73, 126, 246);
        int accentColor = themeColor(
                activity,
                android.R.attr.colorAccent,
                defaultAccentColor
        );
        // Luma of the accent; e.g. the default rgb(73,126,246) gives about 15.5 + 90.1 + 17.8 =
        // 123.4, which passes in both modes.
        float accentLuma = 0.2126f * Color.red(accentColor)
                + 0.7152f * Color.green(accentColor)
                + 0.0722f * Color.blue(accentColor);
        // An accent is kept only if at least half opaque and in contrast with the card: luma at
        // least 95 at night, at most 205 by day. White (255) fails by day and falls back to the
        // default.
        boolean accentIsVisible = Color.alpha(accentColor) >= 128
                && (nightModeEnabled ? accentLuma >= 95f : accentLuma <= 205f);
        if (!accentIsVisible) accentColor = defaultAccentColor;

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        int padding = dp(activity, 16);
        int horizontalPadding = dp(activity, 18);
        content.setPadding(
                horizontalPadding,
                padding,
                horizontalPadding,
                padding
        );
        GradientDrawable background = new GradientDrawable();
        background.setColor(
                nightModeEnabled ? Color.rgb(35, 39, 46) : Color.WHITE
        );
        background.setCornerRadius(dp(activity, 20));
        content.setBackground(background);

        if (!isError) {
            ProgressBar progressBar =
                    new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(accentColor));
            progressBar.setContentDescription("SDK is initializing for the first time");
            LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                    dp(activity, 26),
                    dp(activity, 26)
            );
            content.addView(progressBar, progressParams);
        }

        TextView messageView = new TextView(activity);
        messageView.setText(isError
                ? friendlyErrorMessage(MundoCore.initError)
                : "Initializing SDK for the first time. This may take some time.");
        // Error text gets more lines than the progress message, and both end with an ellipsis when
        // cut.
        messageView.setMaxLines(isError ? 6 : 4);
        messageView.setEllipsize(TextUtils.TruncateAt.END);
        messageView.setTextSize(14f);
        messageView.setTextColor(textColor);
        // Zero width with weight 1 lets the text take whatever space the spinner or button leaves.
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
        );
        // Without a spinner before it, the text needs no left gap.
        messageParams.leftMargin = isError ? 0 : dp(activity, 12);
        content.addView(messageView, messageParams);

        if (isError) {
            Button retryButton = new Button(activity);
            retryButton.setText("Retry");
            retryButton.setTextColor(accentColor);
            retryButton.setAllCaps(false);
            retryButton.setOnClickListener(new ClickDelegate());
            content.addView(
                    retryButton,
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    )
            );
        }

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        // Neither back presses nor outside taps dismiss it; only refreshDialog or dismissDialog
        // remove it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the rounded card drawable show its corners.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.16f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setGravity(Gravity.CENTER);
        }
        try {
            dialog.show();
            if (window != null) {
                // At most 300dp wide, leaving a 32dp margin on narrow screens.
                int maxWidth = Math.min(
                        dp(activity, 300),
                        activity.getResources().getDisplayMetrics().widthPixels
                                - dp(activity, 32)
                );
                // E.g. at density 2 on a 720 px wide screen: min(600, 720 − 64) = 600 px.
                window.setLayout(maxWidth, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        } catch (WindowManager.BadTokenException ignored) {
            // The host window disappeared between the lifecycle callback and show().
            dismissDialog();
        }
    }

    public final void dismissDialog() {
        if (dialog == null) return;
        try {
            dialog.dismiss();
        } catch (RuntimeException ignored) {
            // The host activity has already been torn down.
        }
        // Cleared even if dismiss threw, so the next refresh builds a fresh dialog.
        dialog = null;
    }

    private static int dp(Activity activity, int value) {
        float density = activity.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel; 16 dp at density 2.75 becomes 44 px.
        return Math.round(value * density);
    }

    private static int themeColor(Activity activity, int attribute, int fallback) {
        TypedValue typedValue = new TypedValue();
        // Only a resolved color value is used; any other type of value falls back.
        if (!activity.getTheme().resolveAttribute(attribute, typedValue, true)) return fallback;
        if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return typedValue.data;
        }
        return fallback;
    }

    private static String friendlyErrorMessage(Throwable throwable) {
        // Only these two exact link-error messages are shown as they are.
        if (throwable instanceof UnsatisfiedLinkError) {
            String message = throwable.getMessage();
            if ("SDK engine could not load. The app provider must upload the matching engine."
                    .equals(message)
                    || "SDK engine update required. The uploaded engine does not match this app."
                    .equals(message)) {
                return message;
            }
        }
        // SecurityException text is shown only once bootstrap has completed, so the missing-key
        // rejection, which happens before bootstrap, reads as the generic message.
        if (MundoCore.bootstrapDone && throwable instanceof SecurityException) {
            String message = throwable.getMessage();
            if (message != null && !message.trim().isEmpty()) return message;
        }
        return "Unable to initialize";
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // A different activity resuming takes the dialog down from the old one before the new one
        // is tracked.
        if (currentActivity.get() != activity) dismissDialog();
        currentActivity = new WeakReference<>(activity);
        refreshDialog();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Events from other activities are ignored, so a late pause of the previous activity
        // cannot clear the newly resumed one.
        if (currentActivity.get() != activity) return;
        dismissDialog();
        currentActivity.clear();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Same identity check as on pause; destroying an untracked activity leaves the current
        // dialog alone.
        if (currentActivity.get() != activity) return;
        dismissDialog();
        currentActivity.clear();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Foreground state is handled by resume/pause.
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The resumed/paused transitions determine dialog visibility.
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // The overlay has no activity-specific state to preserve.
    }
}
