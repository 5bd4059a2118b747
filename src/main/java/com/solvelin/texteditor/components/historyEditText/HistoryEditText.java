/*
 * An EditText that records every text and span change as undoable edit sequences and can snapshot
 * its content, spans, selection and history into a serializable State. EditTextWatcher and
 * EditSpanWatcher feed atoms into the current EditSequence, which a posted Runnable closes once
 * the current batch of edits is done. On closing, the sequence is either merged into the previous
 * one (typing, backspacing, repeated relative size changes) or pushed onto the EditHistory. Undo,
 * redo and setState raise ignoreChanges while they rewrite the text themselves. Clipboard paste,
 * HTML export and span normalization are layered on the same Editable.
 */
package com.solvelin.texteditor.components.historyEditText;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.NoCopySpan;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import androidx.core.text.HtmlCompat;

import com.solvelin.appsupport.graphics.AnyDrawable;
import com.solvelin.appsupport.helper.AD;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.CB;
import com.solvelin.appsupport.helper.MH;
import com.solvelin.texteditor.activities.TEPreferenceActivity;
import com.solvelin.texteditor.activities.editor.HtmlImageLoader;
import com.solvelin.texteditor.activities.editor.TEEditorActivity;
import com.solvelin.texteditor.helpers.SpannedHelper;
import com.solvelin.texteditor.spans.SD;
import com.solvelin.texteditor.spans.TEImageSpan;
import com.solvelin.texteditor.styling.StylingType;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HistoryEditText extends ExtEditText {

    public static final boolean DEBUG_HET = false;

    public static final boolean DEBUG_SPANS = false;

    public static final boolean DEBUG_EDIT_SEQUENCES = false;

    public static final boolean DEBUG_WATCHERS = false;
    public static final boolean DEBUG_WATCHERS_UNKNOWN_SPANS = false;

    public static final boolean FIX_REWRITING_AUTO_CORRECT = true;

    public static final int DEFAULT_FLAGS = Spanned.SPAN_EXCLUSIVE_INCLUSIVE;
    public static final int ZERO_FLAGS = Spanned.SPAN_INCLUSIVE_EXCLUSIVE;
    public static final int LEFT_INCLUSION_FLAG = 0x10;
    public static final int LEFT_PARAGRAPH_INCLUSION_FLAG = 0x30;
    public static final int RIGHT_INCLUSION_FLAG = 0x02;
    public static final int RIGHT_PARAGRAPH_INCLUSION_FLAG = 0x03;

    /**
     * Sequences already closed; undo and redo move its cursor and return the sequence to apply, or
     * null at either end.
     */
    private EditHistory history;
    /**
     * Last sequence pushed onto the history, the only candidate that later edits may be merged
     * into; reset whenever merging must not cross a boundary.
     */
    private EditSequence mergeableEditSequence;
    Runnable onPasteListener;
    OnSpansChangedListener onSpansChangedListener;
    protected ArrayList<SelectionChangedListener> selectionChangedListeners;
    /**
     * Raised while undo, redo and setState rewrite the text, so those rewrites are not recorded as
     * new edits.
     */
    public boolean ignoreChanges = false;
    /**
     * Open sequence collecting atoms of the current batch; null between batches, guarded by
     * synchronizing on this view.
     */
    protected EditSequence currentEditSequence = null;
    /**
     * Cleared whenever a sequence closes and on clearHistory, so it never outlives one batch.
     */
    protected Map<Object, SpanProp> currentEditSpanOldRanges = new HashMap<>();

    public static ArrayList<Object> getKnownSpans(Spanned spanned) {
        return HistoryEditText.<Object>getKnownSpans(spanned, Object.class);
    }

    public static <T> ArrayList<T> getKnownSpans(Spanned spanned, Class<T> type) {
        return getKnownSpans(spanned, 0, spanned.length(), type);
    }

    /**
     * Filters getSpans through isKnownSpan; the cast to T is unchecked but holds because getSpans
     * already returned only instances of type.
     */
    public static <T> ArrayList<T> getKnownSpans(Spanned spanned, int start, int end, Class<T> type) {
        Object[] spans = spanned.getSpans(start, end, type);
        ArrayList<T> knownSpans = new ArrayList<>();
        for (Object span : spans) {
            int flags = spanned.getSpanFlags(span);
            if (isKnownSpan(span, flags))
                knownSpans.add((T) span);
        }
        return knownSpans;
    }

    /**
     * Only spans passing this test are saved in State snapshots and cleaned up when a sequence
     * closes; IME composing spans and NoCopySpan instances are skipped before the StylingType
     * check.
     */
    static boolean isKnownSpan(Object span, int flags) {
        // No composing spans
        if ((flags & Spanned.SPAN_COMPOSING) != 0)
            return false;
        // No android's spans
        if (span instanceof NoCopySpan)
            return false;
        return StylingType.matchesAnySpecific(span);
    }

    public static void removeSpan(Spannable spannable, Object span) {
    	spannable.removeSpan(span);
    }

    public static void setSpanUnsafe(Spannable spannable, Object span, int start, int end, int flags) {
    	spannable.setSpan(span, start, end, flags);
    }

    /**
     * When the range does not fit the text, the failure is reported and the span is set once more
     * with bounds recomputed from the current length and DEFAULT_FLAGS instead of the given flags;
     * a second failure is reported and swallowed, leaving the span unattached.
     */
    public static void setSpanSafe(Spannable spannable, Object span, int start, int end, int flags) {
        try {
	        setSpanUnsafe(spannable, span, start, end, flags);
        } catch (IndexOutOfBoundsException e) {
            int len = spannable.length();
            // For example, start 5 and end 12 on a text of length 10 are retried as newStart 5 and
            // newEnd 10.
            int newStart = MH.clamp(start, 0, len), newEnd = MH.clamp(end, 0, len);
            A.sendNonFatalException(new Error("Invalid " + start + "-" + end + " spans replaced by " + newStart + "-" + newEnd + " for tx.len=" + len + ", span=" + SD.getSpanDebug(span), e));
	        try {
		        setSpanUnsafe(spannable, span, newStart, newEnd, DEFAULT_FLAGS);
	        } catch (Throwable e1) {
		        A.sendNonFatalException(new Error("Invalid replacement " + newStart + "-" + newEnd + " for tx.len=" + len + ", span=" + SD.getSpanDebug(span), e1));
	        }
        }
    }

	public HistoryEditText(Context context) {
		super(context);
        init();
	}

	public HistoryEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
        init();
	}

	public HistoryEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        init();
	}

    /**
     * History must exist before the watchers are attached, because they start recording as soon as
     * the text changes.
     */
    protected void init() {
    	setEditableFactory(Editable.Factory.getInstance());
        history = new EditHistory();
        addTextChangedListener(new EditTextWatcher(this));
        // The span watcher is attached to the Editable that exists now; any later setText creates
        // a new Editable that needs it again.
        _addContentSpanWatchers();
    }

    /**
     * XHTML produced by SpannedHelper, as opposed to getHtmlNativeSource, which uses Android's own
     * HtmlCompat conversion.
     */
    public String getHtmlSource() {
        return SpannedHelper.toXhtml(getContext(), getText());
    }


    public String getHtmlNativeSource() {
        return HtmlCompat.toHtml(getText(), HtmlCompat.FROM_HTML_MODE_LEGACY);
    }


    public void normalizeSpans() {
        normalizeSpans(getText(), getContext());
    }

    /**
     * Rewrites spans into the forms the editor works with, keeping each span's range: plain
     * ImageSpan becomes TEImageSpan, standard alignment becomes the generic alignment span, and
     * BOLD_ITALIC is split into separate BOLD and ITALIC spans.
     */
    public static void normalizeSpans(Spannable spannable, Context context) {
		for (Object span : SpannedHelper.getSpans(spannable)) {
			int start = spannable.getSpanStart(span), end = spannable.getSpanEnd(span), flags = spannable.getSpanFlags(span);
            // getClass() equality matches only the exact framework classes, so subclasses such as
            // TEImageSpan are left untouched here.
            if (span.getClass() == ImageSpan.class) {
                spannable.removeSpan(span);
                ImageSpan imageSpan = (ImageSpan)span;
                String source = imageSpan.getSource();
                D.w("source=" + source);
                TEImageSpan sp = TEImageSpan.getNewTEImageSpan(source, true, context);
                setSpanSafe(spannable, sp, start, end, flags);
            } else if (span.getClass() == AlignmentSpan.Standard.class) {
                spannable.removeSpan(span);
                Object se = StylingType.GENERIC_ALIGN.newInstance(span);
                setSpanSafe(spannable, se, start, end, flags);
            } else if (StylingType.matchesAnySpecific(span)) {
				if (span instanceof StyleSpan && ((StyleSpan) span).getStyle() == Typeface.BOLD_ITALIC) {
                    spannable.removeSpan(span);
                    setSpanSafe(spannable, new StyleSpan(Typeface.BOLD), start, end, flags);
                    setSpanSafe(spannable, new StyleSpan(Typeface.ITALIC), start, end, flags);
                }
                else if (flags != (DEFAULT_FLAGS | Spanned.SPAN_PARAGRAPH) && flags != DEFAULT_FLAGS && canAutoCorrect(span))
					setSpanSafe(spannable, span, start, end, DEFAULT_FLAGS);
            }
        }
    }

    public State getState() {
        Editable content = getText();
        return new State(history, content, getSelectionStart(), getSelectionEnd());
    }

    /**
     * The order matters: setText replaces the Editable, so the span watcher is re-attached before
     * normalizeSpans, and selection is restored last, on the new content.
     */
    public void setState(State state) {
        ignoreChanges = true;
        history = state.history;

        Spanned content = state.getContent(getContext(), this);
        setText(content); // Set content
        _addContentSpanWatchers();
        normalizeSpans();

        setSelection(state.selectionStart, state.selectionEnd);
        ignoreChanges = false;
    }

    /**
     * Serializable snapshot of the editor: plain text, each known span with its range and flags,
     * the edit history, and the selection.
     */
    public static class State implements Serializable {
        private static final long serialVersionUID = 4720933603566976624L;
        private String contentText;
        private EditHistory history;
        private Map<KnownSpan, SpanProp> contentSpans;
        private int selectionStart, selectionEnd;

        private State(EditHistory history, Spanned content, int selectionStart, int selectionEnd) {
        	// A selection value of -1 is accepted, since that is what EditText reports with no
        	// selection; anything outside -1 to the content length, or an end before the start, is
        	// reported and adjusted before it is stored.
        	if (selectionStart < -1 || selectionStart > content.length() || selectionEnd < -1 || selectionEnd > content.length() || selectionEnd < selectionStart) {
        		String message = "HistoryEditText.State.<constructor>() invalid selection range, sel=" + selectionStart + "-" + selectionEnd + ", content.length()=" + content.length() + ", trace=" + D.getTrace();
				A.sendNonFatalException(new Error(message));
        		selectionStart = MH.cap(-1, selectionStart, content.length());
        		selectionEnd = MH.cap(selectionStart, selectionEnd, content.length());
			}
            contentText = content.toString();
            contentSpans = new HashMap<>();
			for (Object span : HistoryEditText.getKnownSpans(content)) {
                contentSpans.put(KnownSpan.get(span), new SpanProp(content, span));
            }
            this.history = history;
            this.selectionStart = selectionStart;
            this.selectionEnd = selectionEnd;
        }

        /**
         * Rebuilds a fresh SpannableString and re-attaches the saved span objects with their saved
         * ranges and flags; resources are loaded on background threads, so the returned text may
         * display placeholders first.
         */
        public Spanned getContent(final Context context, final HistoryEditText ete) {
            Spannable newText = new SpannableString(contentText);
            for (Map.Entry<KnownSpan, SpanProp> spanEntry : contentSpans.entrySet()) {
                SpanProp prop = spanEntry.getValue();
                Object span = spanEntry.getKey().getSpan();
                // A separate thread is started for every span, though only TEImageSpan instances
                // are acted on in loadSpanResources.
                loadSpanResourcesAsync(context, ete, span);
                HistoryEditText.setSpanSafe(newText, span, prop.start, prop.end, prop.flags);
            }
            return newText;
        }

        private void loadSpanResourcesAsync(final Context context, final HistoryEditText historyEditText, final Object span) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					loadSpanResources(context, historyEditText, span);
				}
			}).start();
        }

		/**
		 * Acts only when the image drawable is an AnyDrawable still wrapping a ColorDrawable
		 * placeholder; the bitmap is loaded from the span source and swapped in without changing
		 * bounds, so the text layout does not shift.
		 */
		private void loadSpanResources(final Context context, final HistoryEditText historyEditText, final Object span) {

			if (span instanceof TEImageSpan) { // Reload images still holding a placeholder color drawable
				TEImageSpan teImageSpan = (TEImageSpan)span;
				Drawable drawable = teImageSpan.getDrawable();
				if (drawable instanceof AnyDrawable) {
					AnyDrawable anyDrawable = (AnyDrawable)drawable;
					Drawable drawableKeptInAnyDrawable = anyDrawable.getDrawable();
					if (drawableKeptInAnyDrawable instanceof ColorDrawable) {
						try {
							Drawable bd = HtmlImageLoader.getBitmapDrawable(context, Uri.parse(teImageSpan.getSource()));
							anyDrawable.setDrawableButKeepBounds(bd);
                            // invalidate must run on the UI thread, while this method runs on the
                            // loader thread.
                            AH.runOnUI(new Runnable() {
                                @Override
                                public void run() {
                                    historyEditText.invalidate();
                                }
                            });
						} catch (Throwable e) {
							e.printStackTrace();
							// A failed load leaves the placeholder in place and only shows a
							// message.
							AH.showMessage(context, "Cannot reload image: " + e.getMessage());
						}
					}
				}
			}
		}

		@Override
        public String toString() {
            return getClass().getSimpleName() + "(" + getPropertiesDebug() + ")";
        }


        /**
         * Debug text only; each span entry is printed through the toString of its KnownSpan key
         * and SpanProp value.
         */
        public String getPropertiesDebug() {
            String props = "contentText=" + AD.getTextDebug(contentText) + ", ";
            props += "contentSpans=" + contentSpans.size() + "[";
            for (KnownSpan k : contentSpans.keySet()) {
                props += "k:" + k + "=v: " + contentSpans.get(k) + ", ";
            }
            props += "]";
            return props;
        }
    }

    /**
     * Resetting mergeableEditSequence keeps the next edit from being merged into a sequence that
     * is no longer in the history.
     */
    public void clearHistory() {
        history.clear();
        mergeableEditSequence = null;
        if (currentEditSequence != null)
            currentEditSequence.clear();
        if (currentEditSpanOldRanges != null)
            currentEditSpanOldRanges.clear();
    }

    /**
     * The undo itself is applied with ignoreChanges raised so the watchers do not record it, and
     * merging is cut off so the next typing starts a new sequence instead of extending the undone
     * one.
     */
    public boolean undo() {
    	EditSequence editSequence = history.decrement();
        if (editSequence == null) {
        	return false;
        }
        ignoreChanges = true;
        editSequence.undo(getEditableText());
        ignoreChanges = false;
        mergeableEditSequence = null;
        return true;
    }

    /**
     * Returns false at the end of the history, where increment yields null.
     */
    public boolean redo() {
    	EditSequence editSequence = history.increment();
        if (editSequence == null) {
        	return false;
        }
        ignoreChanges = true;
        editSequence.redo(getEditableText());
        ignoreChanges = false;
        return true;
    }

    /**
     * The clipboard is read on the calling thread; inserting and the relayout in refresh are
     * posted to the UI thread.
     */
    public void pasteFromClipboard() {
        final TEEditorActivity activity = getEditorActivity();
        final CharSequence charSequence = CB.getClipboardContent(activity);
        D.w("charSequence=" + charSequence);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                insertOrReplaceSelection(charSequence);
                refresh(activity);
                D.w("after refresh: text=" + SD.getSpannedDebug(getText()));
            }
        });
    }

    /**
     * Any failure of the HTML paste, including the Error thrown when called on the UI thread,
     * falls back to a plain text paste.
     */
    public void pasteHtmlFromClipboardSafe() {
        try {
            pasteHtmlFromClipboard();
        } catch (Throwable e) {
            e.printStackTrace();
            getEditorActivity().showMessage("Invalid html");
            pasteFromClipboard();
        }
    }

    /**
     * Must run off the UI thread: the HTML is parsed here, and only the insertion of the resulting
     * Spanned is posted to the UI thread.
     */
    public void pasteHtmlFromClipboard() {
        if (AH.isUiThread())
            throw new Error("Invalid call from UI thread. Images will not be pasted.");
        final TEEditorActivity activity = getEditorActivity();
        String html = CB.getClipboardHtmlContent(activity);
        D.w("charSequence=" + html);
        if (html != null) {
            final Spanned spanned = SpannedHelper.fromXhtml(activity, html);
            D.w("spanned=" + SD.getSpannedDebug(spanned));
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    insertOrReplaceSelection(spanned);
                    refresh(activity);
                    D.w("after refresh: text=" + SD.getSpannedDebug(getText()));
                }
            });
            return;
        }
        // Reached only when there is no HTML content on the clipboard.
        activity.showMessage("Nothing in clipboard");
    }

    @Override
    protected void onSelectionChanged(final int selStart, final int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // May be called by the super constructor, before the listeners exist
        ArrayList<SelectionChangedListener> listeners = this.selectionChangedListeners;
        if (listeners != null) {
            // Each listener receives its own Runnable, with the selection values captured at the
            // time of the change.
            for (final SelectionChangedListener listener : listeners) {
                AH.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSelectionChanged(selStart, selEnd);
                    }
                });
            }
        }
    }

    public void addSelectionChangedListener(SelectionChangedListener listener) {
        if (selectionChangedListeners == null)
            selectionChangedListeners = new ArrayList<>();
        selectionChangedListeners.add(listener);
    }

    /**
     * When the open sequence already holds text, it is first offered for merging; a successful
     * merge empties it, so the new atom starts alone. For example, with "x" typed at 0 in the
     * mergeable sequence, typing "a" and then "b" in one batch merges "a" into "xa" before "b" is
     * added.
     */
    void _addTextEditAtom(TextEditAtom atom) {
        synchronized (this) {
            if (currentEditSequence != null && currentEditSequence.texts.size() > 0)
                _tryMergeCurrentSequence();
            _startEditSequence();
            currentEditSequence.texts.add(atom);
        }
    }

    /**
     * The spans-changed listener is called outside the lock, after the atom is stored.
     */
    void _addSpanEditAtom(SpanEditAtom atom) {
        synchronized (this) {
            _startEditSequence();
            currentEditSequence.spans.add(atom);
        }
        OnSpansChangedListener listener = this.onSpansChangedListener;
        if (listener != null)
            listener.onSpansChanged();
    }

    /**
     * Only the first atom of a batch creates a sequence; the posted Runnable runs after the
     * current message is handled, so all edits made by one event end up in one sequence.
     */
    private void _startEditSequence() {
        if (currentEditSequence == null) {
            currentEditSequence = new EditSequence();
            // Close the sequence once the current batch of edits is done
            post(new Runnable() {
                @Override
                public void run() {
                    synchronized (HistoryEditText.this) {
                        // A merged sequence is not pushed, and mergeableEditSequence keeps
                        // pointing at the sequence it was merged into, so a run of typed
                        // characters keeps growing one undo step.
                        if ((currentEditSequence.texts.size() > 0 || currentEditSequence.spans.size() > 0)
                                && !_tryMergeCurrentSequence()) {
                            history.addAndIncrement(currentEditSequence);
                            mergeableEditSequence = currentEditSequence;
                        }
                        currentEditSequence = null;
                        currentEditSpanOldRanges.clear();
                        Editable text = getText();
                        for (Object span : getKnownSpans(text)) {
                            int start = text.getSpanStart(span);
                            int end = text.getSpanEnd(span);
                            // Known spans that collapsed to zero length are dropped once the batch
                            // is over.
                            if (start == end)
                                text.removeSpan(span);
                            // Non-image spans left as SPAN_INCLUSIVE_INCLUSIVE are switched to
                            // DEFAULT_FLAGS.
                            if (canAutoCorrect(span) && text.getSpanFlags(span) == Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                                setSpanSafe(text, span, start, end, DEFAULT_FLAGS);
                        }
                    }
                }
            });
        }
    }

    /**
     * Only TEImageSpan instances keep their flags and are excluded from the flag rewriting.
     */
    public static boolean canAutoCorrect(Object span) {
        return !(span instanceof TEImageSpan);
    }

    /**
     * Returns true and empties the current sequence when it was folded into mergeableEditSequence;
     * any exception is reported and treated as no merge, so the sequence is pushed on its own.
     */
    private boolean _tryMergeCurrentSequence() {
        try {
            EditSequence mergeableEditSequence = this.mergeableEditSequence;
            EditSequence currentEditSequence = this.currentEditSequence;
            if (mergeableEditSequence == null || currentEditSequence == null)
                return false;
            MergeType mergeType = MergeType.NONE;
            int mergeableSpansCount = mergeableEditSequence.spans.size();
            TextEditAtom mergeableText;
            TextEditAtom currentText;
            // Text merges need exactly one text atom on each side.
            if (mergeableEditSequence.texts.size() == 1 && currentEditSequence.texts.size() == 1) {
                mergeableText = mergeableEditSequence.texts.get(0);
                currentText = currentEditSequence.texts.get(0);
                if (currentText.before.length() == 0) {
                    // One char typed right after the previous text, unless it is a new line
                    if (currentText.after.length() == 1 && currentText.start == mergeableText.start + mergeableText.after.length()) {
                        Editable text = getText();
                        // The character just inserted sits at currentText.start; a new line is not
                        // merged, so every line break starts its own undo step, and the length
                        // check keeps charAt inside the text.
                        if (text.length() <= currentText.start || text.charAt(currentText.start) != '\n')
                            mergeType = MergeType.TEXT_TYPING;
                    }
                } else if (mergeableText.after.length() == 0 && currentText.before.length() == 1 && currentText.after.length() == 0 && currentText.start + 1 == mergeableText.start) {
                    mergeType = MergeType.TEXT_BACKSPACING;
                }
            } else {
                currentText = null;
                // Span merges need both sequences to hold span atoms only.
                if (mergeableEditSequence.texts.size() == 0 && currentEditSequence.texts.size() == 0) {
                    // Drop spans added and removed right after
                    int i = 0;
                    // An ADD followed directly by a REMOVE of the same span cancels out; both are
                    // removed and the same index is checked again without advancing. This pruning
                    // stays in the current sequence even when no merge follows.
                    while (i < currentEditSequence.spans.size() - 1) {
                        SpanEditAtom atom = currentEditSequence.spans.get(i);
                        SpanEditAtom nextAtom = currentEditSequence.spans.get(i + 1);
                        if (atom.getSpan() == nextAtom.getSpan() && atom.action == SpanEditAtom.Action.ADD
                                && nextAtom.action == SpanEditAtom.Action.REMOVE) {
                            currentEditSequence.spans.remove(i + 1);
                            currentEditSequence.spans.remove(i);
                            continue;
                        }
                        i++;
                    }
                    // Repeated size changes: the previous sequence ends by adding a
                    // RelativeSizeSpan, or replaces one RelativeSizeSpan with another, and the
                    // current one removes that span and adds a new RelativeSizeSpan. E.g. [ADD s1]
                    // followed by [REMOVE s1, ADD s2].
                    if ((mergeableSpansCount == 1 || mergeableSpansCount == 2) && currentEditSequence.spans.size() == 2) {
                        SpanEditAtom mergeableFirst = mergeableEditSequence.spans.get(0);
                        SpanEditAtom mergeableLast = mergeableEditSequence.spans.get(mergeableSpansCount - 1);
                        SpanEditAtom currentFirst = currentEditSequence.spans.get(0);
                        SpanEditAtom currentSecond = currentEditSequence.spans.get(1);
                        if ((mergeableSpansCount == 1 || mergeableFirst.getSpan() instanceof RelativeSizeSpan)
                                && mergeableLast.getSpan() == currentFirst.getSpan() && mergeableLast.getSpan() instanceof RelativeSizeSpan
                                && mergeableLast.action == SpanEditAtom.Action.ADD && currentFirst.action == SpanEditAtom.Action.REMOVE
                                && currentSecond.action == SpanEditAtom.Action.ADD
                                && currentSecond.getSpan() instanceof RelativeSizeSpan) {
                            mergeType = MergeType.RELATIVE_SIZE_CHANGE;
                        }
                    }
                }
                mergeableText = null;
            }
            if (mergeType != MergeType.NONE) {
                if (mergeType != MergeType.TEXT_TYPING && mergeType != MergeType.TEXT_BACKSPACING) {
                    // Keep only the latest relative size span
                    mergeableEditSequence.spans.set(mergeableSpansCount - 1, currentEditSequence.spans.get(1));
                } else {
                    if (mergeType == MergeType.TEXT_TYPING) {
                        // E.g. after "ab" plus typed "c" becomes "abc".
                        mergeableText.after = mergeableText.after + currentText.after;
                    } else {
                        // The deleted range grows to the left: with "c" deleted at 7 and then "b"
                        // at 6, start becomes 6 and before becomes "bc".
                        mergeableText.start = currentText.start;
                        mergeableText.before = currentText.before + mergeableText.before;
                    }
                    // Span atoms of the merged step update the range of the first atom already
                    // recorded for the same span, or are appended when the span is new to the
                    // sequence.
                    for (SpanEditAtom spanAtom : currentEditSequence.spans) {
                        SpanEditAtom firstAtom = mergeableEditSequence.getSpanFirstEditAtom(spanAtom.getSpan());
                        if (firstAtom != null) {
                            firstAtom.setRange(spanAtom.getStart(), spanAtom.getEnd());
                            continue;
                        }
                        mergeableEditSequence.spans.add(spanAtom);
                    }
                }
                currentEditSequence.clear();
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            A.sendNonFatalException(e);
        }
        return false;
    }

    /**
     * SPAN_INCLUSIVE_INCLUSIVE over the whole content keeps the watcher covering text inserted at
     * either end.
     */
    private void _addContentSpanWatchers() {
        Editable content = getEditableText();
        setSpanSafe(content, new EditSpanWatcher(this), 0, content.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }

    /**
     * Returns spans of the given type that overlap the current selection.
     */
    public <T> T[] getSelectionSpans(Class<T> type) {
        return getEditableText().getSpans(getSelectionStart(), getSelectionEnd(), type);
    }

    public <T> T[] getAllSpans(Class<T> type) {
        Editable content = getEditableText();
        return content.getSpans(0, content.length(), type);
    }

    /**
     * fullMeasureNeeded is set before the immediate measure and again before the posted invalidate
     * and requestLayout, so both passes see it.
     */
    public void refresh(Activity activity) {
        fullMeasureNeeded = true;
        measure(getMeasuredWidth(), getMeasuredHeight());
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fullMeasureNeeded = true;
                invalidate();
                requestLayout();
            }
        });
    }

    public void deb() {
        D.w("getText()=" + SD.getSpannedDebug(getText()));
    }

    public void setOnPasteListener(Runnable onPasteListener) {
    	this.onPasteListener = onPasteListener;
    }

	/**
	 * Returns null when nothing is selected and the empty string when there is no text; the
	 * selection bounds are ordered before subSequence is called.
	 */
	public String getSelectedText() {
		if (!hasSelection())
			return null;

		final CharSequence text = getText();
		if (text == null)
			return "";

		/*
		 * Start and end refer to the points where the user started the selection and
		 * where the user stopped the selection respectively.
		 */
		final int start = getSelectionStart();
		final int end = getSelectionEnd();

		return String.valueOf(start > end ? text.subSequence(end, start) : text.subSequence(start, end));
	}

	public String getPlainText() {
		return getText().toString();
	}

	public void addSpansChangedListener(OnSpansChangedListener onSpansChangedListener) {
		this.onSpansChangedListener = onSpansChangedListener;
	}

    /**
     * A preference replaces the system selection action mode with one that does nothing.
     */
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        if (TEPreferenceActivity.useCompatSelectionActionMode(getContext()))
            return getNoActionMode();
        return super.startActionMode(callback);
    }

    /**
     * Every method of the returned ActionMode only calls D.w(), and every getter returns null.
     */
    ActionMode getNoActionMode() {
        return new ActionMode() {
            @Override
            public void setTitle(CharSequence title) {
                D.w();
            }

            @Override
            public void setTitle(int resId) {
                D.w();
            }

            @Override
            public void setSubtitle(CharSequence subtitle) {
                D.w();
            }

            @Override
            public void setSubtitle(int resId) {
                D.w();
            }

            @Override
            public void setCustomView(View view) {
                D.w();
            }

            @Override
            public void invalidate() {
                D.w();
            }

            @Override
            public void finish() {
                D.w();
            }

            @Override
            public Menu getMenu() {
                D.w();
                return null;
            }

            @Override
            public CharSequence getTitle() {
                D.w();
                return null;
            }

            @Override
            public CharSequence getSubtitle() {
                D.w();
                return null;
            }

            @Override
            public View getCustomView() {
                D.w();
                return null;
            }

            @Override
            public MenuInflater getMenuInflater() {
                D.w();
                return null;
            }
        };
    }

    /**
     * Requires the view's context to be a TEEditorActivity; any other context makes this cast
     * throw ClassCastException.
     */
    public TEEditorActivity getEditorActivity() {
        return (TEEditorActivity) getContext();
    }

    public void insertOrReplaceSelection(CharSequence sequence) {
        insertOrReplaceSelection(sequence, 0);
    }

    /**
     * backOffset moves the start left of the selection, e.g. a caret at 10 with backOffset 3
     * replaces the range 7 to 10; nothing happens when the start ends up after the end, and the
     * end is capped at the text length.
     */
    public void insertOrReplaceSelection(CharSequence sequence, int backOffset) {
        Editable text = getText();
        if (text != null) {
            int start = getSelectionStart() - backOffset;
            int end = getSelectionEnd();
            if (start <= end) {
                int length = text.length();
                text.replace(start, end > length ? length : end, sequence);
            }
        }
    }

    /**
     * Autofill is disabled for this view.
     */
    @Override
    public int getAutofillType() {
        return AUTOFILL_TYPE_NONE;
    }

    public interface SelectionChangedListener {
        void onSelectionChanged(int selStart, int selEnd);
    }

    public interface OnSpansChangedListener {
        void onSpansChanged();
    }

    /**
     * Kinds of merge that _tryMergeCurrentSequence can choose; NONE means the current sequence is
     * pushed on its own.
     */
    private enum MergeType {
        NONE,
        TEXT_TYPING,
        TEXT_BACKSPACING,
        RELATIVE_SIZE_CHANGE
    }
}
