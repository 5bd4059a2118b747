/*
 * Draws each theme choice of a drop-down preference as a preview row painted in that theme's
 * ThemeInfo colors, with a title, an optional subtitle and a radio button marking the stored
 * value. The adapter from createAdapter reads the entries, the subtitle array and the ThemeInfo
 * array by the same position, so both setters must receive arrays that line up with the entries
 * before the list is shown. The row layout comes from the itemResource attribute, read once in the
 * constructor.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.preference.DropDownPreference;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DH;
import com.google.android.material.card.MaterialCardView;

public class ThemesListPreference extends DropDownPreference {
  private int itemResourceId;
  private CharSequence[] mEntriesSubtitles;
  private ThemeInfo[] themesInfos;

  public ThemesListPreference(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExtListPreference);
    // Falls back to the default drop-down row when the XML sets no itemResource; a replacement
    // layout must contain every view id looked up in _getView.
    itemResourceId = a.getResourceId(R.styleable.ExtListPreference_itemResource, R.layout.item_extlist_dropdown);
    a.recycle();
  }

  /**
   * Returns the array index of the currently selected value.
   */
  public int getValueIndex() {
    // findIndexOfValue gives -1 when the value is null or matches no entry value, and then no row
    // shows its radio button checked.
    return findIndexOfValue(getValue());
  }

  /**
   * Indexed by entry position; a null array hides every subtitle, while a null element hides only
   * that row's subtitle.
   */
  public void setEntriesSubtitles(CharSequence[] entriesSubtitles) {
    mEntriesSubtitles = entriesSubtitles;
  }

  /**
   * Read at each position whose entry is not "Default", so it must be set and reach the last such
   * position.
   */
  public void setEntriesThemesInfos(ThemeInfo[] resourceIds) {
    themesInfos = resourceIds;
  }

  @Override
  protected ArrayAdapter<String> createAdapter() {
    // This layout is never inflated, because both view methods build rows through _getView with
    // itemResourceId.
    return new ArrayAdapter<String>(getContext(), R.layout.item_extlist_dropdown) {

      @Override
      public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return _getView(position, convertView, parent);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        return _getView(position, convertView, parent);
      }

      private View _getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater =
            (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder = null;
        // A recycled row carries the ViewHolder stored as its tag on first inflation, so the child
        // lookups run once per row view.
        if (convertView != null) {
          holder = (ViewHolder) convertView.getTag();
        }

        if (convertView == null) {
          convertView = mInflater.inflate(itemResourceId, parent, false);
          holder = new ViewHolder();
          holder.containerLinearLayout =
              (LinearLayout) convertView.findViewById(R.id.custom_list_view_row_table_row);
          holder.menuCheckImageButton =
              (ImageButton) convertView.findViewById(R.id.menuCheckImageButton);
          holder.menuIconImageButton =
              (ImageButton) convertView.findViewById(R.id.menuIconImageButton);
          holder.fabImageButton =
              (ImageButton) convertView.findViewById(R.id.fabImageButton);
          holder.fabMaterialCardView =
              (MaterialCardView) convertView.findViewById(R.id.fabMaterialCardView);
          holder.title = (TextView) convertView.findViewById(R.id.custom_list_view_row_text_view);
          holder.subTitle = (TextView) convertView.findViewById(R.id.custom_list_view_row_subtext_view);
          holder.selectedIndicator = (RadioButton) convertView.findViewById(R.id.custom_list_view_row_selected_indicator);
          convertView.setTag(holder);
        }

        // The "Default" entry has no ThemeInfo colors: it is painted from the static dark-theme
        // flag, and its icons and card tint are cleared, which also resets a recycled row that
        // last showed another theme.
        final boolean isDefaultTheme = getEntries()[position].equals("Default");
        if (isDefaultTheme) {
          holder.containerLinearLayout.setBackgroundColor(ThemeInfo.isDarkTheme ? 0xFF1C1C1C : 0xFFFDFDFD);

          holder.menuIconImageButton.setImageDrawable(null);
          holder.menuCheckImageButton.setImageDrawable(null);
          holder.fabImageButton.setImageDrawable(null);

          AH.setBackgroundTintList(holder.fabMaterialCardView, 0);
          holder.title.setTextColor(ThemeInfo.isDarkTheme ? 0xFFC9C9C9 : 0xFF48454E);

        } else {
          // Every colored view is set on each call, because a recycled row may still hold the
          // colors of the position it showed before.
          holder.containerLinearLayout.setBackgroundColor(themesInfos[position].colorSurface);

          holder.menuIconImageButton.setImageDrawable(DH.tintNonMaterial3DrawableResId(getContext(), R.drawable.baseline_settings_24, themesInfos[position].colorOnSurfaceVariant));
          holder.menuCheckImageButton.setImageDrawable(DH.tintNonMaterial3DrawableResId(getContext(), R.drawable.baseline_check_box_24, themesInfos[position].colorPrimary));
          holder.fabImageButton.setImageDrawable(DH.tintNonMaterial3DrawableResId(getContext(), R.drawable.baseline_check_24, themesInfos[position].colorOnSurfaceVariant));
          AH.setBackgroundTintList(holder.fabMaterialCardView, themesInfos[position].colorPrimaryContainer);

          holder.title.setTextColor(themesInfos[position].colorOnSurfaceVariant);
        }

        holder.title.setText(getEntries()[position]);
        // With an array set, a row whose subtitle element is null hides the view and a row with
        // text shows it.
        if (mEntriesSubtitles != null) {
          holder.subTitle.setVisibility(mEntriesSubtitles[position] != null ? View.VISIBLE : View.GONE);
          holder.subTitle.setText(mEntriesSubtitles[position]);
        } else
          holder.subTitle.setVisibility(View.GONE);

        // Recomputed per row, so once the value changes the rebuilt rows check only the new
        // position.
        int valueIndex = getValueIndex();
        holder.selectedIndicator.setChecked(position == valueIndex);

        return convertView;
      }

      class ViewHolder {
        LinearLayout containerLinearLayout;
        ImageButton menuCheckImageButton;
        ImageButton menuIconImageButton;
        ImageButton fabImageButton;
        MaterialCardView fabMaterialCardView;
        TextView title, subTitle;
        RadioButton selectedIndicator;
      }
    };
  }


}
