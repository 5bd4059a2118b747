/*
 * Shows one row per translation entry, with the English text in a TextView and the editable
 * foreign text below it. Each row's TextWatcher writes the edits back into the TranslationItem at
 * the position saved in its ViewHolder, then recolours the text to show whether it is modified,
 * saved, untranslated or translated. When the text contains the "%1$s" placeholder, getView
 * installs an InputFilter that keeps the placeholder from being deleted or typed into, and the
 * watcher gives it a background highlight. Rows are reused only for the position they were created
 * for.
 */
package com.solvelin.appsupport.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.item.TranslationItem;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.D;

import java.util.ArrayList;

public class TranslationAdapter extends ArrayAdapter<TranslationItem> {

	/**
	 * The placeholder that the input filter protects and the watcher highlights.
	 */
	final String PREFIX = "%1$s";
	
	static public int 
		defaultUntranslatedColor = Color.parseColor("#6d6d6d"),
		defaultTranslatedColor = Color.parseColor("#333333"), 
		savedColor=Color.parseColor("#2E7D32"),
		changedColor = Color.parseColor("#9E9D24"),
		spanColor =Color.parseColor("#FFFDE7");
	
	static boolean initialColorInitialized = false;

	Context context;
	int layoutId;
	ArrayList<TranslationItem> arrayTranslationItems;

	public TranslationAdapter(Context context, int layoutId, ArrayList<TranslationItem> arrayItems) {
		super(context, layoutId, arrayItems);
		this.context = context;
		this.layoutId = layoutId;
		arrayTranslationItems = arrayItems;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final TranslationItem langItem = arrayTranslationItems.get(position);
		if (convertView == null) {
			// A new row is inflated whenever the recycled row was made for another position,
			// because its ref and TextWatcher stay bound to the position set in createViev.
			convertView = createViev(parent, position);
		} else {
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (holder.ref != position) {
				convertView = createViev(parent, position);
			}
		}

		if (convertView == null)
			return convertView;
		final ViewHolder holder = (ViewHolder) convertView.getTag();
		// A null item leaves the row showing whatever it held before.
		if (langItem == null)
			return convertView;
        holder.textView.setText(langItem.englishString);

        // Shows the item's name as a toast; returning false means the long press is not consumed.
        holder.textView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                D.w("langItem.name=" + langItem.name);
                AH.toast(context, langItem.name);
                return false;
            }
        });

		// setText fires the row's TextWatcher, which writes the same text back into the item and
		// recolours it.
		holder.editText.setText(langItem.foreignString);
		
		updateTextColor(holder, langItem);
		
        Editable edit = holder.editText.getText();
        // The filter is installed only when the text being bound already holds the placeholder.
        if(edit.toString() != null && edit.toString().contains(PREFIX)){
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    CharSequence output = null;
                    int start_span =0;
                    int end_span =0;
                    //found if editext contains span
                    if (dest.toString().contains(PREFIX)){
                        start_span = dest.toString().indexOf(PREFIX);
                        end_span = start_span + PREFIX.length();
                    }else{
                        //if editext do not contain span, it means our filter is not necessary, we can exit with action.
                        return output;
                    }
                    
                    //*** Start processing input
                    if ( ((dstart < start_span) && (dend >= start_span)) || ((dstart >= start_span) && (dstart <= end_span))){
                        // For a deletion the returned text replaces the deleted range, putting the
                        // placeholder characters back. Example: in "a %1$s b" the span is 2 to 6;
                        // deleting index 3 to 4 returns "1", so the text is unchanged.
                        if(source.toString().equals("")){
                            // deletion of contented chars
                            if((dstart <= start_span)&& (dend >= end_span)){
                                output = dest.subSequence(start_span,end_span);
                            }
                            // Deletion of content before span
                            if((dstart <= start_span)&& (dend >= start_span)&& (dend <= end_span)){
                                output = dest.subSequence(start_span,dend);
                            }                          
                            // Deletion of content after span
                            if((dstart >= start_span )&& (dend <= end_span)){
                                output = dest.subSequence(dstart,dend);
                            }
                            if((dstart >= start_span )&&(dstart <= end_span)&& (dend >= end_span)){
                                output = dest.subSequence(dstart,end_span);
                            }                          
                        }else{
                            // Typing with the cursor strictly inside the placeholder is rejected;
                            // at its start (cursor 2 in the example), every branch leaves output
                            // null and the input is accepted.
                            if ((dstart == dend)&& (dstart > start_span ) && (dstart < end_span)){
                                // dend and dstart is the cursor position, if it lies in PREFIX, return ""
                                return "";
                            }
                            // insertion (source.toString().length() char at a time at end cursor position dend)
                             // content before span
                            String first_char = ""+source.toString().charAt(source.toString().length()-1);
                            int end_cursor = dstart +(source.toString().length()-1);
                            if ((end_cursor <= start_span)&& (dend > end_span)){
                                output = dest.subSequence(start_span,end_span)+first_char;
                            }

                            if ((end_cursor < start_span)&& (dend > start_span)&& (dend <= end_span)){
                                output = first_char+dest.subSequence(start_span,dend);
                            }
                            
                            // content after span
                            if ((end_cursor > start_span)&& (end_cursor <= dend)&& (dend < end_span)){
                                output = dest.subSequence(end_cursor,dend);
                            }                          
                            if ((end_cursor > start_span)&&(end_cursor < end_span)&& (dend > end_span)){
                                output = dest.subSequence(end_cursor,end_span)+first_char;
                            }
                        }
                    }
                    return output;
                }
            };
            holder.editText.getText().setFilters(filters); 
        }

        
		return convertView;
	}

	/**
	 * Requires the adapter's context to be an Activity, since it is cast to get the layout
	 * inflater.
	 */
	public View createViev(ViewGroup parent, int position) {
		View tempRow;
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		tempRow = inflater.inflate(layoutId, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.textView = (TextView) tempRow.findViewById(R.id.from_language);
		holder.editText = (EditText) tempRow.findViewById(R.id.to_language);
		holder.ref = position;
		holder.editText.addTextChangedListener(new GenericTextWatcher(holder));
		tempRow.setTag(holder);
		return tempRow;
	}

	static class ViewHolder {
		int ref;
		TextView textView;
		EditText editText;
	}
	
	/**
	 * The checks run in priority order: modified wins over translated, and only an entry that is
	 * neither is compared with its English text.
	 */
	void updateTextColor(ViewHolder holder, TranslationItem tempItem){
		if (tempItem.modified)
			holder.editText.setTextColor(changedColor);
		else
			if (tempItem.translated)
				holder.editText.setTextColor(savedColor);
			else
				if(tempItem.foreignString.equals(tempItem.englishString))
					holder.editText.setTextColor(defaultUntranslatedColor);
				else
					holder.editText.setTextColor(defaultTranslatedColor);
	}
	
	private class GenericTextWatcher implements TextWatcher {
		ViewHolder holder;

		private GenericTextWatcher(ViewHolder holder) {
			this.holder = holder;
		}

		@Override
		public void afterTextChanged(Editable editable) {
			String text=editable.toString();
            if(text != null && text.contains(PREFIX)){
                int start_span = editable.toString().indexOf(PREFIX);
                int span_length = start_span + PREFIX.length();
                // Highlights the first placeholder after every change so it stays marked while the
                // user edits.
                editable.setSpan(new BackgroundColorSpan(spanColor), start_span, span_length, 33);
            }
			
			
			// Writes to the item at the position the row was created for, which is why getView
			// never binds a row to another position.
			TranslationItem tempItem = arrayTranslationItems.get(holder.ref);
			tempItem.setForeignString(text);
			
			updateTextColor(holder, tempItem);	
		}

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            if(!initialColorInitialized){
                initialColorInitialized = true;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        	

        }


	}
}
