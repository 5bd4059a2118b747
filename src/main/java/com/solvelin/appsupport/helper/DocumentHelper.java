/*
 * Resolves content and file Uris to file paths and to single metadata columns (display name,
 * _data, size, _id) through ContentResolver queries. It also checks URI permission grants for this
 * app's processes, and renames or deletes Storage Access Framework documents. Every metadata
 * lookup ends in the six-argument getColumnUsingContentResolver, which reads the first row of a
 * one-column projection and returns null on any failure. getDocumentPath tries the Uri scheme
 * first, then the _data column, then a path guessed from the Uri itself. The rename and delete
 * helpers show failures, and a successful rename, to the user through BaseActivity.showMessage.
 */
package com.solvelin.appsupport.helper;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.solvelin.appsupport.activity.BaseActivity;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"rawtypes", "unused"})
public class DocumentHelper {

	// These are the authorities of the platform's external storage, media and downloads document
	// providers.
	public static final String AUTHORITY_EXTERNAL_STORAGE = "com.android.externalstorage.documents";
	public static final String AUTHORITY_MEDIA = "com.android.providers.media.documents";
	public static final String AUTHORITY_DOWNLOADS = "com.android.providers.downloads.documents";

	private static Long getLong(String n) {
		try {
			return Long.valueOf(n);
		} catch(Throwable e) {
			// no op
		}
		return null;
	}

	/**
	 * Get a file path from a Uri. Uses the _data column of the content resolver and, if that gives nothing, tries to derive an existing
	 * file path from the uri path.
	 * @param ctx The context.
	 * @param uri The Uri to query.
	 */
	public static String getDocumentPath(Context ctx, Uri uri) {
		// A null Uri returns null.
		if(uri == null)
			return null;

		// A file Uri already holds the real path, so no query is made; the scheme comparison
		// ignores case.
		if("file".equalsIgnoreCase(uri.getScheme())) {
			String path = uri.getPath();
			D.w("path=" + path);
			return path;
		}

		// 1: try using contentResolver
		String path = getContentResolverUriPath(ctx, uri, false);
		D.w("path=" + path);
		if(path != null)
			return path;


		// if contentResolver didn't help, try on your own
		String possiblePath = uri.getPath();
		if(possiblePath != null) {
			D.w("possiblePath=" + possiblePath);
			// External-storage document paths of the form /document/primary:<relative path> are
			// mapped onto the external storage directory; for example,
			// /document/primary:Download/a.pdf becomes <external storage>/Download/a.pdf.
			if(possiblePath.startsWith("/document/primary:"))
				possiblePath = Environment.getExternalStorageDirectory() + "/" + possiblePath.substring("/document/primary:".length());

			possiblePath = Str.cutPrefix("/root", possiblePath);
			D.w("possiblePath=" + possiblePath);
			File candidate = new File(possiblePath);
			D.w("file=" + candidate);
			D.w("file.exists()=" + candidate.exists());
			// The guessed path is returned only if a file exists there, so an unconfirmed guess
			// never leaves this method.
			if(candidate.exists())
				return possiblePath;
		}

		// Reaching this line means both attempts failed, and path is still null.
		return path;
	}

	/**
	 * Get the value of the data column for this Uri. This is useful for MediaStore Uris, and other file-based ContentProviders.
	 * @param ctx The context.
	 * @param uri The Uri to query.
	 * @param selection (Optional) Filter used in the query.
	 * @param selectionArgs (Optional) Selection arguments used in the query.
	 * @return The value of the _data column, which is typically a file path.
	 */
	private static String getDataColumnUsingContentResolver(Context ctx, Uri uri, String selection, final String[] selectionArgs) {
		return getColumnUsingContentResolver(ctx, uri, MediaStore.Files.FileColumns.DATA, selection, selectionArgs);
	}

	private static String getColumnUsingContentResolver(Context ctx, Uri uri, String colName, String selection, final String[] selectionArgs) {
		return getColumnUsingContentResolver(ctx, uri, colName, selection, selectionArgs, true);
	}

	private static String getColumnUsingContentResolver(Context ctx, Uri uri, String colName, String selection, final String[] selectionArgs,
			boolean reportExceptions) {
		Cursor cursor = null;
		final String column = colName;
		// The one-column projection limits the query to the requested value, and the same name is
		// used below to find its index in the cursor.
		final String[] projection = { column };

		// A null Uri is always reported as a non-fatal error, whatever reportExceptions says, and
		// returns null without querying.
		if(uri == null) {
			A.sendNonFatalException(new Error("Invalid uri=" + uri));
			return null;
		}

		try {
			// No sort order is given and only the first row is read, so when several rows match,
			// the provider's order decides which value is returned.
			cursor = ctx.getContentResolver().query(uri, projection, selection, selectionArgs, null);
			if(cursor == null)
				D.w("Warning: returned cursor=" + cursor + " for uri=" + uri);
			if(cursor != null && cursor.moveToFirst()) {
				// getColumnIndexOrThrow throws IllegalArgumentException when the provider omits
				// the column, and the catch below turns that into a null result.
				final int column_index = cursor.getColumnIndexOrThrow(column);
				return cursor.getString(column_index);
			} else
				return null;
		} catch(Throwable err) {
			// Any failure, including a SecurityException from the provider, is printed and, when
			// reportExceptions is set, also sent as a non-fatal error; the method then returns
			// null.
			err.printStackTrace();
			if(reportExceptions)
				A.sendNonFatalException(new Error("Err querying uri=" + uri + ": " + err.getMessage(), err));
		} finally {
			// The cursor is closed on every path, including the early return of the value above.
			if(cursor != null)
				cursor.close();
		}
		return null;
	}

	public static String getContentResolverUriDisplayName(Context ctx, Uri uri) {
		// This overload does not report query errors.
		return getContentResolverUriDisplayName(ctx, uri, false);
	}

	public static String getContentResolverUriDisplayName(Context ctx, Uri uri, boolean pathNotYetGeneratedButLaterWillBeAvailableIfUserWillAskEnough) {
		// The boolean is passed straight through as reportExceptions.
		return getColumnUsingContentResolver(ctx, uri, MediaStore.MediaColumns.DISPLAY_NAME, null, null, pathNotYetGeneratedButLaterWillBeAvailableIfUserWillAskEnough);
	}

	public static String getContentResolverUriPath(Context ctx, Uri uri, boolean pathNotYetGeneratedButLaterWillBeAvailableIfUserWillAskEnough) {
		// Requests the _data column, whose value is typically a file path; a provider that lacks
		// the column yields null.
		return getColumnUsingContentResolver(ctx, uri, MediaStore.MediaColumns.DATA, null, null, pathNotYetGeneratedButLaterWillBeAvailableIfUserWillAskEnough);
	}

	public static String getContentResolverUriSizeBytes(Context ctx, Uri uri) {
		// Goes through the five-argument overload, so errors are reported; the size is returned as
		// the column's string form, or null.
		return getColumnUsingContentResolver(ctx, uri, MediaStore.MediaColumns.SIZE, null, null);
	}

	@Deprecated
	public static String getUriDisplayNameUsingContentResolver(Context ctx, Uri uri) {
		return getContentResolverUriDisplayName(ctx, uri);
	}

	public static String getUriDisplayName(Context ctx, Uri uri) {
		// A missing context throws Error, while a missing Uri just returns null.
		if(ctx == null)
			throw new Error("Invalid context=" + ctx);
		if(uri == null)
			return null;
		return getContentResolverUriDisplayName(ctx, uri, false);
	}

	public static long getContentResolverUriId(Context context, Uri uri) {
		// Long.parseLong throws NumberFormatException when the lookup returns null, so a failed
		// query or an empty result surfaces here as an exception.
		return Long.parseLong(getColumnUsingContentResolver(context, uri, MediaStore.MediaColumns._ID, null, null));
	}

	// Appends the id as the last path segment; for example, id 42 turns a .../media Uri into
	// .../media/42.
	public static Uri getContentResolverUri(Uri mediaUri, long id) { return ContentUris.withAppendedId(mediaUri, id); }


	public static boolean hasPermission(Context context, Uri uri, int flags) {
		// Binder.getCallingPid and getCallingUid return the caller of the current binder
		// transaction, or this process's own ids when no transaction is in progress.
		int me = android.os.Binder.getCallingPid();
		return context.checkUriPermission(uri, me, android.os.Binder.getCallingUid(), flags) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * @param flags int. a flag|flag|... combination specific for Intent.addFlags.
	 * @return -1 if no process of this package with this app's uid is running, otherwise the result of checkUriPermission for that process
	 */
	public static int getUriPermission(Context context, Uri uri, int flags) {
		final String packageName = context.getPackageName();
		ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = mActivityManager.getRunningAppProcesses();
		final int uid = android.os.Process.myUid();

		// A null process list is treated the same as finding no match.
		if(processes != null) {
			for(ActivityManager.RunningAppProcessInfo appProcess : processes) {
				// Only the first running process whose name equals the package name and whose uid
				// is this app's is checked; any other processes of the app are skipped.
				if(appProcess.processName.equals(packageName) && appProcess.uid == uid) {
					int perm = context.checkUriPermission(uri, appProcess.pid, appProcess.uid, flags);
					// Returns checkUriPermission's result: PackageManager.PERMISSION_GRANTED or
					// PERMISSION_DENIED.
					return perm;
				}
			}
		}
		return -1;
	}

	public static List<String> checkGrantedPermissionProcesses(Context ctx, Uri uri, int flags) {
		ActivityManager mActivityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = mActivityManager.getRunningAppProcesses();
		List<String> grantedProcess = new ArrayList<>();
		final int uid = android.os.Process.myUid();

		if(processes != null) {
			for(ActivityManager.RunningAppProcessInfo appProcess : processes) {
				// Every process running under this app's uid is checked, not just the one named
				// after the package, and the names of those holding the grant are collected.
				if(appProcess.uid == uid) {
					int perm = ctx.checkUriPermission(uri, appProcess.pid, appProcess.uid, flags);
					if(perm == PackageManager.PERMISSION_GRANTED)
						grantedProcess.add(appProcess.processName);
				}
			}
		}
		// An empty list means either no checked process was granted or no process list was
		// available.
		return grantedProcess;
	}

	public static Uri renameDocument(BaseActivity activity, Uri uri, String newName) {
		// A null Uri is reported to the user and returns null without touching the resolver.
		if(uri == null) {
			D.e("URI to rename is null.");
			activity.showMessage("Error: No file selected to rename");
			return null;
		}
		ContentResolver contentResolver = activity.getContentResolver();
		try {
			// Only document Uris can be renamed through DocumentsContract; any other Uri is
			// rejected with a message.
			if(!DocumentsContract.isDocumentUri(activity, uri)) {
				D.e("URI is not a Document URI: " + uri);
				activity.showMessage("Error: Cannot rename this type of file reference.");
				return null;
			}
			// The returned Uri can differ from the input, so callers should use it from then on;
			// null means the provider did not rename the document.
			Uri renamedUri = DocumentsContract.renameDocument(contentResolver, uri, newName);
			if(renamedUri != null) {
				D.i("Successfully renamed document: " + uri);
				activity.showMessage("File was renamed");
				return renamedUri;
			}
			D.w("Failed to rename document (provider might not support it or permission issue): " + uri);
			activity.showMessage("Failed to rename file. It might be protected or deleted already.");
		} catch(SecurityException e) {
			D.e("SecurityException: Permission denial for renaming URI: " + uri, e);
			activity.showMessage("Permission denied to rename the file.");
		} catch(Throwable e) {
			D.e("Error renaming document: " + uri, e);
			activity.showMessage("Cannot rename file: " + e.getMessage());
		}
		return null;
	}

	public static boolean deleteDocument(BaseActivity activity, Uri uri) {
		if(uri == null) {
			D.e("URI to delete is null.");
			activity.showMessage("Error: No file selected to delete");
			return false;
		}
		ContentResolver contentResolver = activity.getContentResolver();
		try {
			if(!DocumentsContract.isDocumentUri(activity, uri)) {
				D.e("URI is not a Document URI: " + uri);
				activity.showMessage("Error: Cannot delete this type of file reference.");
				return false;
			}
			// deleteDocument returns false, rather than throwing, when the provider does not
			// delete the document.
			if(DocumentsContract.deleteDocument(contentResolver, uri)) {
				D.i("Successfully deleted document: " + uri);
				try {
					// The persisted read/write grant is released only after a successful delete. A
					// SecurityException from the release is logged and the delete still counts as
					// a success; no message is shown on success.
					releaseReadWritePersistableUriPermission(contentResolver, uri);
					D.i("Released persistent permissions for: " + uri);
				} catch(SecurityException e) {
					D.e("Failed to release persistent permissions (already released or never taken?): " + uri, e);
				}
				return true;
			}
			D.w("Failed to delete document (provider might not support it or permission issue): " + uri);
			activity.showMessage("Failed to delete file. It might be protected or deleted already.");
		} catch(SecurityException e) {
			D.e("SecurityException: Permission denial for deleting URI: " + uri, e);
			activity.showMessage("Error: Permission denied to delete the file.");
		} catch(Throwable e) {
			D.e("Error deleting document: " + uri, e);
			activity.showMessage("An unexpected error occurred while deleting the file.");
		}
		return false;
	}

	public static boolean isContentUri(String uri) {
		// Compares the raw string prefix, so the match is case-sensitive and null is never treated
		// as a content Uri.
		return uri != null && uri.startsWith("content:");
	}

	public static void releaseReadWritePersistableUriPermission(ContentResolver resolver, Uri uri) {
		// Releases read and write together; the resolver throws SecurityException when no such
		// persisted grant exists, which deleteDocument catches.
		resolver.releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	}
}
