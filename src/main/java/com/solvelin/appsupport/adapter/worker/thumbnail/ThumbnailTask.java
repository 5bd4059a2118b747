/*
 * Loads a thumbnail for a recycled item on a worker thread. The subclass supplies the path, the
 * bitmap is read from a URL or a file bounded by thumbSizeX by thumbSizeY, and the result goes
 * into the shared recycled item. A true result makes the base task post the finish listener on the
 * UI thread.
 */
package com.solvelin.appsupport.adapter.worker.thumbnail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.solvelin.appsupport.adapter.worker.WorkerTask;
import com.zalvotec.Common.BitmapLoader;
import com.zalvotec.debug.D;

import java.io.IOException;

public abstract class ThumbnailTask<T> extends WorkerTask<T, ThumbnailRecycledItem<T>> {

	protected int thumbSizeX;
	protected int thumbSizeY;

	public ThumbnailTask(
		Activity activity, ThumbnailRecycledItem<T> recycledItem, int thumbSizeX,
		int thumbSizeY, Runnable onLoadFinishedListener
	) {
		super(activity, recycledItem, onLoadFinishedListener);
		this.thumbSizeX = thumbSizeX;
		this.thumbSizeY = thumbSizeY;
	}

	@Override
	public boolean runTask() {
		if (canceled)
			return false;
		// Set once the item's bitmap reaches its final state, whether newly loaded or cleared.
		boolean afterLoading = false;
		try {
			String thumbnailPath = getThumbnailPath();
			if (canceled)
				return false;
			// A null path means no thumbnail, so the old bitmap is released; the finally block
			// still turns this into false, since the bitmap is now null.
			if (thumbnailPath == null) {
				recycledView.thumbnailPath = "";
				if (recycledView.thumbnailBitmap != null)
					recycledView.thumbnailBitmap.recycle();
				recycledView.thumbnailBitmap = null;
				afterLoading = true;
				return true;
			}
			else if (recycledView.thumbnailPath.equals(thumbnailPath) && recycledView.thumbnailBitmap != null) {
				D.w("thumb already set");
				return false; // same thumbnail and it's already loaded
			}
			else {
				// The path is stored before loading, so if the load fails the bitmap stays null
				// and a later run retries.
				recycledView.thumbnailPath = thumbnailPath;
				if (recycledView.thumbnailBitmap != null)
					recycledView.thumbnailBitmap.recycle();
				recycledView.thumbnailBitmap = null;
			}
			
			Bitmap b;
			try {
				b = loadThumbnail(thumbnailPath);
			}
			catch (Throwable t) {
				t.printStackTrace();
				return false;
			}
			recycledView.thumbnailBitmap = b;
			afterLoading = true;
			return true;
		}
		catch (Throwable e) {
			if (e instanceof InterruptedException) {
				D.w("interupted for item=" + recycledView.item);
				return false; // task canceled for this item, don't post/inflate
			}
			else {
				D.w("error loading thumb for item=" + recycledView.item);
				e.printStackTrace();
				recycledView.thumbnailPath = "";
				if (recycledView.thumbnailBitmap != null)
					recycledView.thumbnailBitmap.recycle();
				recycledView.thumbnailBitmap = null;
				afterLoading = true;
				return false;
			}
		}
		finally {
			// This return replaces every earlier return and any thrown Throwable: the result is
			// true only when the task is not canceled, loading finished and a bitmap is present.
			if (canceled)
				return false;
			return afterLoading && recycledView.thumbnailBitmap != null;
		}
	}

	public Bitmap loadThumbnail(String path) throws IOException {
		Rect thumbRect = new Rect(0, 0, thumbSizeX, thumbSizeY);
		Bitmap b = null;
		if (path.startsWith("http://") || path.startsWith("https://")) {
			b = BitmapLoader.getNativeBitmapFromUrl(path, thumbRect);

		}
		else {
			b = BitmapLoader.getNativeBitmapFromFile(path, thumbRect);
		}
		return b;
	}

	public abstract String getThumbnailPath();
}
