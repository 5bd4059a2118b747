/*
 * Describes one document the editor is asked to open, built either from a share or view Intent or
 * from a Uri plus its position in the recents list, and holds the resolved uri, title, base name,
 * extension and any inline HTML or plain text. Static readers then load the uri's content as plain
 * text, as XHTML turned into spans, through the platform HTML parser, or from an rtd zip archive
 * with embedded PNG images. Every reader decodes bytes through getFileContent, which stores the
 * chosen charset and a large-file flag on the given tab.
 */
package com.solvelin.texteditor.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.data.FilepathParts;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.AR;
import com.solvelin.appsupport.helper.DocumentHelper;
import com.solvelin.appsupport.helper.IS;
import com.solvelin.appsupport.subclasses.Wrapper;
import com.solvelin.appsupport.subclasses.ZipReader;
import com.solvelin.texteditor.activities.app.TEApplication;
import com.solvelin.texteditor.activities.app.TEApplicationTab;
import com.solvelin.texteditor.components.historyEditText.HistoryEditText;
import com.solvelin.texteditor.spans.TEImageSpan;
import com.commonsware.cwac.richtextutils.SpannedUtils;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.universalchardet.UniversalDetector;

public class TextShare{
	/**
	 * Accepts a lowercase scheme such as "content:" or a leading slash, followed by non-space
	 * characters to the end, so a shared "/sdcard/a.txt" is taken as a location while "two words"
	 * stays text.
	 */
	public static Pattern URI_PATTERN = Pattern.compile("^([a-z+]+:|/)\\S+$");
	public static final String APP_IMG_NAME = "image";
	public static final String APP_IMG_EXT = ".png";
	public String intentHtmlContent, intentPlainContent;
	public boolean isContentScheme = false;
	protected Uri uri;
	protected String title;


	protected String baseName, extension;
	protected int recentsListPos;

	protected Context context;

	/**
	 * Sources are checked in order: the Intent's data uri when its path is not blank, then the
	 * first non-null extra among HTML_TEXT, EXTRA_TEXT and EXTRA_STREAM. A Uri extra replaces the
	 * data uri; a string extra becomes the uri only if none was set and it matches URI_PATTERN,
	 * otherwise it is kept as content. A non-empty subject then overrides the title, and the
	 * content-scheme lookup runs only when no title was found.
	 */
	public TextShare(Intent intent, BaseActivity context){
		if(context != null)
			this.context = context;
		else
			throw new Error("Invalid context=" + context);

		Bundle extras = intent.getExtras();
		Uri data = intent.getData();
		if(data != null && !Str.isWhitespace(data.getPath()))
			uri = data;

		if(extras != null){
			Object extra = extras.get("android.intent.extra.HTML_TEXT");
			D.w("EXTRA_HTML_TEXT=" + extra);
			if(extra == null)
				extra = extras.get(Intent.EXTRA_TEXT);
			if(extra == null)
				extra = extras.get(Intent.EXTRA_STREAM);
			if(extra != null){
				if(extra instanceof Uri){
					uri = (Uri)extra;
				}else if(extra instanceof String){
					String extraString = extra.toString();
					if(uri == null && URI_PATTERN.matcher(extraString).matches())
						try{
							uri = Uri.parse(extraString);
							title = Helper.extractFileTitle(extraString);
						}catch(Throwable e){
							setIntentContent(intent, extraString);
						}
					else
						setIntentContent(intent, extraString);
				}
			}
		}
		String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
		if(!Str.isEmpty(subject))
			title = subject;
		if(title == null)
			setTitleOnContentScheme(intent.getScheme());
	}

	/**
	 * The string goes to intentHtmlContent whenever the Intent has an HTML_TEXT key, even when the
	 * string itself came from EXTRA_TEXT because that key's value was null.
	 */
	private void setIntentContent(Intent intent, String extraString){
		D.w("extraString=" + extraString);
		if(intent.hasExtra("android.intent.extra.HTML_TEXT"))
			intentHtmlContent = extraString;
		else
			intentPlainContent = extraString;
		D.w("intentHtmlContent=" + intentHtmlContent);
		D.w("intentPlainContent=" + intentPlainContent);
	}

	public TextShare(Uri uri, int recentsListPos, Context context){
		if(context != null)
			this.context = context;
		else
			throw new Error("Invalid context=" + context);

		if(uri != null)
			this.uri = uri;
		else
			throw new Error("Invalid uri=" + uri);

		this.recentsListPos = recentsListPos;

		setTitleOnContentScheme(uri.getScheme());
	}

	public String getTitle(){
		return title;
	}

	public void setTitle(String title){
		this.title = title;
	}

	public Uri getUri(){
		return uri;
	}

	public int getRecentsListPos(){
		return recentsListPos;
	}

	public void setBaseName(String baseName){
		this.baseName = baseName;
	}

	public void setExtension(String extension){
		this.extension = extension;
	}

	public String getExtension(){
		return extension;
	}

	public String getBaseName(){
		return baseName;
	}

	/**
	 * True when there is something to open: inline HTML, inline plain text or a uri.
	 */
	public boolean isValid(){
		return intentPlainContent != null || intentHtmlContent != null || uri != null;
	}


	// ===========================
	public static class InvalidZipError extends Error{ }

	/**
	 * The stream is closed in finally, whether the archive reads or throws.
	 */
	public static CharSequence readRtd(final TEApplicationTab tab, final TextShare textShare) throws IOException{
		InputStream is = IS.getInputStream(textShare.context, textShare.uri);
		try{
			return readRtd(textShare.context, tab, is);
		}finally{
			IS.close(is);
		}
	}

	/**
	 * Zip entries may come in any order, so PNG entries are copied to app storage keyed by entry
	 * name while the document entry is parsed, and image spans are relinked only after the whole
	 * archive is read. Each image span whose src equals a PNG entry name is replaced by a span on
	 * the copied uri with the same drawable bounds; spans without a matching entry are left
	 * unchanged.
	 */
	public static CharSequence readRtd(final Context context, final TEApplicationTab tab, final InputStream is)
		throws IOException{
		final Wrapper<SpannableStringBuilder> out = new Wrapper<>();
		final HashMap<String, Uri> uris = new HashMap<>();
		ZipReader.read(is, new ZipReader.ZipReaderListener(){
			@Override
			public void readFile(String filename, InputStream is) throws IOException{
				if(filename.equals(TEApplicationTab.SAVE_FORMAT_RTD_DOC)){
					SpannableStringBuilder html = readHtml(tab, context, is, false);
					out.set(html);
				}else if(filename.endsWith(".png")){
					Uri uri = IS.getAppUriCopy(context, is, APP_IMG_NAME, APP_IMG_EXT);
					uris.put(filename, uri);
				}
			}
		});
		SpannableStringBuilder html = out.get();
		// A missing document entry, or one whose parsing returned null, ends as InvalidZipError.
		if(html == null)
			throw new InvalidZipError();
		// fix the path to image
		TEImageSpan[] tis = html.getSpans(0, html.length(), TEImageSpan.class);
		for(TEImageSpan ti : tis){
			Uri uri = uris.get(ti.src);
			if(uri != null){
				TEImageSpan tiNew = TEImageSpan.getNewTEImageSpan(context, uri, ti.getDrawable().getBounds(), 0, 0);
				SpannedUtils.replaceSpan(html, ti, tiNew, TEImageSpan.SPAN_FLAGS);
			}
		}
		return html;
	}

	public static String readTxt(final TEApplicationTab tab, final TextShare textShare) throws IOException{
		byte[] bytes = IS.getByteArrayFromContentUri(textShare.uri, textShare.context, null);
		return getFileContent(tab, bytes);
	}

	// load html
	public static CharSequence readHtml(final TEApplicationTab tab, final TextShare textShare) throws IOException{
		// Passes disablePerformantOperations as true, while rtd documents pass false.
		InputStream is = IS.getInputStream(textShare.context, textShare.uri);
		try{
			return readHtml(tab, textShare.context, is, true);
		}finally{
			IS.close(is);
		}
	}

	/**
	 * Decoding goes through readTxt, so the tab's charset and large-file flag are updated before
	 * the platform parser runs.
	 */
	public static CharSequence readHtmlNative(final TEApplicationTab tab, final TextShare textShare) throws IOException{
		String html = readTxt(tab, textShare);
		return fromHtmlNative(textShare.context, html);
	}

	/**
	 * Before the platform parser runs, align attributes with left, center or right become
	 * text-align styles of start, center or end, and font-size spans become big or small tags; the
	 * result is then normalized for the editor when it is Spannable.
	 */
	public static Spanned fromHtmlNative(Context context, String html){
		html = html.replaceAll("\\balign\\s*=\\s*[\"']left[\"']", "style='text-align:start'");
		html = html.replaceAll("\\balign\\s*=\\s*[\"']center[\"']", "style='text-align:center'");
		html = html.replaceAll("\\balign\\s*=\\s*[\"']right[\"']", "style='text-align:end'");
		html = TextShare.replaceSpanWithBigSmall(html);

		Spanned spanned;
		// FROM_HTML_MODE_LEGACY exists from API 24 (N); older devices use the one-argument form.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		else
			spanned = Html.fromHtml(html);

		if(spanned instanceof Spannable)
			HistoryEditText.normalizeSpans((Spannable)spanned, context);
		return spanned;
	}

	/**
	 * Only spans written exactly as style="font-size: N unit;" match, and units are turned into em
	 * at 14px or 100% per em: 21px gives 1.5 and becomes big, 80% gives 0.8 and becomes small, 1em
	 * keeps only the inner text. The lazy group ends at the first closing span tag and, without
	 * DOTALL, cannot cross a line break.
	 */
	public static String replaceSpanWithBigSmall(String input){
		// Regex pentru identificarea <span style="font-size: ...;"> ... </span>
		String spanPattern = "<span\\s+style=\"font-size:\\s*([\\d\\.]+)(px|em|%);\">(.*?)</span>";
		Pattern pattern = Pattern.compile(spanPattern, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(input);
		StringBuffer result = new StringBuffer();

		while(matcher.find()){
			// A value like "1.2.3" fits the digit-and-dot group but fails to parse; skipping
			// appendReplacement leaves that match to be copied by the next append, so the original
			// tag stays.
			try{
				String sizeValue = matcher.group(1);  // Ej: "1.23"
				String sizeUnit = matcher.group(2);   // Ej: "em" sau "px"
				String innerContent = matcher.group(3); // Conținutul dintre tag-uri

				// Matching ignores case but the unit checks below do not, so "PX" or "EM" fall to
				// the last branch and count as exactly 1em.
				float fontSize = Float.parseFloat(sizeValue);

				// Dacă valoarea e în px, o convertim la em (~14px = 1em pentru valori uzuale)
				if("px".equals(sizeUnit))
					fontSize = fontSize / 14f;
				else if("%".equals(sizeUnit))
					fontSize = fontSize / 100f;
				else if(!"em".equals(sizeUnit))
					fontSize = 1f;

				// <big> peste 1.00, <small> sub 1.00, altfel doar conținutul
				if(fontSize > 1.0f){
					matcher.appendReplacement(result, Matcher.quoteReplacement("<big>" + innerContent + "</big>"));
				}else if(fontSize < 1.0f){
					matcher.appendReplacement(result, Matcher.quoteReplacement("<small>" + innerContent + "</small>"));
				}else{
					matcher.appendReplacement(result, Matcher.quoteReplacement(innerContent));
				}
			}catch(NumberFormatException e){
				// Dacă apare o eroare de parsare, lăsăm tag-ul original
				e.printStackTrace();
			}
		}
		// Copies everything after the last replaced match, including any match skipped after a
		// parse failure.
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * Any failure is reported and shown as a short message, and null is returned, which readRtd
	 * turns into InvalidZipError.
	 */
	private static SpannableStringBuilder readHtml(TEApplicationTab tab, Context context, InputStream is,
		boolean disablePerformantOperations) throws IOException{
		byte[] bytes = IS.getByteArrayFromInputStream(is, null);
		String html = getFileContent(tab, bytes);
		try{
			return (SpannableStringBuilder)SpannedHelper.fromXhtml(context, html, disablePerformantOperations);
		}catch(Throwable e){
			e.printStackTrace();
			A.sendNonFatalException(e);
			AH.msg(context, "Error reading text formatting");
			return null;
		}
	}

	/**
	 * The configured default charset wins; detection over all bytes runs only when it is null,
	 * empty or "AUTO".
	 */
	private static String getFileContent(TEApplicationTab tab, byte[] bytes){
		tab.isLargeFile = false;
		long t0 = System.currentTimeMillis();
		tab.charset = TEApplication.DEFAULT_CHARSET;
		if((tab.charset == null) || (tab.charset.length() == 0) || "AUTO".equals(tab.charset))
			tab.charset = detectCharset(bytes, 0, bytes.length);

		String content = AR.getString(bytes, tab.charset);
		// large if detecting and decoding took at least 60ms
		tab.isLargeFile = (System.currentTimeMillis() - t0) >= 60;
		return content;
	}

	/**
	 * The whole buffer goes in one call and dataEnd is signalled before reading the result, which
	 * is null when no charset was detected.
	 */
	private static String detectCharset(byte[] buf, int offset, int length){
		UniversalDetector detector = new UniversalDetector(null);
		detector.handleData(buf, offset, length);
		detector.dataEnd();
		return detector.getDetectedCharset();
	}

	// set title from the content scheme uri display name
	// return true if title set
	@SuppressWarnings("UnusedReturnValue")
	private boolean setTitleOnContentScheme(String scheme){
		// Only content uris get a title here, from the provider's display name, and since this.uri
		// is read, both constructors call it only after uri has been set.
		if("content".equals(scheme)){
			isContentScheme = true;
			String displayName = DocumentHelper.getUriDisplayName(context, uri);
			updateFromFilePath(displayName);
			return true;
		}
		return false;
	}

	@Override
	public String toString(){
		return String.format("{TextShare uri=%s title='%s' tx.len='%s'}", uri, title,
			intentPlainContent != null ? intentPlainContent.length() : "null");
	}

	/**
	 * The full name is the fallback title and base name, with a null extension; each non-empty
	 * part parsed with the app's file item pattern replaces its fallback, so an unparsed name
	 * stays as both title and base name.
	 */
	public void updateFromFilePath(String filename){
		String baseName = filename, extension = null;
		FilepathParts parts = FilepathParts.getFilepathParts(TEApplication.getApp().getFileItemPattern(), filename);
		if(parts != null){
			if(!Str.isEmpty(parts.filename))
				filename = parts.filename;
			if(!Str.isEmpty(parts.baseName))
				baseName = parts.baseName;
			if(!Str.isEmpty(parts.extension))
				extension = parts.extension;
		}
		this.title = filename;
		this.baseName = baseName;
		this.extension = extension;
	}
}
