package com.solvelin.texteditor.activities.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.widget.EditText;

import androidx.core.text.HtmlCompat;
import androidx.documentfile.provider.DocumentFile;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.graphics.AnyDrawable;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.IS;
import com.solvelin.appsupport.helper.LIS;
import com.solvelin.appsupport.helper.StorageHelper;
import com.zalvotec.debug.D;

import java.io.InputStream;
import java.util.ArrayList;

public class HtmlImageLoader
{
	/**
	 * Folder chosen by the user; relative image sources are resolved against it, and it stays null
	 * until a folder is picked.
	 */
	DocumentFile dir;
	TEEditorActivity activity;
	public HtmlImageLoader(TEEditorActivity activity)
	{
		this.activity = activity;
	}

	EditText editText;

	public void setHtmlText(final EditText editText, String text)
	{
		this.editText = editText;
		// HtmlCompat calls the image getter for each image tag while building the text, so every
		// image is handed a placeholder at once and filled later.
		editText.setText(HtmlCompat.fromHtml(text, 0, new Html.ImageGetter()
		{
			@Override
			public Drawable getDrawable(String source)
			{
				D.w("source="+source);

				AnyDrawable ad = getNewAnyDrawable(editText.getLineHeight());
				requestLoadAsync(ad, source);
				return ad;
			}
		}, null));
	}

	public static AnyDrawable getNewAnyDrawable(int h)
	{
		return getNewAnyDrawable(h, h);
	}

	public static AnyDrawable getNewAnyDrawable(int w, int h)
	{
		// Opaque grey placeholder sized w by h; getNewAnyDrawable(h) makes a square, such as 48 by
		// 48 for a 48-pixel line height.
		ColorDrawable cd = new ColorDrawable(0xFF888888);
		cd.setBounds(0, 0, w, h); //set the image size

		AnyDrawable ad = new AnyDrawable(cd);
		return ad;
	}

	private void requestLoadAsync(AnyDrawable ad, String source)
	{
		boolean isContentUri = source.startsWith(CONTENT_URI_PREF);
		D.w("isContentUri="+isContentUri);
		if (isContentUri)
		{
			loadUriAsync(ad, Uri.parse(source));
			return;
		}

		requestLoadFileAsync(ad, source);
	}

	private void requestLoadFileAsync(AnyDrawable ad, String source)
	{
		// The first relative source starts the folder dialog; once initializing is set, later
		// sources only queue.
		if (initializing == null)
			init(new LIS.OnDoneListener()
			{
				@Override
				public void onDone()
				{
					loadPending();
				}
			});

		pending.add(new Data(ad, source));

		// While the folder is still being chosen initializing is true, so the source waits in
		// pending until the done listener calls loadPending.
		if (!initializing)
			loadPending();
	}

	ArrayList<Data> pending = new ArrayList<>();

	class Data
	{
		AnyDrawable anyDrawable;
		String source;

		public Data(AnyDrawable anyDrawable, String source)
		{
			this.anyDrawable = anyDrawable;
			this.source = source;
		}
	}

	private void loadPending()
	{
		if (dir != null)
		{
			// Loads are taken from the front, so images fill in the order the parser requested
			// them.
			while (pending.size() > 0)
			{
				Data data = pending.remove(0);
				load(data.anyDrawable, data.source);
			}
			// re-set the text so the view refreshes the loaded images
			editText.setText(editText.getText());
		}
	}

	private static String CONTENT_URI_PREF = "content://";

	/**
	 * Three states: null before any relative source, true while waiting for a folder, false once
	 * one is chosen. If the user picks no folder it stays true and queued sources are not loaded.
	 */
	Boolean initializing;

	void init(final LIS.OnDoneListener onDoneListener)
	{
		initializing = true;
		DialogConfirm.showActionAndCancel(activity, "You need to select file location to load images.", "Select location", new Runnable()
		{
			@Override
			public void run()
			{
				AH.browseWritableFolder(activity, null, false, new AH.OnBrowseWritableFolderFinishedListener()
				{
					private static final long serialVersionUID = -1503818661305509002L;

					@Override
					public void onBrowseWritableFolderFinished(BaseActivity a, Uri uri, String path)
					{
						if (uri != null)
						{
							// The tree Uri becomes dir before the listener runs, so loadPending
							// finds it set.
							dir = DocumentFile.fromTreeUri(a, uri);
							initializing = false;
							onDoneListener.onDone();
						}
					}
				});
			}
		});
	}

	private void load(AnyDrawable ad, String source)
	{
		D.w("------------------------------------------------------------");
		D.w("source="+source);
		D.w("dir="+dir);
		// A source that cannot be resolved under dir returns here and keeps its grey placeholder.
		DocumentFile df = StorageHelper.getRelativeDocumentFile(dir, source);
		D.w("documentFile="+df);
		if (df == null)
			return;
		D.w("documentFile.exists()="+df.exists());
		loadUri(ad, df.getUri());
	}

	private void loadUriAsync(final AnyDrawable ad, final Uri uri)
	{
		// Decoding runs off the UI thread; the drawable is attached and the text re-set on the UI
		// thread, since views must be touched there.
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final Drawable d = getBitmapDrawable(activity, uri);
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						ad.tag = uri;
						ad.setDrawable(d);
						// re-set the text so the view refreshes the loaded image
						editText.setText(editText.getText());
					}
				});
			}
		});
		t.start();
	}

	/**
	 * Decodes on the calling thread; used for relative sources after a folder is chosen.
	 */
	private void loadUri(AnyDrawable anyDrawable, Uri uri)
	{
		anyDrawable.tag = uri;
		anyDrawable.setDrawable(getBitmapDrawable(activity, uri));
	}

	public static Drawable getBitmapDrawable(Context c, Uri uri)
	{
		Bitmap bitmap = null;
		try
		{
			InputStream in = IS.getInputStream(c, uri);
			try
			{
				bitmap = BitmapFactory.decodeStream(in);
			}
			finally
			{
				IS.close(in);
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		// Any failure to open or decode gives a 100 by 100 grey square in place of the image.
		if (bitmap == null)
		{
			ColorDrawable cd = new ColorDrawable(0xFF888888);
			cd.setBounds(0, 0, 100, 100); //set the image size
			return cd;
		}
		BitmapDrawable d = new BitmapDrawable(c.getResources(), bitmap);
		// Bounds are set to the bitmap's intrinsic size, so the image is laid out at its natural
		// size.
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		return d;
	}
}
