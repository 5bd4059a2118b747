/*
 * Keeps the multi-selection state of a list for an action mode run by ActionModeCompat. Checked
 * positions are recorded in a SparseBooleanArray and mirrored by setChecked into each adapter
 * item's Item.selected flag, which the adapter can use to draw the selection. ActionModeCompat
 * toggles positions on clicks and long clicks, then calls countSelected, getFirstSelected and
 * deselect to title, rebuild or close the mode. Reads are bounded by the adapter's current count,
 * so keys left over from a longer list are ignored.
 */
package com.solvelin.appsupport.components.actionbar;

import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.ListView;

import com.solvelin.appsupport.adapter.item.Item;
import com.solvelin.appsupport.adapter.recyclable.AdapterWrapper;
import com.solvelin.appsupport.components.ListViewWrapper;

import java.util.ArrayList;

public abstract class ListActionModeListener extends ActionModeListener {
  @Deprecated
  protected AbsListView listView;
  protected AdapterWrapper adapter;
  /**
   * Holds only true values, since unchecking deletes the key; keys at or beyond the current count
   * can remain until deselect clears the array.
   */
  SparseBooleanArray checkedSBArray = new SparseBooleanArray();   // for deselect()
  /**
   * When true, deselect clears the selected flag of every adapter item, including items never
   * recorded in checkedSBArray.
   */
  private boolean forceDeselectAll = false;

  public static void setChoiceMode(Object o, int choiceMode) {
    if (o instanceof GridView)
      ((GridView) o).setChoiceMode(choiceMode);
    else if (o instanceof ListView)
      ((ListView) o).setChoiceMode(choiceMode);
    else if (o instanceof ListViewWrapper)
      ((ListViewWrapper) o).setChoiceMode(choiceMode);
    else
      throw new IllegalArgumentException("unsupported class: " + o.getClass());
  }

  /**
   * A ListViewWrapper receives adapter.getAdapter(), while a GridView or ListView receives
   * adapter.getBaseAdapter().
   */
  public static void setAdapter(Object o, AdapterWrapper adapter) {
    if (o instanceof GridView)
      ((GridView) o).setAdapter(adapter.getBaseAdapter());
    else if (o instanceof ListView)
      ((ListView) o).setAdapter(adapter.getBaseAdapter());
    else if (o instanceof ListViewWrapper)
      ((ListViewWrapper) o).setAdapter(adapter.getAdapter());
    else
      throw new IllegalArgumentException("unsupported class: " + o.getClass());
  }

  /**
   * A view that is not Checkable shows the state through its activated flag instead.
   */
  public static void setChecked(View view, boolean checked) {
    if (view == null)
      throw new Error("child=" + view);
    if (view instanceof Checkable)
      ((Checkable) view).setChecked(checked);
    else
      view.setActivated(checked);
  }

  /** @deprecated use {@link #ListActionModeListener(ActionModeCompat, String, AdapterWrapper, boolean)} **/
  @Deprecated
  public ListActionModeListener(ActionModeCompat actionModeCompat, AbsListView listView, ArrayAdapter<?> adapter) {
    this(actionModeCompat, "unnamed list", listView, new AdapterWrapper(adapter), false);
  }

  /**
   * Must be also passed to `ActionModeCompat.prepareListViewForMultiSelect()`
   */
  public ListActionModeListener(ActionModeCompat actionModeCompat, String title, AdapterWrapper adapter) {
    this(actionModeCompat, title, null, adapter, false);
  }
  /**
   * Must be also passed to `ActionModeCompat.prepareListViewForMultiSelect()`
   *
   * @param forceDeselectAll if true, deselect() unchecks every item, not only the ones recorded as checked
   */
  public ListActionModeListener(ActionModeCompat actionModeCompat, String title, AdapterWrapper adapter, boolean forceDeselectAll) {
    this(actionModeCompat, title, null, adapter, forceDeselectAll);
  }

  /** @deprecated use {@link #ListActionModeListener(ActionModeCompat, String, AdapterWrapper)} **/
  @Deprecated
  public ListActionModeListener(ActionModeCompat actionModeCompat, String title, AbsListView listView, BaseAdapter adapter) {
    this(actionModeCompat, title, listView, new AdapterWrapper(adapter), false);
  }
  /** @deprecated use {@link #ListActionModeListener(ActionModeCompat, String, AdapterWrapper)} **/
  @Deprecated
  public ListActionModeListener(ActionModeCompat actionModeCompat, String title, AbsListView listView, AdapterWrapper adapter) {
    this(actionModeCompat, title, listView, adapter, false);
  }
  /** @deprecated use {@link #ListActionModeListener(ActionModeCompat, String, AdapterWrapper, boolean)} **/
  @Deprecated
  public ListActionModeListener(ActionModeCompat actionModeCompat, String title, AbsListView listView, BaseAdapter adapter, boolean forceDeselectAll) {
    this(actionModeCompat, title, listView, new AdapterWrapper(adapter), forceDeselectAll);
  }

  /** @deprecated use {@link #ListActionModeListener(ActionModeCompat, String, AdapterWrapper, boolean)} **/
  @Deprecated
  public ListActionModeListener(ActionModeCompat actionModeCompat, String title, AbsListView listView, AdapterWrapper adapter, boolean forceDeselectAll) {
    super(actionModeCompat, title);
    if (actionModeCompat == null)
      throw new Error("actionModeCompat=" + actionModeCompat);
    if (adapter == null)
      throw new Error("adapter=" + adapter);
    this.listView = listView;
    this.adapter = adapter;
    this.forceDeselectAll = forceDeselectAll;
  }

  /**
   * Walks the recorded keys in ascending order and drops positions no longer below getCount; the
   * cast to T is unchecked, so a wrong class fails only where an element is used.
   */
  public <T> ArrayList<T> getSelectedItems(Class<T> c) {
    ArrayList<T> arrayList = new ArrayList<>();
    for (int i = 0; i < checkedSBArray.size(); i++) {
      int pos = checkedSBArray.keyAt(i);
      if (pos < getCount() && isChecked(pos))
        arrayList.add((T) getItem(pos));
    }
    return arrayList;
  }

  @Deprecated
  public void closeListActionMode() {
    closeListActionModeAndDeselect();
  }
  /**
   * ActionModeCompat.closeActionMode deselects only the listener of a currently open mode and,
   * with a null target, may reopen the previous mode from its history; the deselect afterwards
   * clears this list in every case.
   */
  public void closeListActionModeAndDeselect() {
    actionModeCompat.closeActionMode(null);
    deselect();
  }

  public void selectAll() {
    for (int i = 0; i < getCount(); i++) {
      setChecked(i, true);
    }
    adapter.notifyDataSetChanged();
    int countSelected = countSelected();
    // Requires an open action mode. An empty adapter gives the title "0 selected".
    actionMode.setTitle(countSelected != 1 ? (countSelected + " selected") : getFirstSelected().toString());
  }

  public boolean isChecked(int position) {
    return checkedSBArray.get(position);
  }

  /**
   * Every adapter item must be an Item, since the flag is written through a cast.
   */
  public void setChecked(int position, boolean selected) {
    if (selected)
      checkedSBArray.put(position, true);
    else
      checkedSBArray.delete(position);

    if (position >= getCount())
      throw new Error("Invalid position=" + position + ", count=" + getCount());
    ((Item) getItem(position)).selected = selected;
  }

  /**
   * Returns the item at the lowest checked position, or null when none is checked below the count.
   */
  protected Object getFirstSelected() {
    for (int i = 0; i < getCount(); i++) {
      if (checkedSBArray.get(i))
        return getItem(i);
    }
    return null;
  }

  /**
   * Unchecks the selected items (or all items if forceDeselectAll is set)
   */
  protected void deselect() {
    // With checked {1} in a three-item list, only item 1 is unchecked unless forceDeselectAll is
    // set, in which case items 0, 1 and 2 all are; the array is then cleared so keys past the
    // count go too.
    for (int i = 0; i < getCount(); i++) {
      if (forceDeselectAll || checkedSBArray.get(i))
        setChecked(i, false);
    }
    checkedSBArray.clear();
    adapter.notifyDataSetChanged();
  }

  /**
   * Counts only positions below the count: keys {0, 5} with 3 items give 1.
   */
  protected int countSelected() {
    int cnt = 0;
    for (int i = 0; i < getCount(); i++)
      if (checkedSBArray.get(i))
        cnt++;
    return cnt;
  }

  protected int getCount() {
    return adapter.getCount();
  }
  protected Object getItem(int position) {
    return adapter.getItem(position);
  }

  /**
   * forwards a long click on the item at position to ActionModeCompat
   * if actionMode is null, deselect all. The clicked item will be selected.
   * if actionMode is not null, the item's selection is toggled
   */
  public void processItemLongClick(int position) {
    // Passes this listener's own adapter, so the notifyDataSetChanged that follows redraws this
    // list.
    actionModeCompat.processItemLongClick(this, adapter, position);
  }
}
