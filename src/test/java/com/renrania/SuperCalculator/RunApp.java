package com.renrania.SuperCalculator;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start under Robolectric, its host here: starts MainActivity as the launcher does,
 * presses the keys named in -Dkeys (space-separated labels as they appear on the keys), and prints
 * the expression and result lines after each "=" and at the end, then the lines the app logged.
 * <pre>mvn -q test -Dtest=RunApp -Dkeys="1 + 2 ="</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws InterruptedException {
        MainActivity activity = start();
        String keys = System.getProperty("keys", "").trim();
        for (String key : keys.isEmpty() ? new String[0] : keys.split(" +")) {
            press(activity, key);
            if (key.equals("=") || key.equals("AC")) {
                awaitResult(activity);
            }
            if (key.equals("=")) {
                show(activity);
            }
        }
        show(activity);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println("log " + item.tag + ": " + item.msg);
        }
    }

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Turns the pager to the page that holds the key and taps it there.
     */
    static void press(MainActivity activity, String label) {
        ViewPager pager = activity.findViewById(R.id.pager);
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page, false);
            idle();
            GridView grid = currentPage(pager);
            ListAdapter keys = grid.getAdapter();
            for (int position = 0; position < keys.getCount(); position++) {
                if (keys.getItem(position).equals(label)) {
                    grid.setSelection(position);
                    idle();
                    grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position,
                            keys.getItemId(position));
                    idle();
                    return;
                }
            }
        }
        throw new IllegalArgumentException("No key " + label);
    }

    /**
     * The page the pager shows: the child laid out where the pager has scrolled to.
     */
    static GridView currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return (GridView) pager.getChildAt(i);
            }
        }
        throw new IllegalStateException("No page shown");
    }

    /**
     * Waits, a few seconds at most, until the calculation started by "=" (or cancelled by "AC") has ended.
     */
    static void awaitResult(MainActivity activity) throws InterruptedException {
        for (int i = 0; i < 500 && activity.evaluator != null; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void show(MainActivity activity) {
        System.out.println("expression: " + text(activity, R.id.expression));
        System.out.println("result: " + text(activity, R.id.result));
    }
}
