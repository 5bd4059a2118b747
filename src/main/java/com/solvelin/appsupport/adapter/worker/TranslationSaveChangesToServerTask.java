/*
 * Sends the user's edited translations to the translation server in the background and shows the
 * outcome as a message on the activity. doInBackground reads the first Changes argument and
 * returns success at once when it has no items. Otherwise it builds an add.php URL and a form body
 * with an English and a foreign value per item. postData sends them, and its integer result picks
 * onPostExecute's message.
 */
package com.solvelin.appsupport.adapter.worker;

import android.os.AsyncTask;
import android.os.Build;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.TranslationActivity;
import com.solvelin.appsupport.adapter.item.TranslationItem;
import com.solvelin.appsupport.helper.IS;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class TranslationSaveChangesToServerTask extends AsyncTask<TranslationActivity.Changes, Void, Integer> {

	final private static int ERROR_CODE = 0;
	final private static int SUCCESS_CODE = 1;

	BaseActivity context;

	public TranslationSaveChangesToServerTask(BaseActivity context) {
		this.context = context;
	}

	@Override
	protected Integer doInBackground(TranslationActivity.Changes... changes_a) {

		TranslationActivity.Changes changes = changes_a[0];

		if (changes.items.size() == 0)
			return SUCCESS_CODE;

		// The free_memory key holds the value from getTransmissionId, and the whole JSON string is
		// URL-escaped later as a single query value.
		String info = "{\"device\":\"" + D._getDeviceName() + "\", \"v\":\""
				+ Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT + "\", \"free_memory\":\"" + getTransmissionId() + "\"}";

		String url = TranslationImportFromServerTask.getServerUrl(context) + "add.php?app_package=" + urlesc(context.getPackageName());
		url += "&lang_code=" + urlesc(changes.langCode);
		url += "&android_id=" + urlesc(D.getAndroidId(context));
		url += "&info=" + urlesc(info);
		url += "&v=2";

		D.w("url=" + url);

		String data = "";
		for (int i = 0; i < changes.items.size(); i++) {
			TranslationItem ti = changes.items.get(i);

			// The name is escaped once and reused as the key of both the e[] and the t[] pair, so
			// an item's two entries share the same key.
			String name_esc = urlesc(ti.name);

			data += "&e[" + name_esc + "]=" + urlesc(ti.englishString);
			data += "&t[" + name_esc + "]=" + urlesc(ti.foreignString);
		}
		// Each item adds a leading &, and the empty-list check above ensures there is at least
		// one, so dropping the first character leaves a body that starts with e[.
		data = data.substring(1);// remove first &
		D.w("data=" + data);

		return postData(url, data);
	}

	public static int getTransmissionId() {
		Calendar cr = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
		// Combines four GMT calendar fields; for week 10, day 5, 14:30 it gives 10 - 5 + 14 - 30 =
		// -11, so the value can be negative.
		return cr.get(Calendar.WEEK_OF_YEAR) - cr.get(Calendar.DAY_OF_MONTH) + cr.get(Calendar.HOUR_OF_DAY) - cr.get(Calendar.MINUTE);
	}

	@Override
	protected void onPostExecute(Integer success_code) {
		if (success_code == SUCCESS_CODE) {
			D.w("database INSERTION succeeded");
			context.showMessage("Your translations have also been sent to developers");
		}
		else {
			D.w("error on database INSERTION");
			context.showMessage("Error sending translations to developers");
		}
	}

	public int postData(String url, String data) {
		IS.PostConnection conn = new IS.PostConnection(url, data);
		ExportData edata = null;

		if (conn.is != null) {
			edata = IS.getJsonObject(conn.is, ExportData.class);
			conn.close();
		}

		// Only a null success string counts as failure; any value the server returns, whatever its
		// text, is treated as success.
		String result = edata != null ? edata.success : null;

		if (result == null) {
			D.e("Translation server error:  url=" + url);
			D.e("Translation server error:  data=" + data);
			A.sendNonFatalException("TranslationSaveChangesToServerTask.postData() unexpected response=" + result);
			return ERROR_CODE;
		}
		D.i("Translation server response: " + result);
		return SUCCESS_CODE;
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

	public static class ExportData {
		public String success;
	}

}
