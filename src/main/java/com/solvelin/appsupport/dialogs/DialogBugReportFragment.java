/*
 * Collects a free-text issue description in an alert dialog and, on confirm, builds a plain-text
 * report of app version, device, memory, locale and theme. It lets a caller append extra lines,
 * puts the user's text last, and hands the report to an email app through a chooser. The two
 * shorter show overloads only choose the extra-lines callback and delegate to the three-argument
 * one, which owns the dialog. The confirm handler is attached after the dialog is shown, so it can
 * reject a short description while keeping the dialog open.
 */
package com.solvelin.appsupport.dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Runnable1;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvotec.debug.D;

import java.util.Locale;

public class DialogBugReportFragment
{
    
    public static void show(BaseActivity activity)
    {
        // The cast is needed because a bare null matches both the Throwable and the Runnable1
        // overloads, which would make the call ambiguous.
        show(activity, (Runnable1<StringBuilder>) null);
    }
    
    /**
     * A null throwable falls back to the report without an error section. Otherwise the callback
     * appends an Error line for the throwable and, when one exists, a Cause line for its direct
     * cause only, not for deeper causes.
     */
    public static void show(BaseActivity activity, Throwable e)
    {
        if(e == null)
            show(activity);
        else
            show(activity, new Runnable1<StringBuilder>() {
                public void run(StringBuilder text) {
                    text.append("\n");
                    text.append("Error");
                    text.append(": ");
                    text.append(D.getExceptionInfo(e));
                    text.append("\n");
                    Throwable cause = e.getCause();
                    if(cause != null) {
                        text.append("\n");
                        text.append("Cause");
                        text.append(": ");
                        text.append(D.getExceptionInfo(cause));
                        text.append("\n");
                    }
                }
            });
    }
    
    /**
     * bodyCallback may be null. When set, it receives the report builder after the theme line and
     * before the separator, so whatever it appends lands between the device data and the user's
     * description.
     */
    public static void show(BaseActivity activity, final Runnable1<StringBuilder> bodyCallback)
    {
        final Resources res = activity.getResources();
        
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_bugreport, null);
        
        final EditText description = view.findViewById(R.id.description);
        final MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(activity);
        alertDialogBuilder.setTitle(R.string.t_settings_report_title);
        alertDialogBuilder.setView(view);
        alertDialogBuilder.setNegativeButton(R.string.t_Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {dialog.cancel();}
        });
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog) {}});
        // No listener is given here because a listener set through the builder always dismisses
        // the dialog; the real handler is set on the button below.
        alertDialogBuilder.setPositiveButton(R.string.t_Send_Email, null);

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        // getButton returns the button only after show(). Replacing its click listener stops the
        // automatic dismiss, so the dialog stays open until this handler dismisses it.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view1)
            {
                // A 19-character entry, for example, shows the hint and leaves the dialog open
                // with the text still in the field.
                if(description.getText().length() < 20) {
                    AH.showMessage(view, "Please describe your issue in more detail");
                    return;
                }
                // Any failure while building or launching the report becomes a long toast of the
                // exception message. If the failure happens before the dismiss, the dialog stays
                // open.
                try {
                    final StringBuilder text = new StringBuilder();
                    
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                    
                    try {
                        // If the package info cannot be read, the version line is left out and the
                        // rest of the report still builds.
                        PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                        text.append(res.getString(R.string.t_App_version) + ": " + res.getString(R.string.t_app_title) + " " + pinfo.versionName + "\n");
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                   
                    // Multiplying by 10 before dividing keeps one decimal: 52,428,800 free bytes
                    // gives 524,288,000 / 1,048,576 = 500, shown as 50.0. The division is done on
                    // longs, so any remainder is dropped before Math.ceil sees the value.
                    double freeMemory = Math.ceil(Runtime.getRuntime().freeMemory() * 10 / (1024 * 1024)) / 10;
                    double maxMemory = Math.ceil(Runtime.getRuntime().maxMemory() * 10 / (1024 * 1024)) / 10;

                    text.append(res.getString(R.string.t_Android_version) + ": " + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT + "\n");
                    text.append(res.getString(R.string.t_Manufacturer) + ": " + Build.MANUFACTURER + "\n");
                    text.append(res.getString(R.string.t_Model) + ": " + Build.MODEL + "\n");
                    text.append(res.getString(R.string.t_Product) + ": " + Build.PRODUCT + "\n");
                    text.append(res.getString(R.string.t_Cores) + ": " + Runtime.getRuntime().availableProcessors() + "\n");
                    text.append(res.getString(R.string.t_Memory) + ": " + freeMemory + "/" + maxMemory + "MB\n");
                    text.append(res.getString(R.string.t_Language) + ": " + Locale.getDefault().getDisplayLanguage() + " (" + Locale.getDefault().getLanguage() + ")\n");
                    text.append(res.getString(R.string.t_Country) + ": " + Locale.getDefault().getDisplayCountry() + " (" + Locale.getDefault().getCountry() + ")\n");
                    // The theme comes from the "sett_theme" preference and falls back to
                    // ThemeInfo.defaultThemeResourceId when that preference was never set.
                    text.append(res.getString(R.string.t_Theme) + ": " + prefs.getString("sett_theme", ThemeInfo.defaultThemeResourceId) + "\n");
                    
                    if(bodyCallback != null)
                        bodyCallback.run(text);
                    
                    // The separator keeps the generated data apart from the user's own text, which
                    // always comes last in the body.
                    text.append("\n_______________________\n\n");
                    text.append(description.getText());

                    // ACTION_SENDTO with a bare mailto: URI limits the chooser to apps that handle
                    // mailto links; recipient, subject and body travel as extras.
                    final Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:"));
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mailbox.example"});
                    intent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.t_Bug_report) + ": " + res.getString(R.string.t_app_title));
                    intent.putExtra(Intent.EXTRA_TEXT, text.toString());
                
                    // The dialog is dismissed before the chooser starts, so it is gone when the
                    // user comes back from the email app.
                    alertDialog.dismiss();
                    activity.startActivity(Intent.createChooser(intent, res.getString(R.string.t_Send_Email)));
                    
                } catch(Throwable e1) {
                    Toast.makeText(activity.getApplicationContext(), e1.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
        
    }
    

}
