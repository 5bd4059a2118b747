package com.solvelin.appsupport.components;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.ListPreference;

import com.solvelin.appsupport.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * ListPreference whose dialog rows also show a subtitle per entry. The row layout comes from the
 * itemResource attribute (default item_extlist_dropdown).
 */
public class ExtListPreference extends ListPreference {
  private int itemResourceId;
  private CharSequence[] mEntrySubtitles;

  public ExtListPreference(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExtListPreference);
    itemResourceId = a.getResourceId(R.styleable.ExtListPreference_itemResource, R.layout.item_extlist_dropdown);
    a.recycle();
  }

  /** Parallel to the entries; null, or a null element, shows no subtitle */
  public void setEntrySubtitles(CharSequence[] entrySubtitles) {
    mEntrySubtitles = entrySubtitles;
  }

  @Override
  protected void onClick() {
    // Shown here instead of through the fragment's ListPreferenceDialogFragmentCompat, which
    // only knows plain single-choice rows.
    ExtArrayAdapter adapter = new ExtArrayAdapter(getContext(), itemResourceId, getEntries(), mEntrySubtitles,
        new ExtArrayAdapter.GetSelectedIndexListener() {
          @Override
          public int getSelectedIndex() {
            return findIndexOfValue(getValue());
          }
        }) {
      // The dialog's list asks for getView: its rows show the current value like drop-down rows.
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        return getDropDownView(position, convertView, parent);
      }
    };
    new MaterialAlertDialogBuilder(getContext())
        .setTitle(getDialogTitle())
        .setAdapter(adapter, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            String value = getEntryValues()[which].toString();
            // Like ListPreference: the change listener may veto the new value.
            if (callChangeListener(value))
              setValue(value);
          }
        })
        .setNegativeButton(getNegativeButtonText(), null)
        .show();
  }
}
