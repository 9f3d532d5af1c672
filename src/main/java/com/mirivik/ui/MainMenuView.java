/*
 * Draws a scaled 360x680 main menu and turns touches on it into version selection and button
 * actions. A circular carousel shows the icon and label of one entry from five parallel static
 * arrays, and stat cards, two nav hints and three buttons surround it. onSizeChanged computes the
 * scale and offset that onDraw applies to the canvas and that onTouchEvent undoes on touch
 * coordinates, so every rectangle here is in layout units. A swipe or an edge tap calls
 * moveSelection, and animateTo then runs a 310 ms ValueAnimator whose progress drives the
 * cross-slide drawn in onDraw.
 */
package com.mirivik.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

import com.mirivik.MAct;
import com.xbox.R;

import app.helpers.PrefsCallback;
import app.helpers.ProgressListener;
import app.helpers.UiTask;

import strings.StringDecoder;

import menu.MainMenuAnimatorListener;
import menu.MenuListener;

import java.util.Locale;

public class MainMenuView extends View {
    /**
     * packages, labels and iconIds are parallel arrays, and selectedIndex, enabledPackages and
     * iconDrawables all index them, so they must keep the same length of five.
     */
    public static final String[] packages = new String[]{StringDecoder.decode(-15380277772462L), StringDecoder.decode(-15444702281902L), StringDecoder.decode(-15517716725934L), StringDecoder.decode(-15595026137262L), StringDecoder.decode(-15676630515886L)};
    public static final String[] labels = new String[]{StringDecoder.decode(-15745349992622L), StringDecoder.decode(-15775414763694L), StringDecoder.decode(-15796889600174L), StringDecoder.decode(-15822659403950L), StringDecoder.decode(-15839839273134L)};
    public static final int[] iconIds = new int[]{R.drawable.ic_global, R.drawable.ic_bgmi, R.drawable.ic_korea, R.drawable.ic_vng, R.drawable.ic_tw};
    public final int accentColor;
    /**
     * centerRect, leftRect, rightRect and pressArea are in layout units, before scale and offset;
     * onTouchEvent maps touches into the same space before testing them.
     */
    public final RectF centerRect = new RectF(148.0f, 382.0f, 212.0f, 446.0f);
    /**
     * Filled in the constructor with the same circle as the drawn disc (center 180,238, radius
     * 104), so sliding icons are cut off at its rim.
     */
    public final Path clipCircle = new Path();
    public boolean clearEnabled = true;
    public final boolean[] enabledPackages;
    public boolean dragged;
    /**
     * previousIndex stays -1 until the first animateTo; onDraw treats a negative value as "no
     * transition" and draws only selectedIndex.
     */
    public int selectedIndex;
    public ValueAnimator animator;
    public int previousIndex = -1;
    /**
     * Sign of the last step, +1 or -1; it sets which side the incoming icon enters from and which
     * side the outgoing one leaves toward.
     */
    public int direction;
    public float animationProgress = 1.0f;
    public final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF tempRect = new RectF();
    public final Typeface typefaceRegular = Typeface.create(StringDecoder.decode(-14431090000046L), Typeface.NORMAL);
    public final Typeface typefaceBold = Typeface.create(StringDecoder.decode(-14508399411374L), Typeface.BOLD);
    public final Typeface typefaceSmall = Typeface.create(StringDecoder.decode(-14598593724590L), Typeface.BOLD);
    public final Drawable[] iconDrawables = new Drawable[iconIds.length];
    /**
     * Set by onSizeChanged; screen = offset + layout * scale.
     */
    public float scale = 1.0f;
    public float offsetX;
    public float offsetY;
    public MenuListener listener;
    public float touchDownX;
    public float touchDownY;
    public boolean touchInCircle;
    /**
     * 0 means nothing pressed, 1 center, 2 left, 3 right; only ACTION_DOWN sets it, and UP or
     * CANCEL clears it.
     */
    public int pressedButton;
    public final RectF leftRect = new RectF(20.0f, 362.0f, 144.0f, 466.0f);
    public final RectF rightRect = new RectF(216.0f, 362.0f, 340.0f, 466.0f);
    public final RectF pressArea = new RectF(118.0f, 162.0f, 242.0f, 318.0f);
    public String stat1Text = StringDecoder.decode(-14641543397550L);
    public String stat2Text = StringDecoder.decode(-14654428299438L);
    public String stat3Text = StringDecoder.decode(-14667313201326L);
    public String stat4Text = StringDecoder.decode(-14680198103214L);
    public final int inkColor;
    public final int secondaryColor;
    public final int strokeColor;
    /**
     * Posted with the system long-press timeout on a down inside pressArea, and removed on up,
     * cancel, a move past slop, or detach.
     */
    public final UiTask longPressRunnable = new UiTask(1, this);

    /**
     * Returns null rather than a disabled entry, so callers must handle null even though
     * selectedIndex always holds some index.
     */
    public String getSelectedPackage() {
        int i = this.selectedIndex;
        if (this.enabledPackages[i]) {
            return packages[i];
        }
        return null;
    }

    public MainMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Every entry starts enabled until setEnabledVersions is called.
        this.enabledPackages = new boolean[]{true, true, true, true, true};
        this.accentColor = context.getColor(R.color.ios_accent);
        this.inkColor = context.getColor(R.color.ios_ink);
        this.secondaryColor = context.getColor(R.color.ios_secondary);
        context.getColor(R.color.ios_surface);
        this.strokeColor = context.getColor(R.color.ios_shape_stroke);
        this.clipCircle.addCircle(180.0f, 238.0f, 104.0f, Path.Direction.CW);
        // Loads one drawable per icon id, in the same order as packages and labels.
        for (int i = 0; i < this.iconDrawables.length; i++) {
            this.iconDrawables[i] = context.getDrawable(iconIds[i]);
        }
        setContentDescription(StringDecoder.decode(-14693083005102L));
    }

    @Override
    public final void onDetachedFromWindow() {
        // Stops a pending long-press task and a running slide so neither fires after the view
        // leaves the window.
        removeCallbacks(this.longPressRunnable);
        if (this.animator != null) {
            this.animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    /**
     * Input that is null or not exactly five long is ignored outright. If the current selection
     * becomes disabled, the first enabled index is picked; if none is enabled, selectedIndex stays
     * where it was.
     */
    public void setEnabledVersions(boolean[] enabledStates) {
        if (enabledStates != null && enabledStates.length == this.enabledPackages.length) {
            System.arraycopy(enabledStates, 0, this.enabledPackages, 0, this.enabledPackages.length);
            if (!this.enabledPackages[this.selectedIndex]) {
                for (int i = 0; i < this.enabledPackages.length; i++) {
                    if (this.enabledPackages[i]) {
                        this.selectedIndex = i;
                        break;
                    }
                }
            }
            invalidate();
        }
    }

    /**
     * Picks the index whose package equals the name, but only if that entry is enabled. A null,
     * unknown or disabled name falls back to the first enabled entry; with none enabled, nothing
     * changes and nothing is redrawn.
     */
    public void setSelectedPackage(String packageName) {
        if (packageName != null) {
            for (int i = 0; i < packages.length; i++) {
                if (packageName.equals(packages[i]) && this.enabledPackages[i]) {
                    this.selectedIndex = i;
                    invalidate();
                    return;
                }
            }
        }
        for (int i = 0; i < this.enabledPackages.length; i++) {
            if (this.enabledPackages[i]) {
                this.selectedIndex = i;
                invalidate();
                return;
            }
        }
    }

    public void setClearEnabled(boolean enabled) {
        this.clearEnabled = enabled;
        invalidate();
    }

    /**
     * Switches the selection at once and resets progress to 0, so onDraw shows the transition from
     * previousIndex. With a listener, it is cast to PrefsCallback to reach its activity and prefs:
     * the package is passed to MAct, stored in preferences, and a slide sound is played.
     */
    public final void animateTo(final int targetIndex, final int newDirection) {
        this.previousIndex = this.selectedIndex;
        this.selectedIndex = targetIndex;
        this.direction = newDirection;
        this.animationProgress = 0.0f;
        if (this.listener != null) {
            String selectedPackage = packages[targetIndex];

            PrefsCallback handler = (PrefsCallback) this.listener;
            MAct activity = handler.activity;
            MAct.setCurrentPackage(activity, selectedPackage);
            handler.prefs.edit().putString(StringDecoder.decode(-8070243434670L), selectedPackage).apply();
            MAct.invokePlayUiSound(activity, MAct.getSlideSound(activity));
        }
        // Progress runs from 0 to 1 over 310 ms, fast first and slowing at the end; the update
        // listener is what moves animationProgress and redraws.
        this.animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        this.animator.setDuration(310L);
        this.animator.setInterpolator(new DecelerateInterpolator());
        this.animator.addUpdateListener(new ProgressListener(this, 1));
        this.animator.addListener(new MainMenuAnimatorListener(this));
        this.animator.start();
    }

    /**
     * Input is dropped while a slide is running, so quick repeated swipes cannot start overlapping
     * animations.
     */
    public final void moveSelection(int offset) {
        if (this.animator != null && this.animator.isRunning()) {
            return;
        }
        // Step in the given direction until an enabled package is found
        int next = this.selectedIndex;
        for (int attempt = 0; attempt < this.enabledPackages.length; attempt++) {
            // Adding the length keeps the modulo non-negative when stepping back: from index 0
            // with offset -1, (0 - 1 + 5) % 5 = 4.
            next = (next + offset + this.enabledPackages.length) % this.enabledPackages.length;
            if (this.enabledPackages[next]) {
                break;
            }
        }
        // After at most five steps the loop may land back on the start index, when every other
        // entry is disabled; then no animation starts.
        if (next != this.selectedIndex && this.enabledPackages[next]) {
            animateTo(next, offset);
        }
    }

    /**
     * Formats each count with Locale.US so digits and separators do not vary with the device
     * locale, then redraws.
     */
    public final void setStats(long value1, long value2, long value3, long value4) {
        Locale locale = Locale.US;
        this.stat1Text = String.format(locale, StringDecoder.decode(-15040975356078L), value1);
        this.stat2Text = String.format(locale, StringDecoder.decode(-15062450192558L), value2);
        this.stat3Text = String.format(locale, StringDecoder.decode(-15083925029038L), value3);
        this.stat4Text = String.format(locale, StringDecoder.decode(-15105399865518L), value4);
        invalidate();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Fit the 360x680 layout into the view and center it
        float scaleX = getWidth() / 360.0f;
        float scaleY = getHeight() / 680.0f;
        this.scale = Math.min(scaleX, scaleY);
        // A zero-size view would give scale 0, and onTouchEvent divides by scale, so 1 is used
        // instead.
        if (this.scale <= 0.0f) {
            this.scale = 1.0f;
        }
        this.offsetX = (getWidth() - (this.scale * 360.0f)) / 2.0f;
        this.offsetY = (getHeight() - (this.scale * 680.0f)) / 2.0f;
    }

    /**
     * Clamps alpha to 0..255 and swaps it into the top byte, keeping RGB; withAlpha(0xFF123456,
     * 130) gives 0x82123456, and 300 becomes 255.
     */
    public static int withAlpha(int color, int alpha) {
        int value = 255;
        if (alpha < 0) {
            value = 0;
        } else if (alpha < 255) {
            value = alpha;
        }
        return (color & 16777215) | (value << 24);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until the view has a size, so scale and offset are already set.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Everything after this draws in layout units; the matching restore is the last line of
        // onDraw.
        canvas.save();
        canvas.translate(this.offsetX, this.offsetY);
        canvas.scale(this.scale, this.scale);
        Paint paint = this.shapePaint;

        String label = StringDecoder.decode(-15126874701998L);
        int headerColor = withAlpha(this.accentColor, 130);
        this.textPaint.setTypeface(this.typefaceSmall);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setTextSize(8.5f);
        this.textPaint.setColor(headerColor);
        canvas.drawText(label, 180.0f, 34.0f, this.textPaint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.0f);
        paint.setColor(withAlpha(this.accentColor, 18));
        canvas.drawLine(52.0f, 82.0f, 308.0f, 82.0f, paint);
        String[] values = new String[]{this.stat1Text, this.stat2Text, this.stat3Text, this.stat4Text};
        String[] titles = new String[]{StringDecoder.decode(-15187004244142L), StringDecoder.decode(-15195594178734L), StringDecoder.decode(-15204184113326L), StringDecoder.decode(-15212774047918L)};
        // Four cards centered at x = 52, 138, 224 and 310, each 60 wide, with a faint halo 6 units
        // larger drawn under them.
        for (int i = 0; i < 4; i++) {
            float x = 52.0f + (i * 86.0f);
            String value = values[i];
            String title = titles[i];
            this.tempRect.set(x - 30.0f, 60.0f, x + 30.0f, 104.0f);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(withAlpha(this.accentColor, 7));
            canvas.drawRoundRect(new RectF(this.tempRect.left - 6.0f, this.tempRect.top - 6.0f, this.tempRect.right + 6.0f, this.tempRect.bottom + 6.0f), 20.0f, 20.0f, paint);
            paint.setColor(-16250852);
            canvas.drawRoundRect(this.tempRect, 14.0f, 14.0f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.2f);
            paint.setColor(withAlpha(this.accentColor, 55));
            canvas.drawRoundRect(this.tempRect, 14.0f, 14.0f, paint);
            this.textPaint.setTypeface(this.typefaceRegular);
            this.textPaint.setTextAlign(Paint.Align.CENTER);
            this.textPaint.setTextSize(19.0f);
            this.textPaint.setColor(this.inkColor);
            canvas.drawText(value, x, 88.0f, this.textPaint);
            this.textPaint.setTypeface(this.typefaceSmall);
            this.textPaint.setTextSize(7.0f);
            this.textPaint.setColor(withAlpha(this.accentColor, 170));
            // The title sits 16 units right of the card center, above the value baseline at 88.
            canvas.drawText(title, x + 16.0f, 74.0f, this.textPaint);
        }
        paint.setStyle(Paint.Style.STROKE);
        float[] outerWidths = new float[]{22.0f, 14.0f, 8.0f, 3.5f};
        int[] outerAlphas = new int[]{6, 12, 22, 40};
        // Four strokes on the same radius, from wide and faint to narrow and stronger, build a
        // soft glow around the disc.
        for (int i = 0; i < 4; i++) {
            paint.setStrokeWidth(outerWidths[i]);
            paint.setColor(withAlpha(this.accentColor, outerAlphas[i]));
            canvas.drawCircle(180.0f, 238.0f, 106.0f, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(-16250856);
        canvas.drawCircle(180.0f, 238.0f, 104.0f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f);
        paint.setColor(withAlpha(this.accentColor, 200));
        canvas.drawCircle(180.0f, 238.0f, 104.0f, paint);
        paint.setStrokeWidth(0.8f);
        paint.setColor(withAlpha(this.accentColor, 30));
        canvas.drawCircle(180.0f, 238.0f, 94.0f, paint);
        // A nested save so the clip to the disc only applies to the icon drawing and is dropped
        // before the buttons.
        canvas.save();
        canvas.clipPath(this.clipCircle);
        // During a slide both entries are drawn. Example with direction 1 and progress 0.25: the
        // old icon sits at x offset -52.5 with alpha 0.75, and the new one at +157.5 with alpha
        // 0.25; at 1 the new one is centered and opaque.
        if (this.previousIndex < 0 || this.animationProgress >= 1.0f) {
            drawPackageIcon(canvas, this.selectedIndex, 0.0f, 1.0f);
        } else {
            float progress = this.animationProgress;
            drawPackageIcon(canvas, this.previousIndex, (-this.direction) * 210.0f * progress, 1.0f - progress);
            drawPackageIcon(canvas, this.selectedIndex, this.direction * 210.0f * (1.0f - progress), progress);
        }
        canvas.restore();
        drawNavButton(canvas, 48.0f, StringDecoder.decode(-15221363982510L), StringDecoder.decode(-15229953917102L));
        drawNavButton(canvas, 312.0f, StringDecoder.decode(-15251428753582L), StringDecoder.decode(-15260018688174L));
        // The left button's glow, gradient and border all switch between pressed and idle looks
        // from this flag.
        boolean leftPressed = this.pressedButton == 2;
        paint.setStyle(Paint.Style.FILL);
        int[] glowAlphas = new int[]{6, 11, 18};
        float[] glowInsets = new float[]{10.0f, 6.0f, 3.0f};
        for (int i2 = 0; i2 < 3; i2++) {
            // Pressed halves each glow alpha with integer division, for example 11 becomes 5.
            paint.setColor(withAlpha(this.accentColor, leftPressed ? glowAlphas[i2] / 2 : glowAlphas[i2]));
            this.tempRect.set(this.leftRect.left - glowInsets[i2], this.leftRect.top - glowInsets[i2], this.leftRect.right + glowInsets[i2], this.leftRect.bottom + glowInsets[i2]);
            canvas.drawRoundRect(this.tempRect, 26.0f, 26.0f, paint);
        }
        int[] gradientColors = leftPressed ? new int[]{-10872167, -9424709, -11924856} : new int[]{-7651104, -6463745, -9424692};
        paint.setShader(new LinearGradient(this.leftRect.left, this.leftRect.top, this.leftRect.right, this.leftRect.bottom, gradientColors, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(this.leftRect, 22.0f, 22.0f, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f);
        paint.setColor(withAlpha(this.accentColor, leftPressed ? 220 : 130));
        canvas.drawRoundRect(this.leftRect, 22.0f, 22.0f, paint);
        float centerX = this.leftRect.centerX();
        float centerY = this.leftRect.centerY() - 9.0f;
        // A right-pointing triangle centered 9 units above the button center, leaving room for the
        // text below.
        Path path = new Path();
        path.moveTo(centerX - 11.0f, centerY - 13.0f);
        path.lineTo(centerX + 14.0f, centerY);
        path.lineTo(centerX - 11.0f, centerY + 13.0f);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawPath(path, paint);
        this.textPaint.setTypeface(this.typefaceBold);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setTextSize(15.0f);
        this.textPaint.setColor(Color.WHITE);
        canvas.drawText(StringDecoder.decode(-15281493524654L), this.leftRect.centerX(), this.leftRect.bottom - 16.0f, this.textPaint);
        // Unlike the left button, the right one gets its outer glow only while pressed.
        boolean rightPressed = this.pressedButton == 3;
        if (rightPressed) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(withAlpha(-48026, 14));
            this.tempRect.set(this.rightRect.left - 8.0f, this.rightRect.top - 8.0f, this.rightRect.right + 8.0f, this.rightRect.bottom + 8.0f);
            canvas.drawRoundRect(this.tempRect, 26.0f, 26.0f, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(rightPressed ? -15333344 : -16053474);
        canvas.drawRoundRect(this.rightRect, 22.0f, 22.0f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f);
        paint.setColor(rightPressed ? withAlpha(-48026, 180) : withAlpha(this.strokeColor, 130));
        canvas.drawRoundRect(this.rightRect, 22.0f, 22.0f, paint);
        float rightCenterX = this.rightRect.centerX();
        float rightCenterY = this.rightRect.centerY() - 9.0f;
        this.tempRect.set(rightCenterX - 13.0f, rightCenterY - 13.0f, rightCenterX + 13.0f, rightCenterY + 13.0f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(rightPressed ? -48026 : withAlpha(this.inkColor, 160));
        canvas.drawRoundRect(this.tempRect, 4.0f, 4.0f, paint);
        this.textPaint.setTypeface(this.typefaceBold);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setTextSize(15.0f);
        this.textPaint.setColor(rightPressed ? -48026 : withAlpha(this.inkColor, 150));
        canvas.drawText(StringDecoder.decode(-15307263328430L), this.rightRect.centerX(), this.rightRect.bottom - 16.0f, this.textPaint);
        // A press on the center button only shows while clearing is enabled; when disabled it is
        // drawn dimmed whatever pressedButton holds.
        boolean clearPressed = this.pressedButton == 1 && this.clearEnabled;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(clearPressed ? withAlpha(this.accentColor, 35) : -16185056);
        canvas.drawRoundRect(this.centerRect, 16.0f, 16.0f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.2f);
        paint.setColor(this.clearEnabled ? withAlpha(this.accentColor, clearPressed ? 200 : 60) : withAlpha(this.strokeColor, 50));
        canvas.drawRoundRect(this.centerRect, 16.0f, 16.0f, paint);
        int clearTextColor = this.clearEnabled
                ? (clearPressed ? this.accentColor : withAlpha(this.secondaryColor, 180))
                : withAlpha(this.secondaryColor, 70);
        this.textPaint.setTypeface(this.typefaceSmall);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setTextSize(8.5f);
        this.textPaint.setColor(clearTextColor);
        canvas.drawText(StringDecoder.decode(-15328738164910L), this.centerRect.centerX(), this.centerRect.centerY() - 3.0f, this.textPaint);
        canvas.drawText(StringDecoder.decode(-15354507968686L), this.centerRect.centerX(), this.centerRect.centerY() + 9.5f, this.textPaint);
        canvas.restore();
    }

    /**
     * Out-of-range indices draw nothing; that covers previousIndex before any animation. The
     * 70-unit icon fills x 145..215 and y 189..259, centered 14 units above the disc center.
     */
    public final void drawPackageIcon(Canvas canvas, int packageIndex, float offsetX, float alpha) {
        if (packageIndex < 0 || packageIndex >= this.iconDrawables.length) {
            return;
        }
        canvas.save();
        canvas.translate(offsetX, 0.0f);
        Drawable drawable = this.iconDrawables[packageIndex];
        int size = 70;
        float centerX = 180.0f;
        float centerY = 238.0f - 14.0f;
        float half = size / 2.0f;
        int left = (int) (centerX - half);
        int top = (int) (centerY - half);
        if (drawable != null) {
            drawable.setAlpha((int) (alpha * 255.0f));
            drawable.setBounds(left, top, left + size, top + size);
            drawable.draw(canvas);
            // Alpha is set back to full so a later draw of this drawable is not left faded.
            drawable.setAlpha(255);
        }
        this.textPaint.setTypeface(this.typefaceRegular);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setTextSize(17.0f);
        // The label fades with the same alpha as the icon, so both parts of the outgoing entry
        // fade out together.
        this.textPaint.setColor(withAlpha(this.inkColor, (int) (alpha * 255.0f)));
        canvas.drawText(labels[packageIndex], 180.0f, 302.0f, this.textPaint);
        canvas.restore();
    }

    /**
     * Draws one circular hint at the given x, at height 246 inside the carousel ring; taps near
     * these x values are handled as carousel edge taps in onTouchEvent.
     */
    public final void drawNavButton(Canvas canvas, float centerX, String text, String caption) {
        Paint paint = this.shapePaint;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(-15987678);
        canvas.drawCircle(centerX, 246.0f, 20.0f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.0f);
        paint.setColor(withAlpha(this.accentColor, 45));
        canvas.drawCircle(centerX, 246.0f, 20.0f, paint);
        this.textPaint.setTypeface(this.typefaceRegular);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setTextSize(24.0f);
        this.textPaint.setColor(this.accentColor);
        canvas.drawText(text, centerX, 255.0f, this.textPaint);
        this.textPaint.setTypeface(this.typefaceSmall);
        this.textPaint.setTextSize(7.0f);
        this.textPaint.setColor(withAlpha(this.secondaryColor, 120));
        canvas.drawText(caption, centerX, 272.0f, this.textPaint);
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        return true;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Undoes the onDraw translate and scale so hit tests compare against layout-unit
        // rectangles.
        float x = (event.getX() - this.offsetX) / this.scale;
        float y = (event.getY() - this.offsetY) / this.scale;

        int action = event.getActionMasked();
        UiTask longPress = this.longPressRunnable;
        RectF left = this.leftRect;
        RectF right = this.rightRect;
        RectF center = this.centerRect;

        if (action == MotionEvent.ACTION_DOWN) {
            this.touchDownX = x;
            this.touchDownY = y;
            // Radius 141 is larger than the 104 disc, so the nav hints at x 48 and 312 count as
            // circle touches (about 132 from the center). The inner top corners of the side
            // buttons do too: (144,362) is about 129 away, so a touch there presses no button.
            this.touchInCircle = Math.hypot(x - 180.0f, y - 238.0f) < 141.0;
            this.dragged = false;
            removeCallbacks(longPress);
            // The long-press timer only starts for touches in pressArea, the region around the
            // icon and label.
            if (this.touchInCircle && this.pressArea.contains(x, y)) {
                postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
            }
            // 1 = center button, 2 = left button, 3 = right button
            this.pressedButton = 0;
            // Buttons are only hit-tested outside the circle, so a down cannot both drive the
            // carousel and press a button.
            if (!this.touchInCircle) {
                if (center.contains(x, y)) {
                    this.pressedButton = 1;
                } else if (left.contains(x, y)) {
                    this.pressedButton = 2;
                } else if (right.contains(x, y)) {
                    this.pressedButton = 3;
                }
            }
            invalidate();
            // Tells a SwipeTabsLayout parent that a carousel gesture is in progress; UP and CANCEL
            // later pass false.
            if (this.touchInCircle && getParent() instanceof SwipeTabsLayout) {
                ((SwipeTabsLayout) getParent()).setVersionGestureActive(true);
            }
            return true;
        }

        switch (action) {
            case MotionEvent.ACTION_UP:
                removeCallbacks(longPress);

                float dx = x - this.touchDownX;
                float dy = y - this.touchDownY;
                MenuListener listener = this.listener;

                // Carousel gestures apply only when the down was in the circle; dragged is reset
                // on each down and checked here.
                if (this.touchInCircle && !this.dragged) {
                    // Swipe detection
                    if (Math.abs(dx) > 28.0f && Math.abs(dx) > Math.abs(dy)) {
                        moveSelection(dx < 0.0f ? 1 : -1);
                    } else if (Math.abs(dx) < 20.0f && Math.abs(dy) < 20.0f) {
                        // Tap navigation
                        if (x < 84.0f) moveSelection(-1);
                        if (x > 276.0f) moveSelection(1);
                    }
                } else if (!this.touchInCircle && Math.abs(dx) < 20.0f && Math.abs(dy) < 20.0f && listener != null) {
                    // Button taps
                    if (center.contains(x, y)) {
                        if (this.clearEnabled) MAct.invokeClearSelectedLogin(((PrefsCallback) listener).activity);
                    } else if (left.contains(x, y)) {
                        MAct.invokeStartSelectedGame(((PrefsCallback) listener).activity);
                    } else if (right.contains(x, y)) {
                        MAct.invokeStopSelectedGame(((PrefsCallback) listener).activity);
                    }
                }
                // Called on every up, whatever was hit, so click accessibility events are still
                // sent.
                performClick();
                if (getParent() instanceof SwipeTabsLayout) {
                    ((SwipeTabsLayout) getParent()).setVersionGestureActive(false);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Slop is the system touch slop turned into layout units, with at least 12.
                // Example: 24 px at scale 2.82 is about 8.5, so 12 is used.
                int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                float slop = Math.max(12.0f, touchSlop / this.scale);
                if (Math.hypot(x - this.touchDownX, y - this.touchDownY) > slop) {
                    // Moving past slop only cancels the long-press task; the swipe is still judged
                    // on ACTION_UP.
                    removeCallbacks(longPress);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPress);
                if (getParent() instanceof SwipeTabsLayout) {
                    ((SwipeTabsLayout) getParent()).setVersionGestureActive(false);
                }
                break;
            default:
                // Other actions, such as extra pointers, are consumed without clearing the press
                // state.
                return true;
        }

        // Reached only after UP or CANCEL: clears the gesture and press state and redraws so the
        // buttons return to their idle look.
        this.touchInCircle = false;
        this.dragged = false;
        this.pressedButton = 0;
        invalidate();
        return true;
    }
}
