/*
 * Fetches one language's translations from the translation server on a background thread and
 * parses the reply into ImportData. doInBackground builds a get.php URL from the app package, the
 * locale and the device id, then hands it to postData with an empty body. postData passes the
 * response stream to getImportData. Either step yields null on failure, so the task's result is
 * null whenever the request or the parsing fails.
 */
package com.solvelin.appsupport.adapter.worker;

import android.content.Context;
import android.os.AsyncTask;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.IS;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class TranslationImportFromServerTask extends AsyncTask<String, Void, TranslationImportFromServerTask.ImportData> {

	BaseActivity context;

	public TranslationImportFromServerTask(BaseActivity context) {
		this.context = context;
	}

	@Override
	protected ImportData doInBackground(String... params) {
		// Only the first parameter is read, and it must be present or the indexing throws.
		String locale = params[0];

		String data = "";

		String url = getServerUrl(context) + "get.php?app_package=" + urlesc(context.getPackageName());
		url += "&lang_code=" + urlesc(locale);
		url += "&android_id=" + urlesc(D.getAndroidId(context));
		D.w("url=" + url);

		return postData(url, data);
	}

	/**
	 * The server's address: the setting "translation_server_url" (a run or test points it at a
	 * replacement server on this machine), by default the developers' server.
	 */
	public static String getServerUrl(Context context) {
		return AH.getSettings(context).getString("translation_server_url", "https://translations.example/android/services/api/translations/");
	}

	public static ImportData getImportData(InputStream is) {
		try {
			// Any Throwable from parsing, not only an I/O error, is logged and turned into a null
			// result.
			return IS.getJsonObject(is, ImportData.class);
		}
		catch (Throwable t) {
			D.w("ERROR e=" + t);
			t.printStackTrace();
		}
		return null;
	}

	public ImportData postData(String url, String data) {
		IS.PostConnection conn = new IS.PostConnection(url, data);

		// A missing stream returns early, so close is only reached on a connection that delivered
		// a stream.
		if (conn.is == null) {
			D.e("Translation server error:  url=" + url);
			D.e("Translation server error:  data=" + data);
			A.sendNonFatalException("TranslationSaveChangesToServerTask.postData() unexpected response is=" + conn.is);
			return null;
		}
		ImportData idata = getImportData(conn.is);
		conn.close();
		return idata;
	}


	protected String urlesc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			A.sendNonFatalException(e);// should never happen
			e.printStackTrace();
			// fallback to basic esc of special chars
			s = s.replace("&", "%26");
			s = s.replace("#", "%23");
			return s;
		}
	}

	public static class ImportData {
		public boolean success;
		public ArrayList<ImportTranslation> translations = new ArrayList<>();
	}

	public static class ImportTranslation {
		public String name;
		public String translation;
	}

}
