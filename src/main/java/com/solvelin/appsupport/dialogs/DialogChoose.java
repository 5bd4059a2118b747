/*
 * Shows a single-choice list of items in an alert dialog and passes the chosen item, or null when
 * nothing is chosen, to a confirm function whose result decides whether the dialog closes. The
 * current choice lives in a static field that each show call resets. The row listener, the
 * preselection step and the OK handler all read and write that one value.
 */
package com.solvelin.appsupport.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.runnables.Function1;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

public class DialogChoose
{
    
    /**
     * A value of -1 means nothing is chosen. The field is shared by every dialog this class opens.
     */
    private static int selectedindex = -1;

    public static <T> void show(Context context, String title, final ArrayList<T> items, T item, final Function1<Boolean, T> onConfirmFunc)
    {
        // A missing confirm function fails at once with an Error, rather than later when OK is
        // tapped.
        if(onConfirmFunc == null)
            throw new Error("onConfirmFunc=" + onConfirmFunc);
        
        selectedindex = -1;
        
        final MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(context);
        alertDialogBuilder.setTitle(title);
        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_choose, null);
        ListView listView = view.findViewById(R.id.listView);
        
        final AlertDialog alertDialog;
        
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedindex = position;
            }
        });
        
        if(item != null) {
            // indexOf matches by equals. An item that is not in the list leaves no row checked and
            // the choice at -1.
            int index = items.indexOf(item);
            if(index != -1) {
                listView.setItemChecked(index, true);
                selectedindex = index;
            }
        }
        
        
        alertDialogBuilder.setView(view);
        
        alertDialogBuilder.setPositiveButton(com.solvelin.appsupport.R.string.t_Ok, null);
        alertDialogBuilder.setNegativeButton(R.string.t_Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        // The handler is set after show() so that OK does not dismiss on its own. A null or true
        // result closes the dialog; false keeps it open for another choice.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                Boolean ret = onConfirmFunc.run(selectedindex != -1 ? items.get(selectedindex) : null);
                if(ret == null || ret)
                    alertDialog.dismiss();
            }
        });
        
    }
    
}
