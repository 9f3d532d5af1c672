/*
 * Drives the launcher activity end to end under Robolectric, through real touch events on the main
 * menu and the framework's shadows. Each test first resets the process-wide core. Most tests then
 * start the activity through start, which waits for the engine preparation so that assertions see
 * the state after it has finished. The tests check what the user sees and what the activity does
 * as a result: the selection and where it is saved, the started intents, the stopped process, and
 * the failure dialog with its retry.
 */
package com.mirivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mirivik.ui.MainMenuView;
import com.mirivik.ui.SwipeTabsLayout;
import com.xbox.R;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import top.bienvenido.mundo.common.initialize.MNative;
import top.bienvenido.mundo.common.initialize.MundoCore;
import top.bienvenido.mundo.common.initialize.MundoCoreTest;

@RunWith(RobolectricTestRunner.class)
public class MActTest {
    @Before
    public void setUp() {
        // Clears the core's static state, so each test's activity begins the core's initialisation
        // afresh instead of finding it already started.
        MundoCoreTest.resetCore();
    }

    private static MAct start() throws InterruptedException {
        MAct activity = Robolectric.buildActivity(MAct.class).setup().get();
        // Joins the preparation thread and drains the main looper, so the returned activity
        // already reflects a finished preparation.
        MundoCoreTest.awaitPreparation();
        return activity;
    }

    private static MainMenuView menu(MAct activity) {
        return activity.findViewById(R.id.main_menu);
    }

    // Coordinates are in the menu's 360x680 layout units.
    private static void touch(MainMenuView menu, int action, float x, float y) {
        // Layout units become pixels by scaling and then shifting by the menu's offset. For
        // example, with scale 2 and offsetX 10, layout x 180 becomes pixel 370.
        MotionEvent event = MotionEvent.obtain(0, 0, action,
                menu.offsetX + x * menu.scale, menu.offsetY + y * menu.scale, 0);
        menu.dispatchTouchEvent(event);
        // MotionEvents come from a pool, so each one is returned once it has been dispatched.
        event.recycle();
    }

    private static void tap(MainMenuView menu, float x, float y) {
        touch(menu, MotionEvent.ACTION_DOWN, x, y);
        touch(menu, MotionEvent.ACTION_UP, x, y);
    }

    /**
     * Depth-first search that returns the first view of the type, the given view included, or null
     * when the tree holds none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void startShowsMenuRestoresSelectionAndOverlaysFirstPreparation() throws Exception {
        MAct first;
        // Holding MNative's lock blocks the preparation thread inside its synchronized engine
        // calls. This lets the overlay and its progress bar be checked while preparation is still
        // under way. Java locks are reentrant, so this thread still gets through any such calls it
        // makes itself.
        synchronized (MNative.class) {
            first = Robolectric.buildActivity(MAct.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(MundoCore.preparing);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.ProgressBar.class));
        }
        // Leaving the block lets preparation finish. Afterwards the overlay is gone and, with
        // nothing saved yet, the first package is selected.
        MundoCoreTest.awaitPreparation();
        assertTrue(MundoCore.engineReady);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(menu(first).getParent() instanceof SwipeTabsLayout);
        assertEquals(MainMenuView.packages[0], first.currentPackage);

        // The tap at layout (312, 246) moves the selection to index 1 and saves it. The second
        // activity shows this by starting on index 1 with the matching package.
        tap(menu(first), 312, 246);
        MAct next = start();
        assertEquals(1, menu(next).selectedIndex);
        assertEquals(MainMenuView.packages[1], next.currentPackage);
    }

    @Test
    public void swipeAndArrowsChooseEnabledVersions() throws Exception {
        MAct activity = start();
        MainMenuView menu = menu(activity);
        // Version 1 is disabled, so any move away from index 0 has to skip it.
        menu.setEnabledVersions(new boolean[] { true, false, true, true, true });

        // A leftward drag of 100 layout units from index 0 lands on index 2, passing over the
        // disabled 1. previousIndex keeps the index the slide starts from.
        touch(menu, MotionEvent.ACTION_DOWN, 230, 238);
        touch(menu, MotionEvent.ACTION_MOVE, 130, 238);
        touch(menu, MotionEvent.ACTION_UP, 130, 238);
        assertEquals(2, menu.selectedIndex);
        assertEquals(0, menu.previousIndex);
        assertEquals(MainMenuView.packages[2], activity.currentPackage);
        // The selection is stored in the activity's preferences under the menu's own key, so the
        // check looks only at the stored values.
        assertTrue(activity.getPreferences(0).getAll().containsValue(MainMenuView.packages[2]));
        assertTrue(menu.animationProgress < 1.0f);
        // A second swipe while the slide runs is ignored.
        touch(menu, MotionEvent.ACTION_DOWN, 230, 238);
        touch(menu, MotionEvent.ACTION_UP, 130, 238);
        assertEquals(2, menu.selectedIndex);
        // 400 ms of looper time lets the slide finish, and its end listener sets the progress to
        // exactly 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(1.0f, menu.animationProgress, 0.0f);

        // Tapping layout (48, 246) steps back from 2 to 0, again skipping the disabled 1. The
        // slide is let finish before the next tap, as a swipe during a running slide is ignored.
        tap(menu, 48, 246);
        assertEquals(0, menu.selectedIndex);
        assertEquals(MainMenuView.packages[0], activity.currentPackage);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // From 0, the same tap wraps round to the last entry, 4.
        tap(menu, 48, 246);
        assertEquals(4, menu.selectedIndex);
    }

    @Test
    public void buttonsActOnTheCurrentPackage() throws Exception {
        MAct activity = start();
        MainMenuView menu = menu(activity);
        String game = MainMenuView.packages[0];
        // Registers a launcher activity for the first package only. getLaunchIntentForPackage then
        // resolves that package, while packages[1] stays uninstalled for the last check.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = game;
        launcher.activityInfo.name = "Game";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(game), launcher);

        // Layout (82, 414) starts the game, (278, 414) stops it and (180, 414) opens its
        // app-details screen, as the intents and the shadowed ActivityManager show.
        tap(menu, 82, 414);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(game, started.getComponent().getPackageName());

        tap(menu, 278, 414);
        // The shadow records the package that was passed to killBackgroundProcesses.
        assertEquals(game, shadowOf(activity.getSystemService(ActivityManager.class)).getBackgroundPackage());

        tap(menu, 180, 414);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + game, details.getDataString());
        // A disabled centre button clears nothing.
        menu.setClearEnabled(false);
        tap(menu, 180, 414);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A game that isn't installed starts nothing.
        MAct.setCurrentPackage(activity, MainMenuView.packages[1]);
        tap(menu, 82, 414);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void longPressInsideTheCircle() throws Exception {
        MainMenuView menu = menu(start());
        boolean[] pressed = new boolean[1];
        menu.setOnLongClickListener(view -> pressed[0] = true);
        Duration timeout = Duration.ofMillis(ViewConfiguration.getLongPressTimeout());

        // A press at layout (180, 224) followed by a move of 46 units before the timeout fires no
        // long press. A press that stays put fires it once the timeout passes.
        touch(menu, MotionEvent.ACTION_DOWN, 180, 224);
        touch(menu, MotionEvent.ACTION_MOVE, 180, 270);
        // The long press is driven by the main looper's clock, so advancing that clock by the
        // system timeout is what would fire it.
        shadowOf(Looper.getMainLooper()).idleFor(timeout);
        assertFalse(pressed[0]);
        touch(menu, MotionEvent.ACTION_UP, 180, 270);

        touch(menu, MotionEvent.ACTION_DOWN, 180, 224);
        shadowOf(Looper.getMainLooper()).idleFor(timeout);
        assertTrue(pressed[0]);
    }

    @Test
    public void viewPublicCalls() throws Exception {
        MainMenuView menu = menu(start());
        // With 0 and 1 disabled, the selection moves from 0 to 2. A one-element array then leaves
        // it at 2.
        menu.setEnabledVersions(new boolean[] { false, false, true, true, true });
        assertEquals(2, menu.selectedIndex);
        menu.setEnabledVersions(new boolean[] { true });
        assertEquals(2, menu.selectedIndex);

        menu.setSelectedPackage(MainMenuView.packages[4]);
        assertEquals(MainMenuView.packages[4], menu.getSelectedPackage());
        // packages[0] is still disabled, so asking for it lands on index 2 instead.
        menu.setSelectedPackage(MainMenuView.packages[0]);
        assertEquals(2, menu.selectedIndex);

        // With every version disabled the index stays put, but getSelectedPackage returns null,
        // which MAct treats as no selection.
        menu.setEnabledVersions(new boolean[5]);
        assertEquals(2, menu.selectedIndex);
        assertNull(menu.getSelectedPackage());

        // setStats replaces the text of the first stat.
        String before = menu.stat1Text;
        menu.setStats(1, 2, 3, 4);
        assertFalse(before.equals(menu.stat1Text));
        menu.setClearEnabled(false);
        assertFalse(menu.clearEnabled);

        // withAlpha replaces the top byte with the given alpha clamped to 0..255, whatever the
        // colour's alpha was: 130 is 0x82, -5 gives 0 and 300 gives 0xFF.
        assertEquals(0x82112233, MainMenuView.withAlpha(0xFF112233, 130));
        assertEquals(0x00112233, MainMenuView.withAlpha(0xFF112233, -5));
        assertEquals(0xFF112233, MainMenuView.withAlpha(0x00112233, 300));
    }

    @Test
    public void failedPreparationShowsErrorWithRetry() throws Exception {
        // A folder where the engine file goes makes the preparation fail.
        File engine = MNative.engineFile(RuntimeEnvironment.getApplication());
        // mkdirs returns false when the path already exists, so this also proves the test starts
        // with no engine file.
        assertTrue(engine.mkdirs());
        ActivityController<MAct> controller = Robolectric.buildActivity(MAct.class).setup();
        MundoCoreTest.awaitPreparation();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View content = dialog.getWindow().getDecorView();
        // The dialog's first TextView carries the message of the preparation error.
        assertEquals("SDK engine could not load. The app provider must upload the matching engine.",
                find(content, TextView.class).getText().toString());

        // Pausing dismisses the dialog and resuming shows it again. The latest dialog is read
        // again after resume, since the shown one may be a new instance.
        controller.pause();
        assertFalse(dialog.isShowing());
        controller.resume();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        assertTrue(engine.delete());
        // With the folder removed, the dialog's button retries. Preparation then writes the engine
        // file and the dialog closes.
        find(dialog.getWindow().getDecorView(), Button.class).performClick();
        MundoCoreTest.awaitPreparation();
        assertNull(MundoCore.initError);
        assertTrue(MundoCore.engineReady);
        assertTrue(engine.isFile());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
