package com.solvelin.appsupport.components.actionbar;

import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.adapter.item.Item;
import com.solvelin.appsupport.adapter.recyclable.AdapterWrapper;
import com.solvelin.appsupport.components.ListViewWrapper;
import com.solvelin.appsupport.runnables.Runnable2;

import java.util.ArrayList;

/**
 * holds the current ActionMode and takes care to finish() it either when it's destroyed or a new one is starting
 * So, override ActionModeListener#onDestroyActionMode() to set actionModeListener & listView options to null etc
 */
public class ActionModeCompat {
  protected BaseActivity<?, ?> activity;
  protected ActionModeListener actionModeListener; // aka State
  /**
   * Stack of listeners suspended by a start with stopBack; closing the current mode pops the most
   * recent one and restarts it.
   */
  protected ArrayList<ActionModeListener> statesHistory = new ArrayList<>(); // History
  protected boolean pendingDetachDestroy = false;

  public ActionModeCompat(BaseActivity<?, ?> activity) {
    this.activity = activity;
  }

  /** @deprecated use {@link #prepareListViewForMultiSelect(ListViewWrapper, OnListItemClickListener, ListActionModeListener)} **/
  @Deprecated
  public <T> void prepareListViewForMultiSelect(OnListItemClickListener<T> onListItemClickListener, final ListActionModeListener listActionModeListener) {
    prepareListViewForMultiSelect(new ListViewWrapper(listActionModeListener.listView), onListItemClickListener, listActionModeListener);
  }

  /**
   * updates a ListView for multi selection by setting its item click and item long click listeners
   * the list view's choice mode must be AbsListView.CHOICE_MODE_NONE
   */
  public <T> void prepareListViewForMultiSelect(ListViewWrapper listView, OnListItemClickListener<T> onListItemClickListener, final ListActionModeListener listActionModeListener) {
    if (listActionModeListener == null)
      throw new Error("invalid listActionModeListener=" + listActionModeListener);
    final AdapterWrapper adapter = listActionModeListener.adapter;
    ListActionModeListener.setAdapter(listView, adapter);
    if (listView.getChoiceMode() != AbsListView.CHOICE_MODE_NONE)
      throw new Error("Invalid listView.getChoiceMode()=" + listView.getChoiceMode() + ". Must be AbsListView.CHOICE_MODE_NONE");
    listView.setOnTouchListeners(activity, new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With no action mode open, a tap is a plain item click. During selection it toggles the
        // item instead, which may close the mode when the last item is unchecked.
        if (listActionModeListener.actionMode == null) {
          // No selection in progress: plain item click
          deselectIfList(listActionModeListener);
          Object o = adapter.getItem(position);
          if (o instanceof Item)
            ((Item) o).focus = true;
          if (onListItemClickListener != null)
            onListItemClickListener.onListItemClick((T) o);
        } else {
          listActionModeListener.setChecked(position, !listActionModeListener.isChecked(position));
          updateSelectionListenerVisibility(listActionModeListener, position);
        }
        // Runs after either branch so rows redraw their selection state.
        adapter.notifyDataSetChanged();
      }
    }, new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        processItemLongClick(listActionModeListener, adapter, position);
        // Returning true consumes the long click, so no plain item click follows it.
        return true;
      }
    });
  }

  /**
   * Process a long click on a item
   * if actionMode is null, deselect all. The clicked item will be selected.
   * if actionMode is not null, the item's selection is toggled
   */
  public void processItemLongClick(ListActionModeListener listActionModeListener, AdapterWrapper adapter, int position) {
    if (listActionModeListener.actionMode == null) {
      // A long press outside selection starts a new selection: stale checks are cleared so the
      // pressed item ends up the only one checked.
      listActionModeListener.deselect();
    }

    listActionModeListener.setChecked(position, !listActionModeListener.isChecked(position));
    updateSelectionListenerVisibility(listActionModeListener, position);
    adapter.notifyDataSetChanged();
  }

  protected void updateSelectionListenerVisibility(final ListActionModeListener actionModeListener, final Integer position) {
    final int countSelected = actionModeListener.countSelected();
    // The selection count drives the mode: the first checked item starts it, and unchecking the
    // last one closes it.
    if (countSelected > 0) {
      if (actionModeListener.actionMode == null) {
        // The title is set in a callback because actionMode stays null until
        // startSupportActionMode returns.
        actionModeListener.setOnStartedActionModeListener(new Runnable() {
          @Override
          public void run() {
            if (actionModeListener.actionMode != null) {
              Object item = actionModeListener.adapter.getItem(position);
              actionModeListener.actionMode.setTitle(item != null ? item.toString() : "item at " + position + " is " + item);
            }
          }
        });
        actionModeListener.setOnDoneActionModeListener(new Runnable() {
          @Override
          public void run() {
            actionModeListener.closeListActionMode();
          }
        });
        startActionMode(actionModeListener, false, true);
      } else {
        // Example: 3 checked items give the title "3 selected"; a single one shows that item's
        // toString().
        actionModeListener.actionMode.setTitle(countSelected > 1 ? (countSelected + " selected") : actionModeListener.getFirstSelected().toString());
        // Rebuild the menu
        Menu menu = actionModeListener.actionMode.getMenu();
        // Cleared first so onCreateActionMode does not add the items a second time.
        menu.clear();
        actionModeListener.onCreateActionMode(actionModeListener.actionMode, menu);
      }
    } else
      closeActionMode();
  }

  /** sets the current ActionModeListener without starting or closing any ActionMode */
  public void setState(ActionModeListener actionModeListener) {
    this.actionModeListener = actionModeListener;
  }

  public ActionModeListener getActionModeListener() {
    return actionModeListener;
  }


  /** helper for back tracking. closes the current ActionMode and, if stopBack is set, keeps it in state history */
  protected void closePreviousIfNecessary(ActionModeListener going, boolean stopBack) {
    if (actionModeListener != null && actionModeListener.actionMode != null) {
      ActionModeListener oldActionModeListener = actionModeListener;
      closeActionMode(going, true, false);
      // Pushed only when replaced by another listener with stopBack set; a plain close records
      // nothing.
      if (going != null && stopBack == true) {
        statesHistory.add(oldActionModeListener);
      }
    }
  }

  /**
   * Starts, restarts or updates the actionMode.
   *
   * @param force - restart the actionMode anyway
   * @param stopBack - true if back button should close this mode. Before start the new ActionMode, the old ActionMode will be backuped
   */
  public void startActionMode(ActionModeListener newActionModeListener, boolean force, boolean stopBack) {
    if (newActionModeListener == null)
      throw new Error("newActionModeListener=" + newActionModeListener);

    // Restart only when nothing is open or a different listener is asked for. When the same
    // listener is restarted with force, stopBack is dropped so it is never pushed onto history
    // above itself.
    boolean needsRestart = !isActionModeOpened() || actionModeListener != newActionModeListener;
    if (!needsRestart)
      stopBack = false;
    if (!needsRestart && !force) {
      // Only menu update is necessary
      if (isActionModeOpened()) {
        Menu menu = actionModeListener.actionMode.getMenu();
        menu.clear();
        actionModeListener.onCreateActionMode(actionModeListener.actionMode, menu);
      }
    } else {
      ActionModeListener oldListener = actionModeListener;
      closePreviousIfNecessary(newActionModeListener, stopBack);
      // Stops the old listener's destroy callback from reentering closeActionMode while the new
      // mode replaces the old one; the flag is restored right after.
      if (oldListener != null)
        oldListener.runCloseActionModeOnDestroy = false;
      newActionModeListener.actionMode = activity.startSupportActionMode(newActionModeListener);
      if (oldListener != null)
        oldListener.runCloseActionModeOnDestroy = true;
      actionModeListener = newActionModeListener;
      if (actionModeListener.onStartedActionModeListener != null)
        actionModeListener.onStartedActionModeListener.run();
      // Close icon priority: the listener's drawable, then a resource id above 0, then the default
      // back arrow.
      ImageView closeButtonImageView = (ImageView) activity.findViewById(R.id.action_mode_close_button);
      if (closeButtonImageView != null) {
        if (actionModeListener.closeButtonIconDrawable != null)
          closeButtonImageView.setImageDrawable(actionModeListener.closeButtonIconDrawable);
        else if (actionModeListener.closeButtonIconResId > 0)
          closeButtonImageView.setImageResource(actionModeListener.closeButtonIconResId);
        else
          closeButtonImageView.setImageResource(R.drawable.baseline_arrow_back_24);
      }
    }

    // Any start cancels a detach marked by onActivityDetach().
    pendingDetachDestroy = false;
  }

  /** runs onDoneActionModeListener if set, otherwise closes the ActionMode without finishing it */
  public void triggerOnDoneEvents() {
    if (actionModeListener != null) {
      if (actionModeListener.onDoneActionModeListener != null)
        actionModeListener.onDoneActionModeListener.run();
      else
        closeActionMode(null, false, false);
    }
  }
  /** finish the ActionMode and set actionModeListener.actionMode to null */
  public void closeActionMode() {
    closeActionMode(null);
  }
  protected void closeActionMode(ActionModeListener going) {
    closeActionMode(going, true, false);
  }

  /**
   * The pendingDetachDestroy parameter is only handed to the closed callback; the field is left as
   * it is.
   */
  protected void closeActionMode(ActionModeListener going, boolean finish, boolean pendingDetachDestroy) {
    if (actionModeListener != null && actionModeListener.actionMode != null) {
      if (finish) {
        // This is set to false so that finish() does not recurse back into this method.
        actionModeListener.runCloseActionModeOnDestroy = false; // avoid infinite loop: finish() will call this method
        actionModeListener.actionMode.finish();
        actionModeListener.runCloseActionModeOnDestroy = true;
      }
      // The callback is read before actionModeListener is set to null so it can still run
      // afterwards.
      Runnable2<ActionModeListener, Boolean> onClosedActionModeListener = actionModeListener.onClosedActionModeListener;
      if (actionModeListener.actionMode != null) {
        deselectIfList(actionModeListener);
        actionModeListener.actionMode = null;
        actionModeListener = null;
      }
      if (onClosedActionModeListener != null)
        onClosedActionModeListener.run(going, pendingDetachDestroy);

      // go back to the previous ActionModeListener from the state history
      if (going == null && statesHistory.size() > 0) {
        int lastIndex = statesHistory.size() - 1;
        ActionModeListener lastActionModeListener = statesHistory.get(lastIndex);
        statesHistory.remove(lastIndex);
        startActionMode(lastActionModeListener, false, false);
      }

    }
  }


  protected void deselectIfList(ActionModeListener actionModeListener) {
    if (actionModeListener instanceof ListActionModeListener)
      ((ListActionModeListener) actionModeListener).deselect();
  }

  public boolean isActionModeOpened() {
    return getActionModeListener() != null && getActionModeListener().actionMode != null;
  }

  /** marks that the activity is being detached */
  public void onActivityDetach() {
    pendingDetachDestroy = true;
  }





  // Interfaces
  public interface OnListItemClickListener<T> {
    void onListItemClick(T clickedObject);
  }
}
