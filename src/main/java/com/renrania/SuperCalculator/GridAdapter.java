/*
 * Supplies grid cells labelled from primaryItems, with an optional second label from
 * secondaryItems at the same position, and sizes each cell's height to the grid height divided by
 * the columns value. Inflation and the operator-sized view both come from MainActivity.instance,
 * so that activity must exist before the grid asks for views. Cells reuse views through a
 * ViewHolder stored in the view's tag.
 */
package com.renrania.SuperCalculator;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.List;

public class GridAdapter extends BaseAdapter {
    private List<String> primaryItems, secondaryItems;

    /**
     * The first nonzero height of this adapter's grid
     */
    private int cachedHeight;

    /**
     * Cached layout params of the view that is kept at the operator button height
     */
    private ViewGroup.LayoutParams buttonLayoutParams;

    private int columns, itemLayout;
    private GridView gridView;

    public GridAdapter(GridView gridView, List<String> primaryItems, List<String> secondaryItems, int itemLayout, int columns) {
        super();
        this.primaryItems = primaryItems;
        this.secondaryItems = secondaryItems;
        this.gridView = gridView;
        this.itemLayout = itemLayout;
        this.columns = columns;
    }

    @Override
    public int getCount() {
        // The count follows primaryItems only, so secondaryItems, when given, needs at least as
        // many entries.
        return primaryItems.size();
    }

    @Override
    public Object getItem(int position) {
        return primaryItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A recycled view already holds its ViewHolder in its tag, so lookups by id happen only on
        // first inflation.
        if (convertView == null) {

            convertView = LayoutInflater.from(MainActivity.instance).inflate(itemLayout, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.title = convertView.findViewById(R.id.text_item);
            // The subtitle is looked up only when a second list exists; both here and below it is
            // left alone otherwise.
            if (secondaryItems != null) {
                viewHolder.subtitle = convertView.findViewById(R.id.text_vice_item);
            }
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.title.setText(primaryItems.get(position));
        if (secondaryItems != null) {
            viewHolder.subtitle.setText(secondaryItems.get(position));
        }

        // Cache the grid height once so the items split it evenly
        if (cachedHeight == 0) {
            cachedHeight = gridView.getHeight();
        }

        // Example: a grid 800px high with columns 4 gives cells 200px high.
        convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                cachedHeight / columns));

        // Only the operator-button grid keeps operatorSizedView at the same cell height;
        // setLayoutParams runs only when the height differs, avoiding a new layout request on
        // every getView.
        if (itemLayout == R.layout.button_operator) {
            if (buttonLayoutParams == null)
                buttonLayoutParams = MainActivity.instance.operatorSizedView.getLayoutParams();
            if (buttonLayoutParams.height != cachedHeight / columns) {
                buttonLayoutParams.height = cachedHeight / columns;
                MainActivity.instance.operatorSizedView.setLayoutParams(buttonLayoutParams);
            }
        }

        return convertView;
    }

    private class ViewHolder {
        TextView title;
        TextView subtitle;
    }
}
