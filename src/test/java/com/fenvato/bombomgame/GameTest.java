/*
 * Robolectric tests that walk the game's screens in order: the launcher intent opens the welcome
 * screen, Start sends the intent that opens the play screen, the Go dialog begins a timed round,
 * and the round's end leads to the score screen. The helpers chain together: `launchWelcome` feeds
 * `clickStart`, whose captured intent `openPlay` uses to build the play screen. `clickGo` must
 * come before any coin or counter check, since nothing moves before Go. Time passes only when
 * `advance` or `idle` runs the main looper, so each check names exactly how many milliseconds have
 * elapsed.
 */
package com.fenvato.bombomgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Drives the game's screens as the launcher and the player would, on a 1200x1920 screen (scale 1.6875). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1200dp-h1920dp-mdpi")
public class GameTest {

    /**
     * The sixteen coin buttons in grid order, four per row; `visibleCoins` keeps this order, and
     * the row test reads index `row * 4 + 3` as the last coin of each row.
     */
    private static final int[] COINS = {R.id.btnA, R.id.btnB, R.id.btnC, R.id.btnD, R.id.btnE, R.id.btnF,
            R.id.btnG, R.id.btnH, R.id.btnI, R.id.btnJ, R.id.btnK, R.id.btnL, R.id.btnM, R.id.btnN, R.id.btnO, R.id.btnP};

    /**
     * Builds the intent the launcher itself would send, so the welcome screen sees a real main
     * launch with no extras.
     */
    private static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.fenvato.bombomgame");
    }

    private static ActivityController<WelcomeActivity> launchWelcome() {
        return Robolectric.buildActivity(WelcomeActivity.class, launcherIntent()).setup();
    }

    /**
     * Runs every main-looper task due within `ms` of simulated time, so timer ticks fire without
     * the test waiting in real time.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Clicks Start on a welcome screen opened by the given intent and returns the intent it sends. */
    private static Intent clickStart(ActivityController<WelcomeActivity> welcome) {
        WelcomeActivity activity = welcome.get();
        activity.findViewById(R.id.btnStart).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Reaches the play screen the way the player does, through Start on a freshly launched welcome
     * screen, so it receives the extras that welcome passes on.
     */
    private static ActivityController<PlayActivity> openPlay() {
        return Robolectric.buildActivity(PlayActivity.class, clickStart(launchWelcome())).setup();
    }

    /** Taps the middle of the view as a finger would, through the window's touch dispatch. */
    private static void tap(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the first child of the dialog's content frame, which is the root of the dialog's own
     * layout.
     */
    private static void clickGo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<View> visibleCoins(Activity play) {
        List<View> visible = new ArrayList<>();
        for (int id : COINS) {
            if (play.findViewById(id).getVisibility() == View.VISIBLE) visible.add(play.findViewById(id));
        }
        return visible;
    }

    private static void showAllCoins(Activity play) {
        for (int id : COINS) play.findViewById(id).setVisibility(View.VISIBLE);
    }

    /**
     * Returns the resource id the view's current drawable was inflated from. This lets tests tell
     * a gold coin from a silver one, or pick out the cover image.
     */
    private static int imageOf(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherOpensWelcomeWithVersionAndScaledStart() {
        WelcomeActivity welcome = launchWelcome().get();

        assertEquals("1.0", text(welcome, R.id.tvVersion));
        View start = welcome.findViewById(R.id.btnStart);
        assertEquals(93.75f, start.getX(), 0.01f); // 60 px offset centres the 1080-wide column
        // 1181.25 is 700 × 1.6875; likewise 93.75 minus the 60 px offset leaves 33.75, which is 20
        // × 1.6875.
        assertEquals(1181.25f, start.getY(), 0.01f);
        // Layout sizes are whole pixels while positions are floats, so width and height are
        // compared exactly.
        assertEquals(472, start.getLayoutParams().width);
        assertEquals(286, start.getLayoutParams().height);
    }

    @Test
    public void portalIdsReachPlayOnlyFromMainLaunch() {
        Intent portal = launcherIntent().putExtra("bbID", "42").putExtra("sessionKey", "key");
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class, portal).setup();
        Intent play = clickStart(welcome);
        assertEquals("42", play.getStringExtra("bbID"));
        assertEquals("key", play.getStringExtra("sessionKey"));

        // A non-MAIN intent on resume must leave the ids read earlier in place.
        welcome.get().setIntent(new Intent(Intent.ACTION_VIEW));
        welcome.pause().resume();
        assertEquals("42", clickStart(welcome).getStringExtra("bbID"));

        // A bare MAIN intent on resume resets both ids to empty strings rather than null, as the
        // next asserts show.
        welcome.get().setIntent(new Intent(Intent.ACTION_MAIN));
        welcome.pause().resume();
        play = clickStart(welcome);
        assertEquals("", play.getStringExtra("bbID"));
        assertEquals("", play.getStringExtra("sessionKey"));
    }

    @Test
    public void startOpensPlayBehindGoDialogAndNothingMovesBeforeGo() {
        ActivityController<WelcomeActivity> welcome = launchWelcome();
        Intent next = clickStart(welcome);
        assertEquals(PlayActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.get().isFinishing());

        PlayActivity play = Robolectric.buildActivity(PlayActivity.class, next).setup().get();
        Dialog go = ShadowDialog.getLatestDialog();
        assertTrue(go.isShowing());
        // The Go dialog cannot be dismissed by touching outside it, so Go is the only way into the
        // round.
        assertFalse(shadowOf(go).isCancelableOnTouchOutside());
        // Three seconds with no coin and a full "15" show that neither the coin timer nor the
        // countdown has started yet.
        advance(3000);
        assertTrue(visibleCoins(play).isEmpty());
        assertEquals("15", text(play, R.id.etCounter));
    }

    @Test
    public void goStartsRoundThatMovesTheCoinEachSecond() {
        ActivityController<PlayActivity> round = openPlay();
        PlayActivity play = round.get();
        clickGo();

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, visibleCoins(play).size());
        assertTrue(shadowOf((android.media.SoundPool) ReflectionHelpers.getField(play, "mSoundPool"))
                .wasResourcePlayed(R.raw.bg_music));
        assertEquals("14", text(play, R.id.etCounter)); // 14.985 s left
        // Making all sixteen coins visible shows the next tick, because a tick leaves exactly one
        // visible. At 500 ms nothing has ticked; at 1000 ms the tick hides the rest and the
        // counter drops from 14.985 to 13.985, shown as "13".
        showAllCoins(play);
        advance(500);
        assertEquals(16, visibleCoins(play).size());
        advance(500);
        assertEquals(1, visibleCoins(play).size());
        assertEquals("13", text(play, R.id.etCounter));

        round.pause().stop().destroy(); // the player leaves mid-round: nothing may go on
        // After destroy, neither coins nor counter change over a full round's worth of time, so
        // every timer must stop with the activity.
        showAllCoins(play);
        advance(15000);
        assertEquals(16, visibleCoins(play).size());
        assertEquals("13", text(play, R.id.etCounter));
    }

    @Test
    public void goldAddsOneSilverTakesTwoAndScoreStaysAtLeastZero() {
        // Both silver outcomes are needed: one at score below 2, where the result clamps to 0, and
        // one at 2 or more, where it drops by 2. Coin colour is chosen by the game, so rounds
        // repeat until both occur, up to 60 rounds.
        boolean clamped = false, subtracted = false;
        for (int round = 0; !(clamped && subtracted); round++) {
            assertTrue("no silver coin came at every score", round < 60);
            PlayActivity play = openPlay().get();
            clickGo();
            int score = 0;
            boolean gold = true;
            // Clicks each shown coin until the first non-gold one. For example, gold, gold, silver
            // gives 1, 2, then 0; gold then silver gives 1, then max(0, -1) = 0.
            while (gold) {
                View coin = visibleCoins(play).get(0);
                gold = imageOf(play, coin.getId()) == R.drawable.ic_gold_coin;
                if (!gold) {
                    clamped |= score < 2;
                    subtracted |= score >= 2;
                }
                score = gold ? score + 1 : Math.max(0, score - 2);
                // Clicking replaces the coin, so the next pass reads the newly visible one.
                coin.performClick();
                assertEquals("" + score, text(play, R.id.etScore));
            }
        }
    }

    @Test
    public void roundEndsAtFifteenSecondsThenCoverOpensScoreScreen() {
        PlayActivity play = openPlay().get();
        clickGo();
        advance(15000);
        assertEquals("0", text(play, R.id.etCounter));
        // After 15 s the counter reads "0". The touch-dispatched tap goes to the cover on top, so
        // the score stays at 0 and the hp_score below is 0.
        tap(play, visibleCoins(play).get(0)); // a late tap lands on the cover, not the coin below
        // All coins stay visible a second later, so the coin timer has stopped with the round.
        showAllCoins(play);
        advance(1000);
        assertEquals(16, visibleCoins(play).size());

        ImageView cover = play.findViewById(R.id.ivCovers);
        assertEquals(View.VISIBLE, cover.getVisibility());
        int image = imageOf(play, R.id.ivCovers);
        // The cover picks one of the six cny images; the range check relies on their resource ids
        // being in order.
        assertTrue(image >= R.drawable.iv_cny_1 && image <= R.drawable.iv_cny_6);
        // The cover ignores clicks for its first second, then enables, so a tap at the round's end
        // cannot skip straight to the score screen.
        assertFalse(cover.isEnabled());
        advance(1000);
        assertTrue(cover.isEnabled());

        cover.performClick();
        Intent finished = shadowOf(play).getNextStartedActivity();
        assertEquals(FinishedActivity.class.getName(), finished.getComponent().getClassName());
        assertEquals(0, finished.getIntExtra("hp_score", -1));
        assertEquals("", finished.getStringExtra("bbID"));
        assertEquals("", finished.getStringExtra("sessionKey"));
    }

    @Test
    public void cancelEndsRoundAtOnce() {
        PlayActivity play = openPlay().get();
        clickGo();
        advance(3000);
        String left = text(play, R.id.etCounter);
        // Cancel shows the cover at once. Five seconds later the counter reads as before and all
        // coins stay shown, so both timers stopped on cancel.
        play.findViewById(R.id.btnCancel).performClick();
        assertEquals(View.VISIBLE, play.findViewById(R.id.ivCovers).getVisibility());
        showAllCoins(play);
        advance(5000);
        assertEquals(left, text(play, R.id.etCounter));
        assertEquals(16, visibleCoins(play).size());
    }

    @Test
    public void scoreScreenReturnsHomeWithoutPortalIds() {
        // Empty ids, as after a main launch, mean no portal to hand the score to.
        Intent intent = new Intent().putExtra("hp_score", 7).putExtra("bbID", "").putExtra("sessionKey", "");
        FinishedActivity finished = Robolectric.buildActivity(FinishedActivity.class, intent).setup().get();
        assertEquals("7", text(finished, R.id.tvHPTransfer));
        assertEquals(R.drawable.ic_cancel, imageOf(finished, R.id.ibTransfer));

        finished.findViewById(R.id.ibTransfer).performClick();
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(finished).getNextStartedActivity().getComponent().getClassName());
        assertTrue(finished.isFinishing());

        // With the id extras absent altogether, the button still shows the cancel image.
        finished = Robolectric.buildActivity(FinishedActivity.class, new Intent().putExtra("hp_score", 3)).setup().get();
        assertEquals(R.drawable.ic_cancel, imageOf(finished, R.id.ibTransfer));
    }

    @Test
    public void scoreScreenHandsScoreToPortal() {
        Intent intent = new Intent().putExtra("hp_score", 7).putExtra("bbID", "42").putExtra("sessionKey", "key");
        FinishedActivity finished = Robolectric.buildActivity(FinishedActivity.class, intent).setup().get();
        assertEquals(R.drawable.ic_hp_transfer, imageOf(finished, R.id.ibTransfer));

        finished.findViewById(R.id.ibTransfer).performClick();
        Intent portal = shadowOf(finished).getNextStartedActivity();
        assertEquals("com.fenvato.fenvato.android.game.SUMMARY", portal.getAction());
        assertEquals("com.fenvato.fenvato", portal.getPackage());
        // The intent names the action and the package but no component, so the system resolves the
        // receiving screen inside that package.
        assertNull(portal.getComponent());
        assertEquals("42", portal.getStringExtra("bbID"));
        assertEquals("key", portal.getStringExtra("sessionKey"));
        assertEquals(7, portal.getIntExtra("bbGameScore", -1));
        assertEquals("1", portal.getStringExtra("bbGameID"));
    }

    @Test
    public void coinButtonsAreSquareAndRowsFollowThem() {
        // A coin button makes its height equal to its width on every layout and reports the new
        // size to its listener. For example, 100 × 60 becomes 100 × 100, and 80 × 200 becomes 80 ×
        // 80.
        RectImageButton button = new RectImageButton(RuntimeEnvironment.getApplication());
        int[] told = new int[2];
        button.setSizeChangeListener((w, h, oldw, oldh) -> { told[0] = w; told[1] = h; });
        button.layout(0, 0, 100, 60);
        assertEquals(100, button.getHeight());
        assertEquals(100, told[1]);
        button.layout(0, 0, 80, 200);
        assertEquals(80, button.getHeight());

        PlayActivity play = openPlay().get();
        int[] rows = {R.id.LLFirstPart, R.id.LLSecondPart, R.id.LLThirdPart, R.id.LLFourthPart};
        for (int row = 0; row < 4; row++) {
            View last = play.findViewById(COINS[row * 4 + 3]);
            assertEquals(last.getWidth(), last.getHeight());
            // Each row is laid out 5 px taller than its square coins.
            assertEquals(last.getHeight() + 5, play.findViewById(rows[row]).getLayoutParams().height);
        }
    }
}
