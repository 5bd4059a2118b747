/*
 * A popup number pad that types into one target EditText, supplied through EditTextParams. The
 * constructor inflates either the decimal or the hex keypad layout and wires every key. Digit keys
 * append their own label, del removes the last character, dot and minus append their sign, clear
 * (decimal layout only) empties the field, and ok dismisses the popup and notifies the target's
 * onEditTextChangedListener. setTarget must run before any key is pressed, since every handler
 * writes to curET; show calls it and then places the popup above the field.
 */
package com.solvelin.appsupport.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.helper.EditTextParams;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;

public class NumpadPopupWindow extends PopupWindow {
    /**
     * Holds the target of the current showing; it also supplies the listener that close() reports
     * to.
     */
    EditTextParams etp = null;
    EditText curET = null;
    /**
     * Selects the hex layout, the extra A–F keys and a higher placement on older platforms. The
     * clear key is wired only when this is false.
     */
    boolean hexKeys;
    Context context;
    LinearLayout layout;

    public NumpadPopupWindow(Context context, AttributeSet attrs, int defStyleAttr, boolean hexKeys) {
        super(context, attrs, defStyleAttr);
        this.hexKeys = hexKeys;
        D.wc("hexKeys=" + hexKeys);

        init(context);
    }

    void init(Context context) {
        D.w("");
        this.context = context;

        this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);

        layout = (LinearLayout) LayoutInflater.from(context).inflate(hexKeys ? R.layout.dialog_numpad_hex : R.layout.dialog_numpad, null);
        
        prepareNumButton(layout.findViewById(R.id.num_0));
        prepareNumButton(layout.findViewById(R.id.num_1));
        prepareNumButton(layout.findViewById(R.id.num_2));
        prepareNumButton(layout.findViewById(R.id.num_3));
        prepareNumButton(layout.findViewById(R.id.num_4));
        prepareNumButton(layout.findViewById(R.id.num_5));
        prepareNumButton(layout.findViewById(R.id.num_6));
        prepareNumButton(layout.findViewById(R.id.num_7));
        prepareNumButton(layout.findViewById(R.id.num_8));
        prepareNumButton(layout.findViewById(R.id.num_9));
        if (hexKeys) {
            prepareNumButton(layout.findViewById(R.id.num_A));
            prepareNumButton(layout.findViewById(R.id.num_B));
            prepareNumButton(layout.findViewById(R.id.num_C));
            prepareNumButton(layout.findViewById(R.id.num_D));
            prepareNumButton(layout.findViewById(R.id.num_E));
            prepareNumButton(layout.findViewById(R.id.num_F));
        }
        layout.findViewById(R.id.num_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
        if (!hexKeys) {
            layout.findViewById(R.id.num_clear).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    curET.setText("");
                }
            });
        }
        layout.findViewById(R.id.num_del).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    num_delSelected();
                    Editable str = curET.getText();
                    if (str.length() > 0) {
                        // Trims the last character regardless of where the cursor is, then moves
                        // the cursor to the end. For example, "12.5" becomes "12.".
                        curET.setText(str.subSequence(0, str.length() - 1));
                        curET.setSelection(curET.getText().length());
                    }
                }
            });
        layout.findViewById(R.id.num_dot).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    num_delSelected();
                    curET.append(".");
                }
            });
        layout.findViewById(R.id.num_minus).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    num_delSelected();
                    curET.append("-");
                }
            });

        D.w("v=" + layout);

        this.setContentView(layout);
    }

    private void close() {
        D.i("");
        this.dismiss();
        // Reports true to the target's listener after dismissing, so the owner can act on the
        // final value.
        etp.onEditTextChangedListener.onTextChanged(true);
    }

    void prepareNumButton(Button b) {
        b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    num_delSelected();
                    // The button's own label is the text appended, which is how the A–F keys
                    // insert their letters.
                    curET.append(((Button) v).getText());
                    curET.setSelection(curET.getText().length());
                }
            });
    }

    /**
     * Digit, del, dot and minus keys call this first. Any selected range clears the whole field,
     * not just the selected characters, while a collapsed cursor leaves the text untouched.
     */
    void num_delSelected() {
        if (curET.getSelectionEnd() > curET.getSelectionStart())
            curET.setText("");
    }

    public void setTarget(EditTextParams etp) {
        if (etp == null)
            return;
        this.etp = etp;
        curET = etp.et;

        // Reads the target's input-type bits. Minus stays enabled for non-number fields or signed
        // numbers, and dot for non-number fields or decimals. For example, TYPE_CLASS_NUMBER alone
        // disables both, and adding TYPE_NUMBER_FLAG_DECIMAL re-enables only dot.
        boolean isNumber = (curET.getInputType() & InputType.TYPE_CLASS_NUMBER) != 0;
        boolean isSigned = (curET.getInputType() & InputType.TYPE_NUMBER_FLAG_SIGNED) != 0;
        boolean isDecimal = (curET.getInputType() & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0;
        layout.findViewById(R.id.num_minus).setEnabled(!isNumber || isSigned);
        layout.findViewById(R.id.num_dot).setEnabled(!isNumber || isDecimal);
    }


    public void show(EditTextParams etp) {
        if (etp == null)
            return;
        setTarget(etp);

        if (curET == null)
            throw new Error("invalid curET=" + curET);
        
        View anchor = etp.et;
        // From Android O, the popup drops down from the field with a negative y offset of the
        // field height plus DIM.pxFromDp(context, 240). For example, a 48 px field and a
        // conversion result of 480 give an offset of −528.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            D.w("#showAsDropDown");
            showAsDropDown(anchor, 0, -(anchor.getHeight() + DIM.pxFromDp(context, 240)));
        } else {
            D.w("#showAtLocation");
            // Older platforms use absolute placement on the decor view, based on the field's
            // screen position. x is the field's right edge minus the converted 224, and y is its
            // top minus the converted 230, minus a further converted 112 for the hex keypad. The
            // cast below requires the context to be an Activity.
            int loc[] = new int[2];
            curET.getLocationOnScreen(loc);
            int x = loc[0] + anchor.getWidth() - DIM.pxFromDp(context, 224);
            int y = loc[1] - DIM.pxFromDp(context,230);
            if (hexKeys)
                y -= DIM.pxFromDp(context, 112);
            showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.LEFT | Gravity.TOP, x, y);
        }
    }

}
