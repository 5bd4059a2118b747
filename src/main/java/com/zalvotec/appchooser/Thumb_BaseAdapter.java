/*
 * Binds a list of Thumb items to inflated thumb cells, each showing an icon, a name and an
 * optional comment. getView reuses inflated cells through a Holder stored as the view tag. It
 * takes icons from a drawable object or looks them up by drawable resource name, falling back to a
 * size-suffixed default.
 */
package com.zalvotec.appchooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.util.List;

public class Thumb_BaseAdapter extends BaseAdapter {

	private static final String TAG = "Computer_List_BaseAdapter";
	
	private Context mcontext;
	private List<Thumb> mItems;
	/**
	 * Size suffix for the fallback icon name. With 48, resR("folder") looks up the drawable named
	 * folder_48.
	 */
	public int imgRes = 48;
	
	public Thumb_BaseAdapter(Context c, List<Thumb> items) {
		mcontext = c;
		mItems = items;
	}

    public int getCount() {

		if (mItems != null) {
			return mItems.size();
		}

		return 0;
	}

	public Thumb getItem(int position) {

		if (position >= 0 && position < getCount()) {
			return mItems.get(position);
		}
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public void notifyDataSetChanged() {
		D.i("()");
		super.notifyDataSetChanged();
	}

	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		// Unlike getItem, this skips the bounds check and relies on the caller passing a valid
		// position.
		final Thumb item = this.mItems.get(position);

		Holder holder = null;

		if (convertView != null) {
			holder = (Holder) convertView.getTag();

		}

		// A fresh view is inflated when there is nothing to recycle or the recycled view carries
		// no Holder tag.
		if (holder == null) {

			final LayoutInflater inflater = LayoutInflater.from(mcontext);
			convertView = inflater
					.inflate(R.layout.thumb, null);
			holder = new Holder();
			holder.mfileIcon = (ImageView) convertView
					.findViewById(R.id.thumbicon);
			holder.mfileName = (TextView) convertView
					.findViewById(R.id.thumbname);
			holder.mfileComment = (TextView) convertView
					.findViewById(R.id.thumbcomment);
			convertView.setTag(holder);
		}

		D.d("item.iconResource="+item.iconResource);
		if (holder != null && item != null) {

			try {
				// Icon priority is a ready drawable first, then the name none (which clears the
				// image with resource 0), then a named drawable, and otherwise the default folder
				// icon.
				if (item.icon != null) {
					holder.mfileIcon.setImageDrawable(item.icon);
				} else if (item.iconResource.equals("none")) {
					holder.mfileIcon.setImageResource(0);
				} else if (item.iconResource.length() > 0) {
					// getIdentifier returns 0 for an unknown name, which leaves the view without
					// an image.
					holder.mfileIcon.setImageResource(this.getR(item.iconResource));
				} else {
					holder.mfileIcon.setImageResource(resR("folder"));
				}
			} catch (OutOfMemoryError e) {
                // Large images can exhaust memory. The error is reported and shown as a toast
                // instead of ending the call.
                A.sendNonFatalException(e);
				msg("Image is too big");
			}

			holder.mfileName.setText(item.name);

			holder.mfileComment.setText(item.comment);

			// Hides the comment view for empty comments so the layout reserves no space for it.
			holder.mfileComment.setVisibility(item.comment.length() <= 0 ? View.GONE
					: View.VISIBLE);
		}

		return convertView;
	}

	public int resR(String name) {
		return getR(name + "_" + imgRes);
	}

	public int getR(String name) {
		return mcontext.getResources().getIdentifier(name, "drawable",
				mcontext.getPackageName());
	}

	class Holder {
		TextView mfileName;
		TextView mfileComment;
		ImageView mfileIcon;
	}
	
	private void msg(final String msg) {

		D.e("("+msg+")");
		try {
			// Any failure while showing the toast is ignored, so the message never interrupts view
			// binding.
			Toast.makeText(mcontext, msg, Toast.LENGTH_LONG).show();
		} catch (final Throwable e) {
		}
	}
	
}
