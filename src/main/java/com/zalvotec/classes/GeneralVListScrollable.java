package com.zalvotec.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvotec.debug.D;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Vertical list of items.
 * </p>
 * <p>
 * Generic parameters description:
 * <ul>
 * <li>T - is the class type of Items in the List</li>
 * <li>U - is the class type of the object that keeps track of the views of one item</li>
 * </ul>
 * </p>
 */
public abstract class GeneralVListScrollable<T,U> extends ListView implements GeneralList<T,U,T> {

        /**
         * Unlike the grid, the list builds and installs its own adapter in init, so the item
         * methods work right after construction.
         */
        protected GeneralAdapter adapter = null;
        public List<T> items = null;
        protected GeneralListener<T> itemEventListener = null;
        protected Context context;

        public GeneralVListScrollable(Context context) {
            super(context);
            init(context, null, 0);
        }

        public GeneralVListScrollable(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(context, attrs, 0);
        }

        public GeneralVListScrollable(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init(context, attrs, defStyle);
        }

        /**
         * Read once in init. Later changes to what onCreateItemResourceId returns are not picked
         * up.
         */
        int listItemResource = 0;

        /**
         * Called from the constructors, so the onCreate* overrides run before the subclass's own
         * fields are initialised.
         */
        private void init(Context context, AttributeSet attrs, int defStyle) {
            if (context==null)
                throw new IllegalArgumentException("Context can not be null!");

            this.context = context;
            items = new ArrayList<T>();
            adapter = new GeneralAdapter();
            setAdapter(adapter);

            listItemResource = onCreateItemResourceId();
            // Replaces the "Nothing here" initial value, which is already assigned by the time
            // init runs. A label exists only if the hook returns non-null.
            emptyNotification = onCreateEmptyNotification();
            if (emptyNotification!=null) {
                emptyLabel = new TextView(context);
                emptyLabel.setText(emptyNotification);
            }

        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Only places or removes the empty label; item views are not re-bound here.
            updateEmptyLabelVisibility();
        }

        public void setOnItemClickListener(final GeneralListener<T> itemEventListener) {
            this.itemEventListener = itemEventListener;

            // In order to have onCreateSelectionListenerTriggers being called for all existing views,
            // before first view recycling, we go manually through all the children views.
            // Later after views will be created and recycled, it's going to be called automatically by
            // Adapter.
            for (int i=0; i<items.size(); i++) {
                final View child = getChildAt(i);
                // items without a created child view get their triggers from the adapter later
                if (child==null)
                    continue;
                final U viewHolder = (U) child.getTag();
                onCreateSelectionListenerTriggers(viewHolder, getFirstVisiblePosition() + i);
            }

            super.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    D.i("original");
                    // The clicked position indexes items directly, so it must match the list
                    // order.
                    GeneralVListScrollable.this.itemEventListener.onEvent(items.get(position));
                }

            });
        }

        /**
         * clear, add and remove change the backing list and notify the adapter. The empty label
         * catches up on the next refresh() or setItems.
         */
        public void clear() {
            items.clear();
            adapter.notifyDataSetChanged();
        }

        public void add(T item) {
            items.add(item);
            adapter.notifyDataSetChanged();
        }

        public void add(int location, T item) {
            items.add(location, item);
            adapter.notifyDataSetChanged();
        }

        /**
         * Adopts the caller's list by reference, then refreshes. Later add and remove calls modify
         * that same list.
         */
        public void setItems(List<T> items) {
            this.items = items;
            refresh();
        }

        public void remove(T item) {
            items.remove(item);
            adapter.notifyDataSetChanged();
        }

        public void remove(int location) {
            items.remove(location);
            adapter.notifyDataSetChanged();
        }

        /**
         * Returns 0 when items is null, so get returns null for any position.
         */
        public int size() {
            if (items!=null)
                return items.size();
            return 0;
        }

        @Override
        public T get(final int pos) {
            if (pos>=0 && pos<size())
                return items.get(pos);
            return null;
        }


        /**
         * Refreshes the view (updates the view ... unsurprisingly)
         */
        protected void refresh() {
            adapter.notifyDataSetChanged();
            updateEmptyLabelVisibility();
        }


        // ********************************** NO DATA LABEL **********************************

        String emptyNotification = "Nothing here";

        TextView emptyLabel = null;

        /**
         * Called once at creation. If text is returned, it is shown in a TextView added to the parent
         * while the list is empty. Otherwise (by default) null will be returned.
         */
        public String onCreateEmptyNotification() {
            return null;
        }

        /**
         * The label goes into the parent, which must be a ViewGroup. The list is GONE while the
         * label shows, and VISIBLE otherwise. The getParent checks keep repeated calls from adding
         * or removing it twice.
         */
        private void updateEmptyLabelVisibility() {
            if (emptyLabel==null)
                return;

            if (items.size()>0 && emptyLabel.getParent()!=null) {
                ((ViewGroup) getParent()).removeView(emptyLabel);
                setVisibility(View.VISIBLE);
            }

            if (items.size()==0 && emptyLabel.getParent()==null) {
                ((ViewGroup) getParent()).addView(emptyLabel);
                setVisibility(View.GONE);
            }
        }


        // ********************************** ITEM VIEW **********************************

        /**
         * Called once to create the all the objects that keep track of Item Presentation View;
         * Could include elements like TextView, CheckBox, etc ...
         * This method is called for each newly inflated item view; recycled views reuse the object.
         */
        public abstract U onCreateItemView(View view);

        /**
         * Called once at creation.
         *
         * @return the id of the layout resource, which is going to be inflated for each item in this list
         */
        public abstract int onCreateItemResourceId();

        public abstract void onUpdateView(U itemViewPresenter, T itemValue, int itemPosition);

        /**
         * Does nothing by default. Override to attach per-item listeners to the views held by
         * itemViewPresenter.
         */
        public void onCreateSelectionListenerTriggers(U itemViewPresenter, int itemPosition) {

        }


        // ********************************* INNER CLASSES ****************************************

        public class GeneralAdapter extends BaseAdapter {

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

                // Only freshly inflated rows get onCreateItemView. They get triggers only when a
                // click listener already exists, using the position at inflation time.
                if (convertView==null) {
                    convertView = LayoutInflater.from(context).inflate(listItemResource, null);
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
