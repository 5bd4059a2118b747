package com.solvelin.appsupport.components.helper;

import android.widget.EditText;

/** An EditText and the listener to notify when its text is changed by an editor (e.g. the numpad popup) */
public class EditTextParams
{
    public EditText et;
    public OnEditTextChangedListener onEditTextChangedListener;

    public EditTextParams(EditText et, OnEditTextChangedListener onEditTextChangedListener)
    {
        this.et = et;
        this.onEditTextChangedListener = onEditTextChangedListener;
    }

    public interface OnEditTextChangedListener
    {
        /** @param canDismiss true when editing is finished (focus lost or numpad closed) */
        void onTextChanged(boolean canDismiss);
    }
}
