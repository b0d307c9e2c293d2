/*
 * Robolectric tests that drive MainActivity through RunApp. start brings up the activity, press
 * finds a key by its label on whichever page holds it, and awaitResult polls until the evaluator
 * field is cleared. The tests cover the layout and key sizes, a logged config flag, text autofit,
 * key input, pager paging, and AC cancelling a long calculation.
 */
package com.renrania.SuperCalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Labels are split on single spaces; RunApp.press throws if no key has the exact label.
     */
    private static void keys(MainActivity activity, String labels) {
        for (String label : labels.split(" ")) {
            RunApp.press(activity, label);
        }
    }

    @Test
    public void startShowsTheDisplayAndTheKeypad() {
        MainActivity activity = RunApp.start();
        assertSame(activity, MainActivity.instance);
        assertTrue(activity.findViewById(R.id.expression).isShown());
        assertTrue(activity.findViewById(R.id.result).isShown());
        ViewPager pager = activity.findViewById(R.id.pager);
        // One page each for keypad, symbols, functions and constants, as added in onCreate.
        assertEquals(4, pager.getAdapter().getCount());
        GridView keypad = RunApp.currentPage(pager);
        assertTrue(keypad.isShown());
        // Five rows of the five-column keypad are all laid out at once.
        assertEquals(25, keypad.getChildCount());
    }

    @Test
    public void remoteConfigFlagIsLoggedFromTheDefaults() {
        RunApp.start();
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SuperCalculator")) {
            // Passes if any log line under the tag matches exactly; |= keeps a match once it has
            // been found.
            logged |= item.msg.equals("launch_ad_showfalse");
        }
        assertTrue(logged);
    }

    @Test
    public void longResultIsShrunkToFitItsLine() throws Exception {
        MainActivity activity = RunApp.start();
        TextView result = (TextView) activity.findViewById(R.id.result);
        float fullSize = result.getTextSize();
        // The function key adds "(", so these keys type "fact(40)".
        keys(activity, "fact 4 0 ) =");
        RunApp.awaitResult(activity);
        // Lets the main looper run what the new text queued, so sizes are read after it.
        RunApp.idle();
        // Scientific form with 11 significant digits: precision 10, plus the leading digit.
        assertEquals("8.1591528325E47", result.getText().toString());
        assertTrue(result.getTextSize() < fullSize);
        float width = result.getPaint().measureText(result.getText().toString());
        assertTrue(width <= result.getWidth() - result.getPaddingLeft() - result.getPaddingRight());
    }

    @Test
    public void keysOnEveryPageReachTheExpression() {
        MainActivity activity = RunApp.start();
        keys(activity, "7 π root c DEL");
        // The keys type "7", "π", "root(" and "c"; DEL then removes only the "c".
        assertEquals("7πroot(", RunApp.text(activity, R.id.expression));
    }

    @Test
    public void keysShareTheGridHeight() {
        MainActivity activity = RunApp.start();
        ViewPager pager = activity.findViewById(R.id.pager);
        GridView keypad = RunApp.currentPage(pager);
        int keyHeight = keypad.getChildAt(0).getHeight();
        // Five rows of keys must fit within the grid's height.
        assertTrue(keyHeight > 0 && keyHeight * 5 <= keypad.getHeight());
        assertEquals(keyHeight, keypad.getChildAt(24).getHeight());
        // GridAdapter gives the result line the same height as a key.
        assertEquals(keyHeight, activity.operatorSizedView.getLayoutParams().height);
        pager.setCurrentItem(3, false);
        RunApp.idle();
        GridView constants = RunApp.currentPage(pager);
        // Seven constants in three columns make three rows, so each key gets a third of the grid's
        // height.
        assertEquals(constants.getHeight() / 3, constants.getChildAt(0).getHeight());
        // The qualifier applies to activities started afterwards, so the fresh start below is laid
        // out in landscape.
        RuntimeEnvironment.setQualifiers("+land");
        GridView turned = RunApp.currentPage((ViewPager) RunApp.start().findViewById(R.id.pager));
        assertTrue(turned.getChildAt(0).getHeight() * 5 <= turned.getHeight());
    }

    @Test
    public void pagesComeAndGoAsThePagerTurns() {
        MainActivity activity = RunApp.start();
        ViewPager pager = activity.findViewById(R.id.pager);
        GridView keypad = RunApp.currentPage(pager);
        pager.setCurrentItem(3, false);
        RunApp.idle();
        // Turning away detaches the keypad, and turning back must show the same GridView object
        // again.
        assertNull(keypad.getParent());
        pager.setCurrentItem(0, false);
        RunApp.idle();
        assertSame(keypad, RunApp.currentPage(pager));
    }

    @Test(timeout = 20000)
    public void acCancelsARunningCalculationThenClears() throws Exception {
        MainActivity activity = RunApp.start();
        // prime(100000000) runs long enough that evaluator is still set right after "=".
        keys(activity, "prime 1 0 0 0 0 0 0 0 0 ) =");
        assertNotNull(activity.evaluator);
        // Ignored, because a calculation is already running.
        RunApp.press(activity, "=");
        // This first AC only cancels, so the expression is still on screen afterwards.
        RunApp.press(activity, "AC");
        RunApp.awaitResult(activity);
        assertEquals("The calculation was cancelled", RunApp.text(activity, R.id.result));
        assertEquals("prime(100000000)", RunApp.text(activity, R.id.expression));
        // With nothing running, this AC clears both lines.
        RunApp.press(activity, "AC");
        assertEquals("", RunApp.text(activity, R.id.expression));
        assertEquals("", RunApp.text(activity, R.id.result));
    }
}
