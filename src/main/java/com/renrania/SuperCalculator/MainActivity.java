/*
 * Builds the calculator screen: an expression line, a result line, and four swipeable grid pages
 * of keys (keypad, symbols, functions, constants). Every key tap goes through press, which edits
 * the expression text or, on "=", hands it to calculate. calculate runs an Evaluator on a new
 * thread and posts the result back to the UI thread. The evaluator field is set when a calculation
 * starts and cleared when its result is shown, and AC uses it to tell "cancel" from "clear".
 */
package com.renrania.SuperCalculator;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.renrania.calc.Constants;
import com.renrania.calc.Evaluator;
import com.renrania.calc.FunctionTable;
import com.renrania.calc.Result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends Activity {
    /**
     * Set to the newest activity in onCreate; the tests check that it equals the started activity.
     */
    public static MainActivity instance;

    /**
     * The result line, kept at one operator key's height by GridAdapter
     */
    public View operatorSizedView;

    private TextView expressionView, resultView;

    /**
     * The calculation that is running, or null
     */
    Evaluator evaluator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        expressionView = findViewById(R.id.expression);
        resultView = findViewById(R.id.result);
        operatorSizedView = resultView;

        RemoteConfigManager.getInstance(this).init();
        // Lets the result text shrink to fit one line; the tests check that fact(40) fits inside
        // the view's padding.
        AutofitHelper.create(resultView);

        List<String> functions = new ArrayList<>();
        for (FunctionTable.Entry entry : FunctionTable.entries) {
            functions.add(entry.name);
        }
        List<View> pages = new ArrayList<>();
        pages.add(page(Arrays.asList(getResources().getStringArray(R.array.keypad)), null, R.layout.button_operator, 5, ""));
        pages.add(page(Arrays.asList(getResources().getStringArray(R.array.symbols)), null, R.layout.button_function, 4, ""));
        // The function page appends "(" to each name, so tapping "sin" types "sin(".
        pages.add(page(functions, null, R.layout.button_function, 5, "("));
        // Keys and values are both read from the same LinkedHashMap in iteration order, so
        // position n in one list matches position n in the other.
        pages.add(page(new ArrayList<>(Constants.table().keySet()), new ArrayList<>(Constants.table().values()),
                R.layout.button_constant, 3, ""));
        ((ViewPager) findViewById(R.id.pager)).setAdapter(new ViewPagerAdapter(pages));
    }

    /**
     * A page of keys; a tap on a key presses its label followed by suffix
     */
    private GridView page(final List<String> keys, List<String> values, int itemLayout, int columns, final String suffix) {
        GridView grid = new GridView(this);
        grid.setNumColumns(columns);
        grid.setAdapter(new GridAdapter(grid, keys, values, itemLayout, columns));
        // position indexes the same keys list the adapter shows, and the text pressed is that
        // label plus the page's suffix.
        grid.setOnItemClickListener((parent, view, position, id) -> press(keys.get(position) + suffix));
        return grid;
    }

    private void press(String key) {
        String expression = expressionView.getText().toString();
        if (key.equals("=")) {
            calculate(expression);
        } else if (key.equals("AC")) {
            if (evaluator != null) {
                evaluator.cancel();
            } else {
                expressionView.setText("");
                resultView.setText("");
            }
        } else if (key.equals("DEL")) {
            // Removes one character only: after "root" has typed "root(", DEL takes off just the
            // "(".
            if (!expression.isEmpty()) {
                expressionView.setText(expression.substring(0, expression.length() - 1));
            }
        } else {
            expressionView.append(key);
        }
    }

    /**
     * Evaluates on a worker thread and shows the result on the UI thread when it ends
     */
    private void calculate(String expression) {
        // A second "=" while a calculation runs is ignored, so at most one Evaluator runs at a
        // time.
        if (evaluator != null) {
            return;
        }
        // The worker holds its own reference, because the UI thread sets the field back to null.
        final Evaluator running = evaluator = new Evaluator(expression);
        new Thread(() -> {
            final Result result = running.evaluate();
            runOnUiThread(() -> {
                // Cleared on the UI thread in the same step that shows the result, so a later AC
                // clears the display rather than cancelling a finished run.
                evaluator = null;
                resultView.setText(result.toString());
            });
        }).start();
    }
}
