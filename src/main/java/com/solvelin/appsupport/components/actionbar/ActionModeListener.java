package com.solvelin.appsupport.components.actionbar;

import android.graphics.drawable.Drawable;
import android.view.Menu;

import androidx.appcompat.view.ActionMode;

import com.solvelin.appsupport.runnables.Runnable2;

/**
 * The callback of one ActionMode, started and closed through ActionModeCompat, which also keeps
 * the mode in actionMode. Subclasses add the menu (onCreateActionMode) and handle its clicks.
 */
public abstract class ActionModeListener implements ActionMode.Callback {
  protected ActionModeCompat actionModeCompat;
  protected String title;
  public ActionMode actionMode;
  /** run by ActionModeCompat right after the mode is started */
  Runnable onStartedActionModeListener;
  /** run by ActionModeCompat.triggerOnDoneEvents instead of closing the mode */
  Runnable onDoneActionModeListener;
  /** run after the mode is closed, with the listener that replaces it (or null) and the detach flag */
  protected Runnable2<ActionModeListener, Boolean> onClosedActionModeListener;
  /**
   * While true, the mode's destruction (back press, close button) closes it through
   * ActionModeCompat. Set to false around closes that ActionModeCompat starts itself.
   */
  boolean runCloseActionModeOnDestroy = true;
  /** close button icon; the drawable wins over the resource id, and with neither the back arrow is shown */
  public Drawable closeButtonIconDrawable;
  public int closeButtonIconResId;

  public ActionModeListener(ActionModeCompat actionModeCompat, String title) {
    this.actionModeCompat = actionModeCompat;
    this.title = title;
  }

  public void setOnStartedActionModeListener(Runnable listener) {
    onStartedActionModeListener = listener;
  }

  public void setOnDoneActionModeListener(Runnable listener) {
    onDoneActionModeListener = listener;
  }

  /** Gives a new mode the title; a title set later (e.g. the selection count) is kept */
  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    if (mode.getTitle() == null)
      mode.setTitle(title);
    return false;
  }

  @Override
  public void onDestroyActionMode(ActionMode mode) {
    // The mode is already finishing, so it is only cleared (deselecting a list) and the history
    // restored; ActionModeCompat's pending detach is passed on to the closed listener.
    if (runCloseActionModeOnDestroy)
      actionModeCompat.closeActionMode(null, false, actionModeCompat.pendingDetachDestroy);
  }
}
