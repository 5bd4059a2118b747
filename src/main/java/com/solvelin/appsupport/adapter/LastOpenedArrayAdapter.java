/*
 * Shows recently opened items by name, one per row, each with a button. The button opens a popup
 * menu inflated from menu_last_opened, and the chosen menu id is passed, with the row position, to
 * the registered OnMenuClickListener. That listener must be set with setOnMenuClickListener before
 * any menu choice is made.
 */
package com.solvelin.appsupport.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.data.LastOpenedItem;

import java.util.List;

public class LastOpenedArrayAdapter extends ArrayAdapter<LastOpenedItem> {

	public interface OnMenuClickListener {
		boolean onMenuClick(int position, int menuChoiceId);
	}

	private Context mContext;
	OnMenuClickListener onMenuClickListener;

	public LastOpenedArrayAdapter(Context context, List<LastOpenedItem> items) {
		// The resource ids are 0 because getView inflates item_last_opened itself and never relies
		// on the default layout.
		super(context, 0, 0, items);
		mContext = context;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final LastOpenedItem item = getItem(position);
		final ViewHolder holder;

		// Only new rows are inflated and given a ViewHolder; recycled rows fetch their cached
		// views from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_last_opened, parent, false);
			holder = new ViewHolder();
			holder.textView = (TextView) convertView.findViewById(R.id.textView);
			holder.button = (Button) convertView.findViewById(R.id.materialButton);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.textView.setText(item.name);

		// The listener is replaced on every bind, so a recycled row opens the menu for the
		// position it now shows, not the one it was created for.
		holder.button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenu(holder.button, position);
			}
		});

		return convertView;
	}

	private void showMenu(View anchor, final int position) {
		PopupMenu popupMenu = new PopupMenu(mContext, anchor);
		popupMenu.getMenuInflater().inflate(R.menu.menu_last_opened, popupMenu.getMenu());

		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				// Handle menu item clicks
				int menuChoiceId = menuItem.getItemId();
				// The boolean returned by the listener tells the PopupMenu whether the click was
				// handled.
				return onMenuClickListener.onMenuClick(position, menuChoiceId);
			}
		});

		popupMenu.show();
	}

	public void setOnMenuClickListener(OnMenuClickListener onMenuClickListener) {
		this.onMenuClickListener = onMenuClickListener;
	}

	private static class ViewHolder {
		TextView textView;
		Button button;
	}
}
