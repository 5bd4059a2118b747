/*
 * Shows simple alert dialogs and dismisses dialogs without letting a failed dismiss crash the
 * caller. ExtDialog passes dismiss() through AH.runOnUI and swallows any Throwable from the real
 * dismiss. The nested Builder sets a title, a message and one positive button that closes the
 * dialog. The static showDialog helpers build and show in one call.
 */
package com.solvelin.appsupport.components;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.analytics.A;

public class ExtDialog extends Dialog
{
	public ExtDialog(Context context, int theme)
	{
		super(context, theme);
	}
	public ExtDialog(Context context)
	{
		super(context);
	}
	
	public static Builder showDialog(Context context, int titleId, int messageId)
	{
		// Builder's constructors take the message before the title, so the arguments are swapped
		// here on purpose.
		return new Builder(context, messageId, titleId).createAndShow();
	}
	
	public static Builder showDialog(Context context, String title, String message)
	{
		return new Builder(context, message, title).createAndShow();
	}
	
	@Override
	public void dismiss()
	{
		AH.runOnUI(new Runnable()
		{
			@Override
			public void run()
			{
				_dismissDialogSafeOnlyOnUI();
			}
		});
	}
	
	void _dismissDialogSafeOnlyOnUI()
	{
		try
		{
			super.dismiss();
		}
		catch(Throwable t)
		{
			// Every failure is reported except an IllegalArgumentException whose message contains
			// "not attached to window manager"; the stack trace is printed in every case.
			if(!(t instanceof IllegalArgumentException) || t.getMessage() == null || !t.getMessage().contains("not attached to window manager"))
				A.sendNonFatalException(t);
			t.printStackTrace();
		}
	}
	
	public static class Builder extends AlertDialog.Builder
	{
		public Builder(Context context, int theme)
		{
			super(context, theme);
		}
		public Builder(Context context)
		{
			super(context);
		}
		
		public Builder(Context context, int messageId, int titleId)
		{
			this(context, context.getText(messageId), context.getText(titleId), context.getString(R.string.t_Ok));
		}
		public Builder(Context context, CharSequence message, CharSequence title)
		{
			this(context, message, title, context.getString(R.string.t_Ok));
		}
		public Builder(Context context, CharSequence message, CharSequence title, CharSequence btn1Text)
		{
			super(context);
			setTitle(title);
			setMessage(message);
			
			setPositiveButton(btn1Text, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
		}
		
		@Override
		@Deprecated
		public AlertDialog create()
		{
			return super.create();
		}
		
		public Builder createAndShow()
		{
			AH.runOnUI(new Runnable()
			{
				public void run()
				{
					// Inside the anonymous Runnable, plain super would mean Object, so
					// Builder.super is needed to reach AlertDialog.Builder.create.
					Builder.super.create().show();
				}
			});
			// The created dialog is never handed back; only the builder is returned for chaining.
			return this;
		}
		
		@Override
		public Builder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener)
		{
			super.setOnDismissListener(onDismissListener);
			return this;
		}
	}
}
