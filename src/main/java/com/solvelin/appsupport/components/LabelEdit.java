/*
 * A row with a label, an icon, a text field and a paste button, built from the label_edit layout.
 * It must be created with an Activity context. setData must run before the field exists. Live
 * edits report onChanged(text, false); losing focus stores the text as the committed value and
 * reports onChanged(value, true).
 */
package com.solvelin.appsupport.components;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.CB;
import com.zalvotec.debug.KB;

public class LabelEdit extends LinearLayout
{
	public LabelEdit(Context context)
	{
		super(context);
		init(context);
	}
	
	public LabelEdit(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	public LabelEdit(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}
	
	
	/**
	 * Committed value returned by getValue. It is updated by setValue, setData and focus loss, but
	 * not by each keystroke.
	 */
	String currentValue;
	/**
	 * Stays null until setData looks it up.
	 */
	EditText et;
	protected void init(Context context)
	{
		// An Error rather than an exception is thrown; the Activity is later passed to the KB
		// keyboard calls.
		if(!(context instanceof Activity))
			throw new Error("Context must be an activity: context="+context);
		
		activity = (Activity) context;
		// The layout is inflated with a null parent and then added as this layout's only child.
		View view = LayoutInflater.from(context).inflate(R.layout.label_edit, null);
		addView(view);
	}
	
	public String getValue()
	{
		return currentValue;
	}
	
	public void setValue(String value)
	{
		currentValue = value;
		// Before setData, only currentValue is stored, and setData later overwrites it with its
		// own value argument.
		if(et != null)
		{
			// The flag is read only by the focus listener; the text watcher still reports
			// onChanged(value, false) for this setText.
			ignoreChangeEvents = true;
			et.setText(value);
			ignoreChangeEvents = false;
		}
	}
	
	public void setData(String label, int iconId, String value, int inputType)
	{
		et = findViewById(R.id.menu_action_edit);
		// An inputType of 0 falls back to plain text.
		et.setInputType(inputType == 0 ? EditorInfo.TYPE_CLASS_TEXT : inputType);
		
		TextView tv = findViewById(R.id.menu_action_text);
		tv.setText(label);
		
		ImageView iv = findViewById(R.id.icon);
		iv.setImageResource(iconId);
		
		Button b = findViewById(R.id.pasteButton);
		b.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// A null clipboard shows a message; otherwise setValue updates the field and
				// currentValue with no committed callback.
				CharSequence paste = CB.getClipboardContent(getContext());
				if(paste == null)
					AH.showMessage(LabelEdit.this, "Nothing to paste");
				else
					setValue(paste.toString());
			}
		});
		
		// The initial text is set before the listeners are attached, so the starting value
		// produces no onChanged call.
		currentValue = value;
		et.setText(value);
		
		et.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				EditText et = (EditText) v;
				if(et.isFocused())
				{
					et.selectAll(); // auto select
					KB.toggleKeyboard(activity);
				}
				else
				{
					// Skips the commit when focus is lost while setValue is writing the text.
					if(ignoreChangeEvents)
						return;
					currentValue = et.getText().toString();
					// unfocused - use changes
					if(onChangedListener != null)
						onChangedListener.onChanged(currentValue, true);
					KB.hideKeyboard(activity, et);
				}
			}
		});
		
		et.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{}
			
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after)
			{}
			
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				// Fires for every edit with the live text, while currentValue stays unchanged
				// until focus is lost.
				if(onChangedListener != null)
					onChangedListener.onChanged(s.toString(), false);
			}
		});
	}
	
	Activity activity;
	
	public OnChangedListener onChangedListener;
	
	public void setOnChangedListener(OnChangedListener onChangedListener)
	{
		this.onChangedListener = onChangedListener;
	}
	
	
	public interface OnChangedListener
	{
		/**
		 * committed is true on focus loss and false for each live edit.
		 */
		public void onChanged(String value, boolean committed);
	}
	
	
	// This field helps to differentiate between types of events: whether the text value was loaded on code level or is user input (change or delete)
	boolean ignoreChangeEvents = false;
	
	
}
