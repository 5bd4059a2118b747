/*
 * Builds Play Store links (a developer page, or an app page with an optional campaign referrer)
 * and opens them through an ACTION_VIEW intent. Each public launcher first tries the web-URL
 * string resource. If that attempt throws, it reports the error through A.sendNonFatalException
 * and retries with the market-URL resource. If the retry also fails, it rethrows the error wrapped
 * in a RuntimeException. Campaign fields are turned into a utm query string, and that whole string
 * is then encoded once more as the single referrer value.
 */
package com.solvelin.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.solvelin.selfadview.R;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AMH {

	public static void launchDeveloperMarketUrl(Context context, String country) {
		Resources r = context.getResources();
		try {
			launchUrl(context, r.getString(R.string.market_developer_weburl, country));
		} catch (Throwable t1) {
			A.sendNonFatalException(t1);
			try {
				launchUrl(context, r.getString(R.string.market_developer_marketurl, country));
			} catch (Throwable t2) {
				A.sendNonFatalException(t2);
				throw new RuntimeException(t2);
			}
		}
	}




	/**
	 * A null message still concatenates, producing "null @ " followed by the trace.
	 */
	public static String _getExceptionInfo(Throwable t) {
		return t.getMessage() + " @ " + D.getTrace(t.getStackTrace());
	}








	public static class PlayCampaignParameters {
		public String source; // google | news_source
		public String medium; // cpc (cost-per-click) | banner | email
		public String term; // key word
		public String content; // banner id | link id
		public String campaign; // summer

		/**
		 * Falls back to the last dot-separated segment of the package name when the resource is
		 * empty, so "a.b.viewer" gives "viewer". A name with no dot gives lastIndexOf -1,
		 * substring(0), and so the whole name.
		 */
		public static String getCampaignSource(Context context) {
			String v = context.getString(R.string.market_campaign_source);
			if (v != null && v.length() > 0) {
				return v;
			} else {
				String name = context.getPackageName();
				return name.substring(name.lastIndexOf('.') + 1);
			}
		}

		public PlayCampaignParameters(PlayCampaignParameters src) {
			this.source = src.source;
			this.medium = src.medium;
			this.term = src.term;
			this.content = src.content;
			this.campaign = src.campaign;
		}

		public PlayCampaignParameters(String source, String campaign) {
			this.source = source;
			this.campaign = campaign;
		}

		public PlayCampaignParameters(Context context, String campaign) {
			this.source = getCampaignSource(context);
			this.campaign = campaign;
		}

		@Override
		public String toString() {
			// utm_source=source&utm_medium=medium&utm_campaign=campaign
			StringBuffer sb = new StringBuffer();

			// Null fields are skipped, so source "news" with campaign "summer" gives
			// "utm_source=news&utm_campaign=summer". An empty string still emits "utm_term=".
			_appendParam(sb, "utm_source", source);
			_appendParam(sb, "utm_medium", medium);
			_appendParam(sb, "utm_term", term);
			_appendParam(sb, "utm_content", content);
			_appendParam(sb, "utm_campaign", campaign);

			return sb.toString();
		}
	}




	/**
	 * Null parameters mean no referrer is appended.
	 */
	public static void launchPlayMarketUrl(Context context, String package_name) {
		launchMarketUrl(context, package_name, null);
	}




	public static void launchMarketUrl(Context context, String package_name, PlayCampaignParameters campaign_parameters) {
		try {
			_launchMarketUrl(context, package_name, campaign_parameters, R.string.market_app_weburl);
		} catch (Throwable t1) {
			A.sendNonFatalException(t1);
			try {
				_launchMarketUrl(context, package_name, campaign_parameters, R.string.market_app_marketurl);
			} catch (Throwable t2) {
				A.sendNonFatalException(t2);
				throw new RuntimeException(t2);
			}
		}

	}

	/**
	 * The package name is encoded before it is substituted into the format resource. Because sb
	 * already holds that URL, any referrer is joined with '&'.
	 */
	protected static void _launchMarketUrl(Context context, String package_name, PlayCampaignParameters campaign_parameters, int uri) {
		StringBuffer sb = new StringBuffer();

		sb.append(context.getString(uri, _encodeParamValue(package_name)));

		appendCampaignParams(sb, campaign_parameters);

		launchUrl(context, sb.toString());
	}

	public static void appendCampaignParams(StringBuffer sb, PlayCampaignParameters campaign_parameters) {
		if (campaign_parameters != null) {
			String referrer = campaign_parameters.toString();
			// Encoding again turns the inner '=' and '&' into %3D and %26, so the utm string stays
			// one parameter value.
			_appendParam(sb, "referrer", referrer);
		}
	}



	public static void launchUrl(Context context, String url) {
		context.startActivity(getUrlIntent(url));
	}

	public static Intent getUrlIntent(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets a non-Activity context start the activity. NO_HISTORY keeps the opened
		// page out of the back stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}






	public static void _appendParam(StringBuffer sb, String name, String value) {
		if (value != null) {
			// The separator goes in only between parameters, never first.
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(name).append('=').append(_encodeParamValue(value));
		}
	}

	public static String _encodeParamValue(String v) {
		try {
			// URLEncoder turns spaces into '+'. The fallback escapes only '&'.
			return URLEncoder.encode(v, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return v.replace("&", "%26");
		}
	}
}
