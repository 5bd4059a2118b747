package com.zalvotec.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * No adapter is created at construction; call setAdapter or createAdapter first. add, remove,
 * clear, setItems and getItems dereference the adapter; only size and get handle its absence.
 */
public abstract class GeneralVGridScrollable<T,U> extends GridView implements GeneralList<T,U,T> {

    protected GeneralAdapter adapter = null;
    protected GeneralListener<T> itemEventListener = null;
    protected Context context;

    public GeneralVGridScrollable(Context context) {
        super(context);
        init(context, null, 0);
    }

    public GeneralVGridScrollable(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public GeneralVGridScrollable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Called from the constructor, so an onCreateEmptyNotification override runs before the
     * subclass's own fields are initialised.
     */
    private void init(Context ctx, AttributeSet attrs, int defStyle) {
        if (ctx==null)
            throw new IllegalArgumentException("Context cannot be null");

        context = ctx;

        String notificationText = onCreateEmptyNotification();
        if (notificationText!=null) {
            emptyLabel = new TextView(ctx);
            emptyLabel.setText(notificationText);
        }
    }

    /**
     * Keeps its own reference so the item methods act on the adapter passed in.
     */
    public void setAdapter(GeneralAdapter adapter) {
        super.setAdapter(adapter);
        this.adapter = adapter;
    }

    public GeneralAdapter createAdapter() {
        adapter = new GeneralAdapter();
        super.setAdapter(adapter);
        return adapter;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Refreshing here places the empty label now that the grid sits inside its parent.
        refresh();
    }

    public void setOnItemClickListener(final GeneralListener<T> itemEventListener) {
        this.itemEventListener = itemEventListener;

        // In order to have onCreateSelectionListenerTriggers being called for all existing views,
        // before first view recycling, we go manually through all the children views.
        // Later after views will be created and recycled, it's going to be called automatically by
        // Adapter.
        if (adapter!=null && adapter.items!=null) {
            for (int i=0; i<adapter.items.size(); i++) {
                final View child = getChildAt(i);
                // items without a created child view get their triggers from the adapter later
                if (child==null)
                    continue;
                final U viewHolder = (U) child.getTag();
                onCreateSelectionListenerTriggers(viewHolder, getFirstVisiblePosition() + i);
            }
        }

        // Translates the clicked position into the item at that index before calling the
        // GeneralListener.
        super.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                GeneralVGridScrollable.this.itemEventListener.onEvent(adapter.items.get(position));
            }

        });
    }

    @Override
    public T get(final int pos) {
        if (pos>=0 && pos<size())
            return adapter.items.get(pos);
        return null;
    }

    public List<T> getItems() {
        return adapter.items;
    }

    @Override
    public void add(T item) {
        adapter.items.add(item);
        refresh();
    }

    @Override
    public void add(int position, T item) {
        adapter.items.add(position, item);
        refresh();
    }


    @Override
    public void setItems(List<T> items) {
        // Adopts the caller's list by reference, so later add and remove calls modify that list.
        adapter.items = items;
        refresh();
    }

    @Override
    public void remove(T item) {
        // Removes the first element equal to item. With T = Integer, an int argument selects
        // remove(int pos) instead.
        adapter.items.remove(item);
        refresh();
    }

    @Override
    public void remove(int pos) {
        adapter.items.remove(pos);
        refresh();
    }

    @Override
    public void clear() {
        adapter.items.clear();
        refresh();
    }

    @Override
    public int size() {
        if (adapter==null)
            return 0;
        return adapter.items.size();
    }


    /**
     * Refreshes the view (updates the view ... unsurprisingly)
     */
    protected void refresh() {
        if (adapter!=null)
            adapter.notifyDataSetChanged();
        // Runs even without an adapter, so the empty label follows every item change.
        updateEmptyLabelVisibility();
    }


    // ********************************** NO DATA LABEL **********************************

    TextView emptyLabel = null;

    /**
     * Called once at creation. If text is returned, it is shown in a TextView added to the parent
     * while the grid is empty. Otherwise (by default) null will be returned.
     */
    public String onCreateEmptyNotification() {
        return null;
    }

    /**
     * The label is added to the grid's parent, which must be a ViewGroup. The grid is GONE while
     * the label shows, and VISIBLE otherwise. The getParent checks make repeated calls no-ops.
     */
    private void updateEmptyLabelVisibility() {
        if (emptyLabel==null)
            return;

        if (size()>0) {
            if (emptyLabel.getParent()!=null) {
                ((ViewGroup) getParent()).removeView(emptyLabel);
                setVisibility(View.VISIBLE);
            }

        } else {
            if (emptyLabel.getParent()==null) {
                ((ViewGroup) getParent()).addView(emptyLabel);
                setVisibility(View.GONE);
            }
        }
    }

    // ********************************** ITEM VIEWS **********************************

    /**
     * Called once to create the all the objects that keep track of Item Presentation View;
     * Could include elements like TextView, CheckBox, etc ...
     * This method is called for each newly inflated item view; recycled views reuse the object.
     *
     * @param view it is the view, which should later on be updated with data of the item
     * @return returns the object that will keep track of potentionally multiple views that compose the
     * presentation of the item)
     */
    public abstract U onCreateItemView(View view);

    /**
     * @return the id of the layout resource, which is going to be inflated for each item in this grid
     */
    public abstract int onCreateItemResourceId();

    public abstract void onUpdateView(U holder, T itemValue, int itemPosition);

    /**
     * Does nothing by default. Override to attach per-item listeners to the holder's views.
     */
    public void onCreateSelectionListenerTriggers(U itemViewPresenter, int itemPosition) {

    }

    // ********************************* INNER CLASSES ****************************************

    public class GeneralAdapter extends BaseAdapter {
        /**
         * Starts empty. It becomes null only through setItems(null).
         */
        public List<T> items = new ArrayList<>();

        @Override
        public int getCount() {
            if (items != null) {
                return items.size();
            }
            return 0;
        }

        @Override
        public T getItem(int position) {
            if (position >= 0 && position < getCount()) {
                return items.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        public View getView(final int position, View convertView, final ViewGroup parent) {
            U itemViewPresenter;

            // Only freshly inflated views get onCreateItemView. They get triggers only if a click
            // listener is already set, using the position at inflation time.
            if (convertView==null) {
                convertView = LayoutInflater.from(context).inflate(onCreateItemResourceId(), null);
                itemViewPresenter = onCreateItemView(convertView);
                convertView.setTag(itemViewPresenter);
                if (itemEventListener!=null)
                    onCreateSelectionListenerTriggers(itemViewPresenter, position);
            } else {
                itemViewPresenter = (U) convertView.getTag();
            }

            // Runs for every bind, new or recycled, so all per-item state must be set here.
            onUpdateView(itemViewPresenter, getItem(position), position);

            return convertView;
        }

    }

}
