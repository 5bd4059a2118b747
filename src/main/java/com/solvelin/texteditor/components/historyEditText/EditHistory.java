/*
 * Keeps a linear undo/redo list of EditSequence entries with a cursor, position, splitting it into
 * entries that can be undone (before position) and entries that can be redone (at and after
 * position). addAndIncrement drops every redoable entry, appends the new one and advances the
 * cursor, then trims the oldest entries past maxHistorySize. decrement steps back and returns the
 * entry to undo, increment returns the entry to redo and steps forward, and each returns null at
 * its end of the list.
 */
package com.solvelin.texteditor.components.historyEditText;

import com.zalvotec.debug.D;

import java.io.Serializable;
import java.util.LinkedList;

 final class EditHistory implements Serializable {
    private static final long serialVersionUID = -8515452983407251390L;

    /**
     * Number of entries currently applied, which is also the index of the next entry to redo.
     */
    private int position = 0;
    // a negative value means unlimited, otherwise the oldest edits will be eliminated
    private int maxHistorySize = 1000;

    private final LinkedList<EditSequence> history;

    EditHistory() {
        history = new LinkedList<EditSequence>();
    }

    void clear() {
        position = 0;
        history.clear();
    }

    public void addAndIncrement(EditSequence edit) {
        // remove all undone items without a trace
        while (history.size() > position) {
            history.removeLast();
        }
        history.add(edit);
        position++;
        trimHistory();
    }

    public EditSequence decrement() {
        if (position == 0)
            return null;

        position -= 1;
        // The entry just before the old cursor is the most recently applied one, so it is the one
        // to undo.
        return history.get(position);
    }

    public EditSequence increment() {
        if (position >= history.size())
            return null;

        EditSequence e = history.get(position);
        position++;
        return e;
    }


    public void print(final String who) {
        D.w(who + "::");
        for (int i = 0; i < history.size(); i++)
            D.w("    [" + ((i == position) ? "x" : " ") + "] " + history.get(i));
    }


    private void trimHistory() {
        if (maxHistorySize >= 0) {
            while (history.size() > maxHistorySize) {
                history.removeFirst();
                // Each dropped head entry shifts the list left by one, so the cursor follows it;
                // with max 1000, size 1001 and position 1001 the loop leaves size 1000 and
                // position 1000.
                position--;
            }
            if (position < 0)
                position = 0;
        }
    }
}
