/*
 * Runs find-and-replace for one editor tab, with matching done on its own background thread. Query
 * edits and option toggles call updateMatches, which starts the thread on first use and queues a
 * pass through the handler. Each pass scans a snapshot of the editor text with a Searcher and
 * records each hit in matchesFound under that list's lock. Hits are posted to the UI thread in
 * batches as TESearchSpan highlights, and the pass waits for each batch to be applied before going
 * on. select, replace and replaceAll read that list and edit the text; beforeTextChanged and
 * onTextChanged, called around edits, abort the running pass and decide whether to start a new
 * one.
 */
package com.solvelin.texteditor.threads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Editable;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ATR;
import com.solvelin.appsupport.helper.CH;
import com.solvelin.fileeditor.R;
import com.solvelin.texteditor.activities.app.TEApplicationTab;
import com.solvelin.texteditor.helpers.Helper;
import com.solvelin.texteditor.helpers.SpannedHelper;
import com.solvelin.texteditor.spans.TESearchSpan;
import com.eaio.stringsearch.BNDM;
import com.eaio.stringsearch.BNDMCI;
import com.eaio.stringsearch.StringSearch;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A HandlerThread that is also its own Handler.Callback: queue posts Runnables to this thread's
 * looper, and handleMessage runs them one at a time in the order they were sent.
 */
@SuppressLint("RestrictedApi")
@SuppressWarnings({"deprecation", "StringConcatenationMissingWhitespace", "StringBufferReplaceableByString"})
public class SearcherThread extends HandlerThread implements Handler.Callback {

	private static final boolean DEBUG_SEARCH = false;
	// The query box; its text is read by every pass, and an empty query makes select, replace and
	// replaceAll show a prompt instead of acting.
	public SearchView edit;

	/**
	 * How many nanoseconds until we update the match highlighting?
	 */
	private static long             UPDATE_MAX_INTERVAL_NS = TimeUnit.MILLISECONDS.toNanos(200);

	/**
	 * How many  matches until we update the match highlighting?
	 */
	private static int              UPDATE_MAX_COUNT       = 5;

	// Its monitor is held while highlight spans change and while replace and replaceAll edit the
	// text, so these steps never run at the same time.
	protected final EditText editor;
	private TEApplicationTab tab;

	// Set from the UI thread to stop a running pass at its next _checkAborted call; each queued
	// pass clears it when it begins.
	private volatile boolean matchingAborted;
	// Starts true, so before any pass the empty list reads as "no matches" rather than "still
	// searching".
	private volatile boolean matchingCompleted = true;
	// Filled in text order, because the Searcher only scans forward; written by the search thread
	// and read on the UI thread, always under its own monitor.
	private final List<TextRange> matchesFound = new ArrayList<>();

	private SearchView replaceEdit;
	private boolean matchCase;
	private boolean regexp;
	// Set by beforeTextChanged or onTextChanged, and cleared by onTextChanged once it has queued a
	// new pass.
	private boolean updateMatchingsOnTextChange = false;
	// Set by replace just before its edit, so the onTextChanged that edit triggers selects the
	// following match.
	private boolean selectNextOnTextChange = false;

	// Created lazily in queue and bound to this thread's looper.
	private Handler mHandler;

	// Only wires up the views; the thread itself starts on the first updateMatches.
	public SearcherThread(TEApplicationTab tab, View parent) {
		super("Searcher Thread");
		this.tab = tab;
		this.editor = tab.editor;

		_initViews(parent);
	}

	private void _initViews(View parent) {
		// Assigns edit and turns off text suggestions in a single step.
		Helper.setInputType(edit = (SearchView) parent.findViewById(R.id.search_text), false);
		edit.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				select(true);
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Every keystroke in the query aborts the running pass and queues a fresh one.
				SearcherThread.this.updateMatches();
				return false;
			}
		});
		_removeSearchIcon(edit);
		parent.findViewById(R.id.search_prev).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				select(false);
			}
		});
		parent.findViewById(R.id.search_next).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				select(true);
			}
		});
		final View searchMoreButton = parent.findViewById(R.id.searchMoreButton);
		searchMoreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CH.showPopupMenu(searchMoreButton, new CH.OnCreateMenuListener() {
					@Override
					public void onCreateMenu(Menu menu) {
						final MenuItem menuItem = menu.add(R.string.t_search_case);
						menuItem.setIcon(R.drawable.baseline_match_case_24);
						menuItem.setCheckable(true);
						menuItem.setChecked(matchCase);
						// this still isn't checked by Android:
						menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								D.w("menuItem.isChecked()=" + menuItem.isChecked());
								// The new value is the inverse of the checked state set when the
								// menu opened, which came from matchCase just above.
								SearcherThread.this.matchCase = !menuItem.isChecked();
								updateMatches();
								return false;
							}
						});
						final MenuItem menuItem2 = menu.add(R.string.t_search_regexp);
						menuItem2.setIcon(R.drawable.baseline_code_24);
						menuItem2.setCheckable(true);
						menuItem2.setChecked(regexp);
						// this still isn't checked by Android:
						menuItem2.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								D.w("menuItem.isChecked()=" + menuItem2.isChecked());
								SearcherThread.this.regexp = !menuItem2.isChecked();
								updateMatches();
								return false;
							}
						});
						final MenuItem item10 = menu.add("Find Enter/New-line");
						item10.setIcon(R.drawable.baseline_keyboard_return_24);
						item10.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								// Regex mode makes the two-character query backslash-n match a
								// real line break.
								regexp = true;
								edit.setQuery("\\n", false);
								updateMatches();
								return false;
							}
						});
						final MenuItem item13 = menu.add("Replace with Enter/New-line");
						item13.setIcon(R.drawable.baseline_keyboard_return_24);
						item13.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								// The typed backslash-n is later turned into a line break by the
								// substitution in replace and replaceAll.
								regexp = false;
								replaceEdit.setQuery("\\n", false);
								updateMatches();
								return false;
							}
						});
					}
				});
			}
		});
		Helper.setInputType(replaceEdit = (SearchView) parent.findViewById(R.id.search_replace_text), false);
		_removeSearchIcon(replaceEdit);
		parent.findViewById(R.id.search_replace_next).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				replace();
			}
		});
		parent.findViewById(R.id.search_replace_all).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				replaceAll();
			}
		});
	}

	// Finds the magnifier icon by its resource name inside the app package and detaches it; any
	// failure, such as a missing id, is swallowed and the box keeps its icon.
	private void _removeSearchIcon(SearchView edit) {
		try {
			// Remove the icon inside the search box
			Context context = edit.getContext();
			ImageView searchIcon =
					(ImageView) edit.findViewById(context.getResources().getIdentifier(context.getPackageName() + ":id/search_mag_icon", null, null));
			((ViewGroup) searchIcon.getParent()).removeView(searchIcon);
		} catch (Throwable t) {
		}
	}

	// Raises the abort flag first so a running pass stops. On first use this starts the thread;
	// otherwise notify wakes a pass waiting in wait(1000) so it notices the abort sooner. Because
	// the handler runs messages in order, the pass queued here begins only after the old one has
	// returned.
	private void updateMatches() {
		matchingAborted = true;
		if (!isAlive()) {
			start();
		} else {
			synchronized (this) {
				this.notify();
			}
		}
		queue(new Runnable() {
			@Override
			public void run() {
				// The flags are reset here, on the search thread, so an abort raised before this
				// message ran does not cancel the new pass.
				matchingAborted = false;
				matchingCompleted = false;
				synchronized (matchesFound) {
					matchesFound.clear();
				}

				try {
					// Works on a String copy of the text; edits made during the pass go through
					// beforeTextChanged, which aborts it.
					String                           text       = editor.getText().toString();
					// Compiling an invalid regex throws PatternSyntaxException here, which is
					// handled in the catch below.
					SearcherThread.Searcher searcher = _getSearcher();


					_updateSearchEditBackground(true);

					if (!Str.isEmpty(edit.getQuery())) {
						List<TextRange> updateSpans = new ArrayList<>();
						long            lastUpdate  = System.nanoTime();
						int             cycle       = 0;
						// Only the first batch removes the old highlights, so later batches add to
						// what is already shown.
						boolean         needsCleaning = true;
						while (searcher.findNext(text)) {
							_checkAborted();
							cycle++;
							updateSpans.add(searcher.getRange());
							synchronized (matchesFound) {
								matchesFound.add(searcher.getRange());
							}
							// Flushes a batch once 200 ms have passed since the last flush or five
							// matches have piled up. For example, four quick hits keep looping,
							// and the fifth sends all five together.
							if (System.nanoTime() <= lastUpdate + UPDATE_MAX_INTERVAL_NS && cycle < UPDATE_MAX_COUNT) {
								continue;
							}
							_addSearchHighlights(new ArrayList<TextRange>(updateSpans), needsCleaning);
							updateSpans.clear();
							lastUpdate = System.nanoTime();
							// Waits up to one second for the UI runnable's notify, so the pass
							// never gets far ahead of the highlighting; updateMatches also wakes
							// it early.
							synchronized (SearcherThread.this) {
								SearcherThread.this.wait(1000);
							}
							_checkAborted();
							cycle = 0;
							needsCleaning = false;
						}
						if (updateSpans.size() > 0) {
							_addSearchHighlights(updateSpans, needsCleaning);
						}
					}
					// With no hits, or an empty query, this only clears the old highlights.
					if (matchesFound.size() == 0) {
						_addSearchHighlights(null, true);
					}
					// Reached only when the pass was not aborted, so a completed flag always means
					// a full match list.
					matchingCompleted = true;
				} catch (InterruptedException e) {
				} catch (PatternSyntaxException e) {
					// A bad regex colours the query box as an error; matchingCompleted stays
					// false.
					_updateSearchEditBackground(false);
				} catch (Throwable e) {
					A.sendNonFatalException(e);
					e.printStackTrace();
				}
			}
		});
	}

	private void _checkAborted() throws InterruptedException {
		if (matchingAborted)
			throw new InterruptedException();
	}

	// Runs on the UI thread under the editor lock, removes old spans when asked and adds the new
	// ones, then notifies the search thread waiting in updateMatches.
	private void _addSearchHighlights(final List<TextRange> ranges, final boolean clear) {
		tab.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (editor) {
					Editable text = editor.getText();
					if (clear)
						for (TESearchSpan obj : SpannedHelper.getSpans(text, TESearchSpan.class)) {
							text.removeSpan(obj);
						}
					if (ranges != null) {
						for (TextRange range : ranges) {
							try {
								// A range can point past the text if it shrank since the snapshot;
								// such a range is reported, and the remaining ranges are still
								// applied.
								text.setSpan(new TESearchSpan(), range.start, range.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							} catch (Throwable e) {
								e.printStackTrace();
								A.sendNonFatalException(new Error("Err searching q='" + edit.getQuery() + "'", e));
							}
						}
					}
				}
				synchronized (SearcherThread.this) {
					SearcherThread.this.notify();
				}
			}
		});
	}

	private void _updateSearchEditBackground(final boolean valid) {
		tab.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				edit.setBackgroundColor(valid ? Color.TRANSPARENT : ATR.getColor(edit.getContext(), R.attr.colorErrorContainer));
			}
		});
	}

	/**
	 * Replace current selection
	 */
	private void replace() {
		if (edit.getQuery().length() == 0) {
			_toastEmptySearch();
			return;
		}
		String     replacement = null;
		TextRange range        = null;
		synchronized (editor) {
			int selectionStart = tab.editor.getSelectionStart();
			int selectionEnd   = tab.editor.getSelectionEnd();
			synchronized (matchesFound) {
				// Scans the list in order for a match exactly equal to the selection, and stops at
				// the first match ending after the selection start, because later matches cannot
				// equal it.
				for (TextRange r : matchesFound) {
					if (r.start == selectionStart && r.end == selectionEnd) {
						range = r;
						break;
					}
					if (r.end > selectionStart) // skip matches not affected by the selection-range
						break; // match found but not perfect
				}
			}
			if (range != null) {
				if (range.matcher != null) {
					// For a regex the shared matcher searches again from the match start.
					// appendReplacement then writes the text before the match plus the expanded
					// replacement, so a match at 10 gives ten leading characters, which are
					// deleted next.
					if (range.matcher.find(range.start)) {
						StringBuffer sb = new StringBuffer();
						range.matcher.appendReplacement(sb, replaceEdit.getQuery().toString());
						sb.delete(0, range.matcher.start()); // remove text before the actual replace text
						replacement = sb.toString();
					}
				} else
					replacement = replaceEdit.getQuery().toString();
			}
			if (replacement != null) {
				// TODO is this actually the best way to handle REGEX special sequences?
				replacement = replacement.replace("\\\\n", "_TMPREP_");
				replacement = replacement.replace("\\n", "\n");
				replacement = replacement.replace("_TMPREP_", "\\n");
				// The edit below triggers onTextChanged, which uses this flag.
				selectNextOnTextChange = true; // must do selectNext after the change is applied
				tab.editor.getText().replace(range.start, range.end, replacement);
			}
		}
		// With no replacement, the selection was not a match, so this just moves to the next one.
		if (replacement == null) {
			select(true);
		}
	}

	/**
	 * Replace ALL occurrences of the word / pattern
	 */
	private void replaceAll() {
		if (edit.getQuery().length() == 0) {
			_toastEmptySearch();
			return;
		}
		// Stops any running pass; the single edit below triggers onTextChanged, which decides
		// whether to run again.
		matchingAborted = true;

		synchronized (editor) {
			Editable text = editor.getText();
			String   str;
			try {
				// Builds the whole new text first, so a bad pattern leaves the editor untouched.
				str = _getSearcher().replaceAll(text.toString(), replaceEdit.getQuery().toString());
			} catch (Throwable t) {
				showMessage("Invalid regular expression");
				return;
			}
			try {
				text.replace(0, text.length(), str);
			} catch (Throwable t) {
				BaseActivity.logNonFatalException(t);
				showMessage("Error: " + t);
			}
		}
	}

	@SuppressWarnings("SameParameterValue")
	void showMessage(String msg) {
		AH.showMessage(edit, msg);
	}

	private void select(final boolean next) {
		try {
			if (edit.getQuery().length() == 0) {
				_toastEmptySearch();
				return;
			}
			// Returns null when the list is incomplete or empty; those cases have already shown a
			// message.
			final TextRange selectTR = _findRange(next);
			if (selectTR != null) {
				tab.editor.requestFocus();
				tab.editor.setSelection(selectTR.start, selectTR.end);
				// Applies the selection a second time, once UI work already queued has run.
				tab.editor.post(new Runnable() {
					@Override
					public void run() {
						tab.editor.setSelection(selectTR.start, selectTR.end);
					}
				});
			}
		} catch (Throwable error) {
			error.printStackTrace();
			A.sendNonFatalException(error);
		}
	}

	// Picks the match after or before the current selection from matchesFound, and wraps around
	// only once the pass has completed.
	private TextRange _findRange(boolean next) {
		// An aborted pass left the list partial, so any pick from it could be wrong.
		if (matchingAborted && !matchingCompleted) {
			D.e("Matching was aborted before completion so we can't select!");
			return null;
		}
		synchronized (matchesFound) {
			if (matchingCompleted && matchesFound.size() == 0) {
				tab.getActivity().showMessage("No more matches found");
				D.e("No matches found so there's nothing to select!");
				return null;
			}
			int selectionStart = tab.editor.getSelectionStart();
			int selectionEnd   = tab.editor.getSelectionEnd();
			if (next) {
				for (int i = 0; i < matchesFound.size(); ++i) {
					TextRange range = matchesFound.get(i);
					// With selection 5-8 and matches 5-8 and 12-15, the first fails both tests and
					// 12-15 is returned.
					if (range.start > selectionStart || (range.start == selectionStart && range.end > selectionEnd)) { // find next one
						return range;
					}
				}
				// Wraps to the start only with a full list; otherwise it falls through to the
				// progress message.
				if (matchingCompleted && matchesFound.size() > 0) { // wrap around to the first match
					return matchesFound.get(0);
				}
			} else {
				for (int i = matchesFound.size() - 1; i >= 0; --i) {
					TextRange range = matchesFound.get(i);
					// Mirrors the forward search: with selection 12-15 and matches 5-8 and 12-15,
					// 5-8 is returned.
					if (range.end < selectionEnd || (range.end == selectionEnd && range.start < selectionStart)) { // find prev one
						return range;
					}
				}
				if (matchingCompleted && matchesFound.size() > 0) { // wrap around to the last match
					return matchesFound.get(matchesFound.size() - 1);
				}
			}
		}
		// Reached only while a pass is still running and no match lies past the selection in the
		// direction asked.
		_toastMatchingInProgress();
		D.e("Overflow selection requested without all matches found!, next=" + next);
		return null;
	}

	private void _toastEmptySearch() {
		tab.getActivity().showMessage("Please enter a text to search for", true);
	}

	private void _toastMatchingInProgress() {
		// estimate the % done, warn if matching in progress
		synchronized (matchesFound) {
			int lastMatchEnd = matchesFound.size() > 0 ? matchesFound.get(matchesFound.size() - 1).end : 0;
			int textLength   = tab.editor.getText().length();
			// Integer arithmetic: a last match ending at 250 in a 1000-character text gives
			// 250*100/1000 = 25.
			int percent      = textLength > 0 ? Math.round(lastMatchEnd * 100 / textLength) : 0;
			tab.getActivity()
			   .showMessage("The search is still in progress, please try again once it has completed... (" + percent + "% done)", true);
		}
	}

	private Searcher _getSearcher() {
		return new Searcher(edit.getQuery().toString(), regexp, matchCase);
	}

	// Used while text changes, where an invalid regex must be ignored rather than thrown.
	private Searcher _getValidSearcherOrNull() {
		try {
			return _getSearcher();
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Aborts the current matching and flags an update if the changed range
	 * touches an existing match highlight, or if a pass is still running.
	 */
	public void beforeTextChanged(int start, int end) {
		matchingAborted = true;

		if (edit.getQuery().length() > 0) {
			// A pass still running is aborted above, so a new one is needed once the change lands.
			if (!matchingCompleted)
				updateMatchingsOnTextChange = true;
			Editable text  = editor.getText();
			// A highlight overlapping the changed range is about to be altered, so the matches
			// must be found again.
			Object[] spans = text.getSpans(start, end, TESearchSpan.class);
			if (spans.length > 0)
				updateMatchingsOnTextChange = true;
		}
	}

	/**
	 * If matches were entered and none were present before, we'll need to update highlighting.
	 * If no matches were entered but some were present before, we'll need to update highlighting.
	 * If there was a replacement, we'll need to select the next match.
	 */
	public void onTextChanged(int start, int end) {
		int query_length = edit.getQuery().length();
		if (query_length > 0) {
			Editable text = editor.getText();
			String   str  = text.toString();

			boolean regexp = this.regexp;
			// Widens the edited range by the query length on each side; for example, start 20, end
			// 25 and a 4-character query give 16 to 29. A regex checks the whole text.
			int     start2 = Math.max(0, regexp ? 0 : start - query_length); // query_length is a "generous estimate" of the affected range
			int     end2   = Math.min(str.length(), regexp ? str.length() : end + query_length);
			if (!updateMatchingsOnTextChange) { // see if previous matching was affected
				Object[] spans = text.getSpans(start2, end2, TESearchSpan.class);
				if (spans.length > 0) {
					updateMatchingsOnTextChange = true;
				}
			}

			if (!updateMatchingsOnTextChange) { // see if a new matching was created
				Searcher searcher = _getValidSearcherOrNull();
				// An edit can also create a match that did not exist before.
				if (searcher != null && searcher.find(str, start2, end2)) {
					updateMatchingsOnTextChange = true;
				}
			}
		}
		if (updateMatchingsOnTextChange) {
			updateMatchingsOnTextChange = false;
			updateMatches();
			if (selectNextOnTextChange) {
				selectNextOnTextChange = false;
				// Selects once the new pass has run, so the refreshed matches are used.
				queue(new Runnable() {
					@Override
					public void run() {
						// select touches views, so it runs on the UI thread once the queued pass
						// has finished.
						tab.getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								select(true);
							}
						});
					}
				});
			}
		}
		// When no new pass is needed, the current list is still valid and the next match is
		// selected at once.
		if (selectNextOnTextChange) {
			selectNextOnTextChange = false;
			select(true);
		}
	}

	/**
	 * Sends the runnable as a message to this thread's handler
	 */
	private void queue(Runnable r) {
		// getLooper blocks until the thread has set up its looper, so the thread must already be
		// started, as updateMatches ensures before its queue call.
		if (mHandler == null)
			mHandler = new Handler(getLooper(), this);
		Message msg = mHandler.obtainMessage(0, r);
		mHandler.sendMessage(msg);
	}

	// Each message carries a Runnable from queue, which runs here on the search thread.
	@Override // From Handler.Callback
	public boolean handleMessage(Message msg) {
		((Runnable) msg.obj).run();
		return true;
	}

	// Applies the same suggestion setting to both the query box and the replace box.
	public void setTextSuggestions(boolean suggestions) {
		Helper.setInputType(edit, suggestions);
		Helper.setInputType(replaceEdit, suggestions);
	}

	// One match, with start inclusive and end exclusive. For a regex, matcher is the Searcher's
	// single Matcher, shared by every range from the same pass; for plain text it is null.
	private static class TextRange {
		public int     start;
		public int     end;
		Matcher matcher;

		TextRange(int start, int end, Matcher matcher) {
			this.start = start;
			this.end = end;
			this.matcher = matcher;
		}

		@Override
		public String toString() {
			return Str.format("{SearchRange %d-%d}", start, end);
		}
	}

	// Holds one compiled query and a forward cursor; end starts at 0, so the first findNext
	// searches from the start of the text.
	private static class Searcher {
		StringSearch searcherPlain;
		Pattern      searcherRegexp;
		Object       compiled;
		Matcher      matcher;
		String       pattern;
		int          start = -1;
		int          end   = 0;

		Searcher(String pattern, boolean regexp, boolean matchCase) {
			this.pattern = pattern;
			// An empty pattern leaves both engines null; findNext and find return false before
			// using them.
			if (!Str.isEmpty(pattern))
				if (regexp) {
					if (matchCase)
						searcherRegexp = Pattern.compile(pattern, Pattern.MULTILINE | Pattern.DOTALL);
					else
						searcherRegexp = Pattern.compile(pattern, Pattern.MULTILINE | Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
				} else {
					if (matchCase)
						searcherPlain = new BNDM();
					else
						searcherPlain = new BNDMCI();
					// The preprocessed pattern is kept and reused by every search call.
					compiled = searcherPlain.processString(pattern);
				}
		}

		boolean findNext(String str) {
			if (Str.isEmpty(pattern)) return false;
			if (searcherPlain == null) {
				_getMatcher(str);
				// find(int) resets the matcher and searches from end; the bound check keeps that
				// index within the text.
				while (end <= str.length() && matcher.find(end)) {
					start = matcher.start();
					end = matcher.end();
					if (start != end)
						return true;
					// Empty matches are skipped one character at a time: "x*" in "ab" matches
					// empty at 0, 1 and 2, and each pushes end forward until it passes the length.
					++end; // skip empty matches
				}
				// not found
				start = end = -1;
			} else {
				// Searches from the previous end, so hits never overlap: "aa" in "aaaa" is found
				// at 0 and 2, then -1.
				start = searcherPlain.searchString(str, end, str.length(), pattern, compiled);
				end = start + pattern.length();
			}
			return start != -1;
		}

		/**
		 * The plain engine searches only the start2 to end2 window; the regex engine searches from
		 * start2 to the end of the text.
		 */
		public boolean find(String str, int start2, int end2) {
			if (Str.isEmpty(pattern)) return false;
			if (searcherPlain != null) {
				int foundIndex = searcherPlain.searchString(str, start2, end2, pattern, compiled);
				return foundIndex != -1;
			} else
				return searcherRegexp.matcher(str).find(start2);
		}

		TextRange getRange() {
			return new TextRange(start, end, matcher);
		}

		String replaceAll(String str, String replaceWith) {
			// Plain queries are replaced literally; only the regex path expands $ group
			// references. As in replace(), a typed \n inserts a new line and \\n a literal \n.
			String plainReplaceWith = replaceWith.replace("\\\\n", "_TMPREP_").replace("\\n", "\n").replace("_TMPREP_", "\\n");
			if (searcherPlain != null)
				if (searcherPlain instanceof BNDMCI) {
					// The pattern is matched literally but case-insensitively, and
					// quoteReplacement keeps $ and \ in the replacement as plain characters.
					Pattern substitute = Pattern.compile(pattern, Pattern.LITERAL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
					return substitute.matcher(str).replaceAll(Matcher.quoteReplacement(plainReplaceWith));
				} else {
					return str.replace(pattern, plainReplaceWith);
				}
			else
				return _getMatcher(str).replaceAll(replaceWith);
		}

		/**
		 * Creates the matcher on first use and returns it on later calls; within one pass findNext
		 * always gets the same snapshot string.
		 */
		Matcher _getMatcher(String str) {
			if (matcher == null) {
				matcher = searcherRegexp.matcher(str);
			}
			return matcher;
		}
	}
}
