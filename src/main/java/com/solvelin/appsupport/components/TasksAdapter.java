/*
 * Turns a list of tab items into one button view per item and fills a ListView with them. Clicking
 * a button reports the item's position to OnSelectListener. setListView must be called before
 * notifyDataSetChanged, which rebuilds the whole list from items each time.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseActivityTab;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;

public class TasksAdapter<T extends TabbedBaseActivityTab> {
    static final int itemResourceId = R.layout.item_task;

    Context context;
    protected OnSelectListener onSelectFunc;
    protected ArrayList<T> items;
    ListView<View> listView;


    public TasksAdapter(Context context, ArrayList<T> items, OnSelectListener onSelectFunc) {
        this.context = context;
        this.items = items;
        this.onSelectFunc = onSelectFunc;
    }

    /**
     * The view is inflated without a parent. The click listener captures the position as it was
     * when the list was rebuilt.
     */
    private View newItemView(final int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(itemResourceId, null, false);

        TabbedBaseActivityTab item = items.get(position);

        MaterialButton button = itemView.findViewById(R.id.labelButton);
        button.setText(items.get(position).name);
        button.setIconResource(item.iconResId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSelectFunc.onSelect(position);
            }
        });

        return itemView;
    }

    /**
     * All views are removed and recreated for every item. Changes the caller makes to the shared
     * items list appear only after this call.
     */
    public void notifyDataSetChanged() {
        listView.removeAllItems();
        for(int i=0; i<items.size(); i++)
            listView.addItem(newItemView(i));
    }

    public void setListView(ListView<View> listView) {
        this.listView = listView;
    }

    public interface OnSelectListener {
        void onSelect(int position);
    }
}
