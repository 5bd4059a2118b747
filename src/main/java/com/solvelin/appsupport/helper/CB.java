/*
 * Reads and writes the system clipboard. It checks the primary clip's MIME types, takes text or
 * HTML from its first item, finds the first URI among its items and decodes that URI into a
 * Bitmap. It also stores plain text, HTML or URI clips. Every method fetches ClipboardManager from
 * the given Context afresh, so nothing is cached between calls. Writers show a Copied message only
 * up to API 32. The private deb overloads walk through clipboard, clip, description and item and
 * pass their fields to D.w and D.c.
 */
package com.solvelin.appsupport.helper;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.FileUriExposedException;
import android.os.PersistableBundle;

import com.zalvotec.debug.D;

import java.io.IOException;
import java.io.InputStream;

public class CB {

    /**
     * These are the image types hasImage tests; other image formats such as GIF are not detected.
     */
    public static final String MIMETYPE_IMAGE_JPEG = "image/jpeg";
    public static final String MIMETYPE_IMAGE_PNG = "image/png";
    public static final String MIMETYPE_IMAGE_WEBP = "image/webp";
    public static final String MIMETYPE_IMAGE_BMP = "image/bmp";

    public static boolean hasMimeType(Context context, String mimeType) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard.hasPrimaryClip()) {
            ClipDescription clipDescription = clipboard.getPrimaryClipDescription();
            // No primary clip and no description both count as false.
            if (clipDescription != null)
                return clipDescription.hasMimeType(mimeType);
        }
        return false;
    }

    public static boolean hasImage(Context context) {
        // Stops at the first match. Each test queries the clipboard again, so there can be up to
        // four lookups.
        return hasMimeType(context, MIMETYPE_IMAGE_JPEG)
            || hasMimeType(context, MIMETYPE_IMAGE_PNG)
            || hasMimeType(context, MIMETYPE_IMAGE_WEBP)
            || hasMimeType(context, MIMETYPE_IMAGE_BMP);
    }

    public static CharSequence getClipboardContent(Context context) {
        CharSequence content = null;
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard.hasPrimaryClip()) {
            ClipData clipData = clipboard.getPrimaryClip();
            // Only the first item is read. Text wins over HTML, and an item with neither gives
            // null.
            ClipData.Item item = clipData.getItemAt(0);

            content = item.getText();

            if (content != null)
                return content;

            content = item.getHtmlText();

            if (content != null)
                return content;
        }
        return null;
    }

    public static String getClipboardHtmlContent(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard.hasPrimaryClip()) {
            ClipDescription desc = clipboard.getPrimaryClipDescription();
            // The first item's HTML is returned only when the description declares text/html, so a
            // clip with another declared type yields null.
            if (desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)) {
                ClipData clipData = clipboard.getPrimaryClip();
                ClipData.Item item = clipData.getItemAt(0);
                CharSequence contentSnippet = item.getHtmlText();
                if (contentSnippet != null)
                    return (String) contentSnippet;
            }
        }
        return null;
    }

    /**
     * Shows a message and returns null if the clipboard data cannot be read.
     */
    public static Bitmap getClipboardBitmap(Context context) {
        // The stream comes from the first clipboard URI and is closed by try-with-resources. An
        // IOException from opening, reading or closing shows a message. decodeStream itself
        // returns null for data that is not an image, so a null result covers both cases.
        try {
            try (InputStream inputStream = IS.getInputStream(context, getClipboardUri(context))) {
                return BitmapFactory.decodeStream(inputStream);
            }
        } catch (IOException e) {
            AH.showMessage(context, "No clipboard data: " + e);
        }

        return null;
    }

    public static Uri getClipboardUri(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        D.w("clipboard.hasPrimaryClip()=" + clipboard.hasPrimaryClip());

        if (clipboard.hasPrimaryClip()) {
            ClipData clipData = clipboard.getPrimaryClip();
            // Scans every item, not only the first, and returns the first non-null URI.
            for (int i = 0; i < clipData.getItemCount(); i++) {
                ClipData.Item item = clipData.getItemAt(i);
                Uri uri = item.getUri();
                D.w("uri=" + uri);
                if (uri != null)
                    return uri;
            }
        }
        // Reached only when no item carries a URI.
        if (D.isGoogleEmulator())
            AH.showMessage(context, "GG emulator replaces clipboard URI!");
        return null;
    }

    public static void setClipboardPlainText(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(null, text);
        clipboard.setPrimaryClip(clip);
        // From API 33 the system shows its own confirmation for copies, so the in-app message is
        // limited to API 32 and below.
        if (Build.VERSION.SDK_INT <= 32)
            AH.showMessage(context, "Copied");
    }

    public static void setClipboardHtmlText(Context context, CharSequence plainText, String htmlText) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newHtmlText(null, plainText, htmlText);
        clipboard.setPrimaryClip(clip);
        if (Build.VERSION.SDK_INT <= 32)
            AH.showMessage(context, "Copied");
    }

    public static void setClipboardUri(Context context, Uri uri) {
        D.w("uri=" + uri);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        try {
            // newUri uses the content resolver to look up MIME types for the clip description.
            clipboard.setPrimaryClip(ClipData.newUri(context.getContentResolver(), null, uri));
            if (Build.VERSION.SDK_INT <= 32)
                AH.showMessage(context, "Copied");
        } catch (Throwable e) {
            e.printStackTrace();
            // file:// URIs are rejected on N+, so retry with a shareable content URI
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && e instanceof FileUriExposedException) {
                // The recursive call shows the Copied message itself, so this call returns right
                // after it.
                uri = AH.getShareableUri(context, uri);
                D.w(">uri=" + uri);
                setClipboardUri(context, uri);
                return;
            }
            // Other throwables propagate. Rethrowing the caught Throwable needs no throws clause
            // because the try block throws no checked exceptions.
            throw e;
        }
    }


    private static void deb(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        deb(clipboard);
    }

    private static void deb(ClipboardManager clipboard) {
        D.w("clipboard.hasPrimaryClip()=" + clipboard.hasPrimaryClip());
        // The primary clip and its description can each be null, so each is dumped only when
        // present.
        ClipData clipData =clipboard.getPrimaryClip();
        if (clipData != null)
            deb(clipData);
        ClipDescription clipDescription = clipboard.getPrimaryClipDescription();
        if (clipDescription != null)
            deb(clipDescription);
    }

    private static void deb(ClipData clipData) {
        D.c(1, "clipData=" + clipData);
        if (clipData != null) {
            // Dumps the description first, then each item in order.
            deb(clipData.getDescription());
            D.w("clipData.getItemCount()=" + clipData.getItemCount());
            for (int i = 0; i < clipData.getItemCount(); i++) {
                ClipData.Item item = clipData.getItemAt(i);
                deb(item);
            }
        }
    }

    private static void deb(ClipDescription clipDescription) {
        D.c(1, "clipDescription=" + clipDescription);
        D.w("clipDescription.getLabel()=" + clipDescription.getLabel());
        D.w("clipDescription.getMimeTypeCount()=" + clipDescription.getMimeTypeCount());
        for (int i = 0; i < clipDescription.getMimeTypeCount(); i++)
            D.w("clipDescription.getMimeType(" + i +")=" + clipDescription.getMimeType(i));
        // ClipDescription.getExtras exists only from API 24, so extras are skipped on older
        // devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            PersistableBundle persistableBundle = clipDescription.getExtras();
            D.w("persistableBundle=" + persistableBundle);
            if (persistableBundle != null) {
                D.w("persistableBundle.size()=" + persistableBundle.size());
                for (String key : persistableBundle.keySet()) {
                    D.w(key + "=" + persistableBundle.get(key));
                }
            }
        }
    }

    /**
     * Prints the text, HTML, URI and intent of one item. Unlike the other dumps, this one is
     * public.
     */
    public static void deb(ClipData.Item item) {
        D.c(1, "item=" + item);
        D.w("item.getText()=" + item.getText());
        D.w("item.getHtmlText()=" + item.getHtmlText());
        D.w("item.getUri()=" + item.getUri());
        D.w("item.getIntent()=" + item.getIntent());
    }
}
