package com.zalvotec.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.material.progressindicator.CircularProgressIndicatorSpec;
import com.google.android.material.progressindicator.IndeterminateDrawable;

/**
 * Dialog shown while an ad loads. Only a closable dialog can be closed by the user (back key);
 * then onClose runs.
 */
public class LoadingDialog extends Dialog {

	/**
	 * @param showProgress - shows the spinning progress indicator
	 * @param canClose - the user may close the dialog; setCanClose allows it later
	 * @param onClose - run when the user closed the dialog, can be null
	 */
	public LoadingDialog(Activity activity, int theme, boolean showProgress, boolean canClose, final Runnable onClose) {
		super(activity, theme);
		FrameLayout layout = new FrameLayout(getContext());
		if (showProgress) {
			ImageView progress = new ImageView(getContext());
			progress.setImageDrawable(getProgressIndicatorDrawable(activity));
			layout.addView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
		setContentView(layout);
		setCancelable(canClose);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (onClose != null)
					onClose.run();
			}
		});
	}

	/** Lets the user close the dialog */
	public void setCanClose() {
		setCancelable(true);
	}

	/** @return the spinning progress indicator drawable of the context's theme */
	public static Drawable getProgressIndicatorDrawable(Context context) {
		return IndeterminateDrawable.createCircularDrawable(context, new CircularProgressIndicatorSpec(context, null));
	}
}
