/*
 * Runs syntax highlighting on a HandlerThread. One combined regex, with one capturing group per
 * pattern, is matched over the whole editor text. The found ranges are then turned into spans on
 * the UI thread. Text-change hooks decide when a new pass is needed and set matchingAborted, which
 * stops a pass that is still running. Each queued pass clears that flag, collects every match, and
 * then replaces all the old spans in one UI-thread step.
 */
package com.calvimex.codeeditor.syntax;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.view.View;
import android.widget.EditText;

import com.solvelin.texteditor.activities.app.TEApplicationTab;
import com.solvelin.texteditor.helpers.SpannedHelper;
import com.calvimex.codeeditor.CEApplication;
import com.calvimex.codeeditor.syntax.filetype.Syntax;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class SyntaxHighlightingThread extends HandlerThread implements Handler.Callback
{
	public static final boolean DEBUG_HIGHLIGHT = false;

	private final TEApplicationTab tab;
	protected final EditText editor;
	/**
	 * Written by the UI thread and read by the matching loop, hence volatile. Setting it to true
	 * makes _checkAborted throw and end the current pass.
	 */
	private volatile boolean matchingAborted;
	private final List<TextRange> matchesFound = new ArrayList<>();
	public Syntax syntax;
	public CEApplication.SyntaxData syntaxData;
	/**
	 * Set when an edit touches highlighted text or the pattern still matches; onTextChanged resets
	 * it before starting a new pass.
	 */
	private boolean updateMatchesOnTextChange = false;

	public SyntaxHighlightingThread(TEApplicationTab tab, View view)
	{
		super("HighlightingThread");
		this.tab = tab;
		editor = tab.editor;
	}

	private Handler mHandler;


	/**
	 * One match: group is the 1-based index of the pattern that matched, where 0 means none, and
	 * start and end are the offsets in the text.
	 */
	private static class TextRange
	{
		public int group;
		public int start;
		public int end;
		Matcher matcher;

		TextRange(int group, int start, int end, Matcher matcher)
		{
			this.group = group;
			this.start = start;
			this.end = end;
			this.matcher = matcher;
		}

		@Override
		public String toString()
		{
			return "{TextRange g=" + group + " " + start + "-" + end + " m=" + matcher + "}";
		}
	}

	private void updateMatches()
	{
		if(syntaxData == CEApplication.NoneSyntaxData)
		{
			D.w("highlighting disabled");
			return;
		}
		// Stops any pass already running before the new one is queued. The thread is started on
		// first use, because queue needs its Looper.
		matchingAborted = true;
		if(!isAlive())
		{
			start();
		}
		else
		{
			synchronized(this)
			{
				notify();
			}
		}

		queue(new Runnable() { public void run()
		{
			// Reset inside the queued work, so an abort requested before this point does not
			// cancel the new pass.
			matchingAborted = false;
			synchronized(matchesFound)
			{
				matchesFound.clear();
			}

			try
			{
				// Reads the whole text once; every match offset refers to this snapshot.
				String s = editor.getText().toString();
				Searcher searcher = getNewSearcher();
				if(searcher != null)
				{
					if(getPatternLength() > 0)
					{
						List<TextRange> ranges = new ArrayList<>();
						while(searcher.findNext(s, syntax.patternsCount))
						{
							_checkAborted();
							ranges.add(searcher.getRange());
							synchronized(matchesFound)
							{
								matchesFound.add(searcher.getRange());
							}
						}

						if(ranges.size() > 0)
						{
							_addSearchHighlights(ranges, true);
						}
					}

					// When nothing matched, clearing with null ranges removes any leftover spans.
					if(matchesFound.size() == 0)
					{
						_addSearchHighlights(null, true);
					}
				}
			}
			catch(InterruptedException e)
			{
				// An abort ends the pass quietly; the pass that follows redraws everything.
				e.printStackTrace();
			}
			catch(PatternSyntaxException e)
			{
				e.printStackTrace();
				A.sendNonFatalException(e);
			}
			catch(Throwable t)
			{
				t.printStackTrace();
				A.sendNonFatalException(t);
			}
		}
		});
	}

	private void _checkAborted() throws InterruptedException
	{
		if(matchingAborted)
		{
			throw new InterruptedException();
		}
	}

	void clearHighlightSpans(Editable editable)
	{
		SyntaxHighlightingSpan[] spans = SpannedHelper.getSpans(editable, SyntaxHighlightingSpan.class);
		for(SyntaxHighlightingSpan span : spans)
		{
			editable.removeSpan(span);
		}
	}

	/**
	 * Runs on the UI thread while holding the editor's lock. With clear set to true it removes
	 * every highlight span before adding new ones. Group g maps to patternDataArrayList.get(g -
	 * 1), so group 2 uses the second PatternData entry.
	 */
	private void _addSearchHighlights(final List<TextRange> ranges, final boolean clear)
	{
		tab.getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				synchronized(editor)
				{
					Editable editable = editor.getText();

					if(clear)
					{
						clearHighlightSpans(editable);
					}

					if(ranges != null)
					{
						for(TextRange range : ranges)
						{
							// Group 0 means no pattern group matched, so no span is added.
							if(range.group > 0)
							{
								try
								{
									Syntax.PatternData patternData = syntax.patternDataArrayList.get(range.group - 1);
									int color = patternData.color;
									int style = patternData.style;
									SyntaxHighlightingSpan span = new SyntaxHighlightingSpan(style, color);
									editable.setSpan(span, range.start, range.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								}
								catch(Throwable t)
								{
									t.printStackTrace();
								}
							}
						}
					}
				}
				synchronized(SyntaxHighlightingThread.this)
				{
					SyntaxHighlightingThread.this.notify();
				}
			}
		});
	}

	/**
	 * Wraps one compiled pattern. The Matcher is cached by _getMatcher and bound to the first
	 * string passed in, so each Searcher is made for one pass over one string. An empty pattern
	 * never compiles and never matches.
	 */
	private static class Searcher
	{
		Searcher(String pattern)
		{
			this.pattern = pattern;
			if(!Str.isEmpty(pattern))
				searcherRegexpPattern = Pattern.compile(pattern);
		}

		String pattern;
		Pattern searcherRegexpPattern;
		Matcher matcher;
		int group;
		int start = -1;
		int end = 0;

		boolean findNext(String s, int patternsCount)
		{
			if(Str.isEmpty(pattern)) return false;

			Matcher matcher = _getMatcher(s);
			int groupCount = matcher.groupCount();
			// Each pattern item must add exactly one capturing group. For example, "(a)|(b)" with
			// patternsCount 2 is accepted, but a pattern item that has its own inner group adds an
			// extra one and throws.
			if(groupCount != patternsCount)
			{
				throw new Error("groupCount=" + groupCount + " != patternsCount=" + patternsCount
					+ ". You must not include '..(..)' captured groups in patternDataArrayList items!");
			}

			for(;;)
			{
				// find(int) throws when its start is past the text length, so positions beyond the
				// end are treated as no match.
				if(end <= s.length() && matcher.find(end))
				{
					start = matcher.start(0);
					end = matcher.end(0);
					group = 0;
					// the last capturing group that matched decides the pattern
					for(int i = 1; i <= groupCount; i++)
					{
						String groupMatch = matcher.group(i);
						int iStart = matcher.start(i);
						int iEnd = matcher.end(i);
						if(groupMatch == null) continue;
						group = i;
					}
					// An empty match would make the next search start at the same place forever.
					// Moving end forward by one makes the next find begin one character later.
					if(start == end)
					{
						// skip empty matches
						end++;
						continue;
					}
					break;
				}
				else
				{
					// Sets start to -1, which makes this and later calls return false.
					start = -1;
					end = -1;
					break;
				}
			}


			return start != -1;
		}

		TextRange getRange() { return new TextRange(group, start, end, matcher); }

		Matcher _getMatcher(String s)
		{
			if(matcher == null) matcher = searcherRegexpPattern.matcher(s);
			return matcher;
		}

		public boolean find(String editable, int start, int end)
		{
			if(Str.isEmpty(pattern))
			{
				return false;
			}
			Matcher matcher = searcherRegexpPattern.matcher(editable);
			return matcher.find(start);
		}
	}

	/**
	 * Returns null when the pattern does not compile or syntax is null, so callers skip matching.
	 */
	private Searcher getNewSearcher()
	{
		Searcher searcher;
		try
		{
			searcher = new Searcher(syntax.pattern);
		}
		catch(Throwable t)
		{
			searcher = null;
		}
		return searcher;
	}

	/**
	 * Zero when no syntax is set; callers treat zero as highlighting off.
	 */
	int getPatternLength()
	{
		if(syntax == null) return 0;
		return syntax.pattern.length();
	}

	/**
	 * Stops the running pass. If the range about to change overlaps any highlight span, a new pass
	 * is flagged.
	 */
	public void beforeTextChanged(int pos, int posEnd)
	{
		matchingAborted = true;

		if(getPatternLength() > 0)
		{
			Editable editable = editor.getText();

			SyntaxHighlightingSpan[] spans = editable.getSpans(pos, posEnd, SyntaxHighlightingSpan.class);
			if(spans.length > 0) updateMatchesOnTextChange = true;
		}
	}

	public void onTextChanged(int pos, int len)
	{

		if(getPatternLength() > 0)
		{
			Editable editable = editor.getText();
			String s = editable.toString();
			// The check below covers the whole text, from 0 to its length.
			int start = Math.max(0, 0);
			int end = Math.min(s.length(), s.length());

			if(!updateMatchesOnTextChange)
			{
				SyntaxHighlightingSpan[] spans = editable.getSpans(start, end, SyntaxHighlightingSpan.class);
				if(spans.length > 0)
				{
					updateMatchesOnTextChange = true;
				}
			}
			// With no spans present, a new pass is only needed if the pattern now matches
			// somewhere in the text.
			if(!updateMatchesOnTextChange)
			{
				Searcher searcher = getNewSearcher();
				if(searcher != null)
				{
					if(searcher.find(s, start, end)) updateMatchesOnTextChange = true;
				}
			}
		}

		if(updateMatchesOnTextChange)
		{
			updateMatchesOnTextChange = false;
			updateMatches();
		}
	}

	/**
	 * The Handler is created lazily on this thread's Looper, so the thread must already be
	 * started. Each Runnable is sent as a message's obj and run by handleMessage on this thread.
	 */
	private void queue(Runnable runnable)
	{
		if(mHandler == null)
		{
			mHandler = new Handler(getLooper(), this);
		}
		Message msg = mHandler.obtainMessage(0, runnable);
		mHandler.sendMessage(msg);
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		Runnable runnable = (Runnable) msg.obj;
		runnable.run();
		return true;
	}


	/**
	 * A null syntaxData throws an Error. The Syntax is loaded fresh from the entry's extension.
	 * When updateHighlight is true, choosing NoneSyntaxData clears the spans at once, and any
	 * other entry starts a new pass.
	 */
	public void setSyntax(Context context, CEApplication.SyntaxData syntaxData, boolean updateHighlight)
	{
		if(syntaxData == null)
		{
			throw new Error("Invalid syntaxData=" + syntaxData);
		}

		this.syntaxData = syntaxData;
		String extension = syntaxData.extension;
		this.syntax = CEApplication.getNewSyntax(context, extension);

		if(updateHighlight)
		{
			if(syntaxData == CEApplication.NoneSyntaxData)
			{
				clearHighlightSpans(editor.getText());
			}
			else updateMatches();
		}
	}
}
