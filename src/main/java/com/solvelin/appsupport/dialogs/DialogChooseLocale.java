/*
 * Lets the user pick a language, and optionally one of its regions, from two spinners filled from
 * the application's available locale languages, then passes the resulting item to a confirm
 * function. Choosing a language rebuilds the region list in place and refreshes its adapter.
 * Choosing a specific region asks for confirmation and reverts to 'All regions' if the user
 * refuses. Both lists start with a placeholder of sort priority -100, which sorting keeps at index
 * 0, and the OK handler tells placeholders apart by their null code or nonzero priority.
 */
package com.solvelin.appsupport.dialogs;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.adapter.LocalesAdapter;
import com.solvelin.appsupport.adapter.item.LanguageItem;
import com.solvelin.appsupport.helper.LIS;
import com.solvelin.appsupport.runnables.Function1;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvotec.debug.DIM;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class DialogChooseLocale
{
    
    /**
     * Same as the four-argument form, with no description text.
     */
    public static void show(BaseActivity activity, CharSequence title, final Function1<Boolean, LanguageItem> onConfirmFunc)
    {
        show(activity, title, null, onConfirmFunc);
    }

    static public void show(final BaseActivity activity, CharSequence title, String description, final Function1<Boolean, LanguageItem> onConfirmFunc)
    {
        // The function is required because both the OK handler and the cancel listener call it.
        if(onConfirmFunc == null)
            throw new Error("onConfirmFunc=" + onConfirmFunc);
        
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        final ViewGroup view = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.dialog_locale, null);
        builder.setTitle(title);
        
        // The description TextView is appended as the last child of the inflated layout, so it
        // follows whatever the layout already holds.
        if(description != null) {
            TextView textView = new TextView(activity);
            textView.setText(description);
            int margin = DIM.px(12);
            textView.setPadding(margin, margin, margin, margin);
            view.addView(textView);
        }
        
        final Spinner languagesSpinner = view.findViewById(R.id.languagesSpinner);
        final Spinner countriesSpinner = view.findViewById(R.id.countriesSpinner);
        final ArrayList<LanguageItem> languageItems = new ArrayList<>();
        final ArrayList<LanguageItem> countriesItems = new ArrayList<>();
        final LocalesAdapter languagesAdapter = new LocalesAdapter(activity, languageItems);
        final LocalesAdapter countriesAdapter = new LocalesAdapter(activity, countriesItems);
        final HashMap<String, BaseApplication.LocaleLanguage> availableLocaleLanguages = activity.app.availableLocaleLanguages;
        
        // This placeholder has a null code, which both the language listener and the OK handler
        // read as no language chosen.
        languageItems.add(new LanguageItem(null, "Select language", "Tap here to select", false, -100));
        
        for(BaseApplication.LocaleLanguage localeLanguage1 : availableLocaleLanguages.values())
            languageItems.add(new LanguageItem(localeLanguage1.generalLocale));
        sort(languageItems);
        languagesSpinner.setAdapter(languagesAdapter);
        languagesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                
                LanguageItem item = languageItems.get(position);
                if(item.code == null) { // none selected
                    countriesSpinner.setVisibility(View.GONE);
                    return;
                }
                
                // The same list the adapter holds is cleared and refilled, then
                // notifyDataSetChanged is called, so one adapter serves every language switch.
                countriesItems.clear();
                LanguageItem allCountriesItem = new LanguageItem(null, "All regions", "(optional)", false, - 100);
                countriesItems.add(allCountriesItem);
                // The region locales are looked up by the chosen item's code, so that code must be
                // a key of availableLocaleLanguages.
                ArrayList<Locale> countriesLocales = availableLocaleLanguages.get(item.code).countriesLocales;
                // With one region or none, the spinner is hidden and holds only 'All regions', so
                // OK falls back to the language item.
                if(countriesLocales.size() > 1) {
                    countriesSpinner.setVisibility(View.VISIBLE);
                    for(Locale locale1 : countriesLocales)
                        countriesItems.add(new LanguageItem(locale1));
                } else
                    countriesSpinner.setVisibility(View.GONE);
                sort(countriesItems);
                countriesAdapter.notifyDataSetChanged();
                // Resetting to index 0 after each rebuild makes a new language start at 'All
                // regions'. Position 0 raises no warning in the region listener.
                countriesSpinner.setSelection(0);
            }
            
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        
        countriesSpinner.setAdapter(countriesAdapter);
        countriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Only real regions, at index 1 and up, prompt. Reverting to 0 after a refusal
                // re-enters this listener at position 0, which does nothing, so the prompt cannot
                // loop.
                if(position > 0) {
                    // a specific region is selected: show warning, revert to 'All regions' if not confirmed
                    
                    DialogConfirm.show(activity, activity.getString(R.string.t_Warning),
                            "Translating a regional language before 'All regions' is completely translated, is not allowed. " +
                                    "Are you sure you want to translate only for this region?",
                            new LIS.OnFinishedListener()
                            {
                                @Override public void onFinished(boolean accepted)
                                {
                                    if(!accepted)
                                        countriesSpinner.setSelection(0);
                                }
                            });
                }
            }
            
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        
        builder.setView(view);
        
        builder.setPositiveButton("Ok", null);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override public void onClick(DialogInterface dialog, int which) {}
        });
        // Back or an outside touch cancels the dialog and reports null to the confirm function.
        // The Cancel button only dismisses, so it does not reach this listener.
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override public void onCancel(DialogInterface dialog)
            {
                onConfirmFunc.run(null);
            }
        });
        
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        
        // The handler is attached after show() so that validation failures keep the dialog open
        // instead of the button dismissing it.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                LanguageItem selectedLanguage = (LanguageItem) languagesSpinner.getSelectedItem();
                if(selectedLanguage.code == null) {
                    activity.showMessage("Please select a language");
                    return;
                }

                LanguageItem selectedItem = (LanguageItem) countriesSpinner.getSelectedItem();
                // Any nonzero priority, such as the -100 placeholder, falls back to the selected
                // language item; an item at priority 0 is used as it is.
                if(selectedItem.sortPriority != 0) // the item 'All regions'
                    selectedItem = (LanguageItem) languagesSpinner.getSelectedItem();
                
                // This is reached only when the fallback item also has no code.
                if(selectedItem.code == null) {
                    activity.showMessage("Error processing regional language " + selectedItem);
                    return;
                }
                
                // Only a code exactly equal to "en" is refused here; every other code goes on to
                // the confirm function.
                if(selectedItem.code.equals("en")) {
                    activity.showMessage("You can not choose English (All regions)");
                    return;
                }
                
                Boolean ret = onConfirmFunc.run(selectedItem);
                if(ret == null || ret)
                    alertDialog.dismiss();
            }
        });
        
    }
    
    private static void sort(ArrayList<LanguageItem> items)
    {
        Collections.sort(items, new Comparator<LanguageItem>()
        {
            @Override public int compare(LanguageItem p1, LanguageItem p2)
            {
                // Lower priority sorts first, so the -100 placeholders lead. Equal priorities are
                // ordered by title with String.compareTo, which is case sensitive.
                int r = p1.sortPriority != p2.sortPriority ? p1.sortPriority - p2.sortPriority : p1.title.compareTo(p2.title);
                return r;
            }
        });
    }
    
    
}
