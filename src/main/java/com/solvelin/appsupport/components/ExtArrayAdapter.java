package com.solvelin.appsupport.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.solvelin.appsupport.R;

/**
 * Rows with a title, an optional subtitle and a selected indicator, inflated from a layout with
 * the ids of item_extlist_dropdown. entries and entrySubtitles are parallel; a null subtitle array
 * or element hides the subtitle. The theme preview views of that layout are hidden.
 */
public class ExtArrayAdapter extends ArrayAdapter<CharSequence> {
  private final int resource;
  private final CharSequence[] entrySubtitles;
  private final GetSelectedIndexListener getSelectedIndexListener;

  public interface GetSelectedIndexListener {
    int getSelectedIndex();
  }

  public ExtArrayAdapter(Context context, int resource, CharSequence[] entries, CharSequence[] entrySubtitles, GetSelectedIndexListener getSelectedIndexListener) {
    super(context, resource, entries);
    this.resource = resource;
    this.entrySubtitles = entrySubtitles;
    this.getSelectedIndexListener = getSelectedIndexListener;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // The closed view of a spinner shows no selected indicator.
    return getRow(position, convertView, parent, false);
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    return getRow(position, convertView, parent, true);
  }

  protected View getRow(int position, View convertView, ViewGroup parent, boolean showSelection) {
    View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
    for (int id : new int[]{R.id.menuCheckImageButton, R.id.menuIconImageButton, R.id.fabMaterialCardView}) {
      View v = row.findViewById(id);
      if (v != null)
        v.setVisibility(View.GONE);
    }

    ((TextView) row.findViewById(R.id.custom_list_view_row_text_view)).setText(getItem(position));
    TextView subtitle = row.findViewById(R.id.custom_list_view_row_subtext_view);
    CharSequence subtitleText = entrySubtitles != null ? entrySubtitles[position] : null;
    subtitle.setVisibility(subtitleText != null ? View.VISIBLE : View.GONE);
    subtitle.setText(subtitleText);

    CompoundButton selectedIndicator = row.findViewById(R.id.custom_list_view_row_selected_indicator);
    selectedIndicator.setVisibility(showSelection ? View.VISIBLE : View.GONE);
    selectedIndicator.setChecked(getSelectedIndexListener != null && position == getSelectedIndexListener.getSelectedIndex());
    return row;
  }
}
