/*
 * Static helpers for Android I/O: reading files, URLs and content URIs into byte arrays or
 * strings, writing text to content URIs, copying streams into files or URIs, creating files in
 * plain or DocumentFile directories, requesting storage permissions, classifying I/O exceptions,
 * sending an HTTP POST and formatting byte sizes. URIs are opened through getInputStream and
 * getOutputStream, and most reads end in the four-argument getByteArrayFromInputStream, which
 * grows its buffer as it reads. The close helpers swallow failures, so cleanup in finally blocks
 * never hides the first exception. The only shared mutable state is WRITE_MODE, which every
 * getOutputStream call reads.
 */
package com.solvelin.appsupport.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.runnables.Function2;
import com.solvelin.appsupport.runnables.Runnable1;
import com.google.gson.Gson;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONException;

public class IS {

    /**
     * ContentResolver mode for every output stream opened here; "wt" opens for writing and
     * truncates existing content, and since the field is public and not final, changing it changes
     * the mode for all writers in this class.
     */
    public static String WRITE_MODE = "wt";

    /**
     * Parses the whole stream into an instance of clazz with Gson and returns null instead of
     * throwing on any failure, so callers cannot tell malformed JSON from a read error.
     */
    public static <T> T getJsonObject(InputStream inputStream, Class<T> clazz) {
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(inputStream);
            T obj = new Gson().fromJson(reader, clazz);
            return obj;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            if (reader != null) {
                try {
                    // Closing the reader also closes the caller's inputStream, so the stream
                    // cannot be reused after this call.
                    reader.close();
                } catch (Throwable e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    public static final String PERMISSION_READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
    public static final String PERMISSION_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * Asks for read and write storage permissions in one request; the runnable runs only when the
     * listener reports granted as true, otherwise a "Permission denied" message is shown instead.
     */
    public static void requestStoragePermissionAndRun(final BaseActivity activity, final Runnable onPermissionGrantedRunnable) {
        activity.runWithPermissions(new String[]{PERMISSION_READ_EXTERNAL_STORAGE, PERMISSION_WRITE_EXTERNAL_STORAGE}, new BaseActivity.OnPermissionsGrantedListener() {
            @Override
            public void onPermissionsGranted(boolean granted, int[] grantResults) {
                if(granted)
                    onPermissionGrantedRunnable.run();
                else
                    activity.showMessage("Permission denied");
            }
        });
    }
    /**
     * Same flow as requestStoragePermissionAndRun but asks only for the write permission.
     */
    public static void requestWriteStoragePermissionAndRun(final BaseActivity activity, final Runnable onPermissionGrantedRunnable) {
        activity.runWithPermission(PERMISSION_WRITE_EXTERNAL_STORAGE, new BaseActivity.OnPermissionsGrantedListener() {
            @Override
            public void onPermissionsGranted(boolean granted, int[] grantResults) {
                if(granted)
                    onPermissionGrantedRunnable.run();
                else
                    activity.showMessage("Permission denied");
            }
        });
    }
    /**
     * Same flow as requestStoragePermissionAndRun but asks only for the read permission.
     */
    public static void requestReadStoragePermissionAndRun(final BaseActivity activity, final Runnable onPermissionGrantedRunnable) {
        activity.runWithPermission(PERMISSION_READ_EXTERNAL_STORAGE, new BaseActivity.OnPermissionsGrantedListener() {
            @Override
            public void onPermissionsGranted(boolean granted, int[] grantResults) {
                if(granted)
                    onPermissionGrantedRunnable.run();
                else
                    activity.showMessage("Permission denied");
            }
        });
    }

    /**
     * Treats path as a directory and delegates to the File overload, which creates missing
     * directories and the file.
     */
    public static File generateFile(String path, String fileName) throws IOException {
        File dir = new File(path);
        return generateFile(dir, fileName);
    }

    /**
     * Shortcut that always creates the document when rootDir holds no document with that name.
     */
    public static DocumentFile generateFile(DocumentFile rootDir, String fileName, String mimeType) {
        return generateFile(rootDir, fileName, true, mimeType);
    }

    /**
     * Returns the existing document named fileName if findFile finds it, otherwise creates one
     * when create is true or returns null when it is false; a missing rootDir throws an Error
     * rather than being created.
     */
    public static DocumentFile generateFile(DocumentFile rootDir, String fileName, boolean create, String mimeType) {
        if(!rootDir.exists()) {
            throw new Error("Could not create dir="+rootDir);
        } else {
            DocumentFile file = rootDir.findFile(fileName);
            if(file == null || !file.exists()) {
                if(create) {
                    // DocumentFile adds the MIME type's extension to the name itself
                    String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                    // The extension is trimmed only when it matches the MIME type, so a document
                    // with the given name results: fileName "report.csv" with "text/csv" gives ext
                    // "csv", and createFile is called with "report".
                    file = rootDir.createFile(mimeType, ext != null && fileName.endsWith("." + ext) ? fileName.substring(0, fileName.length() - ext.length() - 1) : fileName);
                    // createFile can return null, in which case null is returned to the caller
                    // after the failure is reported.
                    if(file == null) {
                        D.e("ERROR: Could not create file="+file );
                        A.sendNonFatalException(new Error("Could not create file="+file ));
                    }
                    return file;
                } else {
                    return null;
                }
            }
            return file;
        }
    }

    /**
     * Creates rootDir and its parents if needed, then the empty file; an existing file is returned
     * as is, with its content left intact.
     */
    public static File generateFile(File rootDir, String fileName) throws IOException {
        if(!rootDir.exists() && !rootDir.mkdirs())
            throw new IOException("Could not create dir="+rootDir);
        File f = new File(rootDir, fileName);
        // The exists check comes first because createNewFile returns false for an existing file,
        // which would otherwise be reported as a failure.
        if(!f.exists() && !f.createNewFile())
            throw new IOException("Could not create file="+f);
        return f;
    }

    /**
     * Writes csvData to outputUri and reports the result only through the callbacks: any
     * Throwable, including a null URI or a failing close, goes to onError, and onSuccess gets the
     * URI string.
     */
    public static void exportToFileHavingPermission(Context context, Uri outputUri, String csvData, Runnable1<String> onSuccess, Runnable1<Throwable> onError) {
        try {
            if(outputUri == null)
                throw new Error("Invalid outputUri="+outputUri);
            OutputStream os = getOutputStream(context, outputUri);
            try {
                // Encodes with the platform default charset, because getBytes is called without
                // one.
                os.write(csvData.getBytes());
            } catch (Throwable e) {
                // Closes the stream before rethrowing so a failed write does not leak it; the
                // outer catch then reports the error.
                close(os);
                throw e;
            }
            os.close();
            onSuccess.run(outputUri.toString());
        } catch (Throwable e) {
            e.printStackTrace();
            onError.run(e);
        }
    }

    /**
     * Builds a name from the prefix, the current date and the extension and adds " (2)", " (3)"
     * and so on until it is unused, e.g. "export_<date>.csv" then "export_<date> (2).csv".
     */
    public static File createNewAutoExportFile(File rootDir, String namePrefix, String fileExtension) throws IOException {
        if (!rootDir.exists())
            rootDir.mkdirs();
        // The date pattern uses the default locale, so the digits in the name can differ by device
        // language.
        String dateString = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        File file = new File(rootDir, namePrefix + dateString + fileExtension);
        int counter = 2;
        while (file.exists())
            file = new File(rootDir, namePrefix + dateString + " (" + (counter++) + ")" + fileExtension);
        // The returned file exists and is empty, which reserves the name before the caller writes
        // to it.
        file.createNewFile();
        return file;
    }

    /**
     * Reads the whole local file into memory; the stream is closed even when reading fails.
     */
    public static byte[] getByteArrayFromLocalFile(String localFilePath) throws IOException {
        File file = new File(localFilePath);
        D.w("file=" + file);
        D.w("file.exists()=" + file.exists());
        D.w("file.canRead()=" + file.canRead());
        FileInputStream str = new FileInputStream(file);
        try {
            return getByteArrayFromInputStream(str);
        } finally {
            str.close();
        }
    }

    /**
     * Gets UTF-8 string from file
     *
     * @param filePath
     * @return UTF-8 String
     * @throws IOException
     */
    public static String getStringFromFile(String filePath) throws IOException {
        // The path goes through getStream, so it may also be a URL other than file: and is then
        // downloaded.
        return getStringFromFile(filePath, "UTF-8");
    }

    public static String getStringFromFile(String filePath, String charset) throws IOException {
        return AR.getString(getByteArrayFromFile(filePath), charset);
    }

    /**
     * Reads without progress reporting; see the overload with a callback.
     */
    public static byte[] getByteArrayFromFile(String filePath) throws IOException {
        return getByteArrayFromFile(filePath, null);
    }

    /**
     * Returns null only for IOException; other exceptions, such as a SecurityException from the
     * resolver, still propagate.
     */
    public static String getStringFromUriSafe(Context context, Uri uri) {
        try {
            return getStringFromUri(context, uri);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Gets UTF-8 string from uri
     *
     * @param context Context
     * @param uri
     * @return UTF-8 String
     * @throws IOException
     */
    public static String getStringFromUri(Context context, Uri uri) throws IOException {
        // Decodes as UTF-8 and closes the stream here, so the caller owns nothing afterwards.
        InputStream in = getInputStream(context, uri);
        try {
            return getStringFromStream(in, "UTF-8");
        } finally {
            close(in);
        }
    }

    /**
     * Gets UTF-8 string from input stream
     *
     * @param stream
     * @return UTF-8 String
     * @throws IOException
     */
    public static String getStringFromStream(InputStream stream) throws IOException {
        return getStringFromStream(stream, "UTF-8");
    }

    /**
     * Reads the stream to its end before decoding, so the whole content is held in memory twice
     * for a moment; the stream is not closed here.
     */
    public static String getStringFromStream(InputStream stream, String charset) throws IOException {
        byte[] bytes = getByteArrayFromInputStream(stream);
        return AR.getString(bytes, charset);
    }

    /**
     * Opens filePath through getStream, reads it fully and closes the stream in every case; the
     * callback is passed through unchanged.
     */
    public static byte[] getByteArrayFromFile(String filePath, Function2<Boolean, byte[], Integer> progressCallback) throws IOException {
        InputStream stream = null;
        try {
            stream = getStream(filePath);
            byte[] bytes = getByteArrayFromInputStream(stream, progressCallback);
            return bytes;
        } finally {
            if (stream != null)
                stream.close();
        }
    }

    public static byte[] getByteArrayFromInputStream(InputStream stream) throws IOException {
        return getByteArrayFromInputStream(stream, null);
    }

    /**
     * Reads a content, file or HTTP URI fully into memory through a BufferedInputStream; a null
     * stream from the resolver becomes an Error.
     */
    public static byte[] getByteArrayFromContentUri(Uri uri, Context context, Function2<Boolean, byte[], Integer> progressCallback) throws IOException {
        InputStream stream = null;
        InputStream instr = getInputStream(context, uri);
        try {
            if (instr == null)
                throw new Error("Can not open stream for reading");
            stream = new BufferedInputStream(instr);
            byte[] bytes = getByteArrayFromInputStream(stream, progressCallback);
            return bytes;
        } finally {
            if (stream != null)
                stream.close();
            if (instr != null)
                instr.close();
        }
    }

    /**
     * http and https URIs are fetched directly with URL.openStream; every other scheme, such as
     * content or file, goes through the ContentResolver.
     */
    public static InputStream getInputStream(Context context, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (SCHEME_HTTP.equals(scheme)
                || SCHEME_HTTPS.equals(scheme)
        )
            return new URL(uri.toString()).openStream();
        else
            return context.getContentResolver().openInputStream(uri);
    }

    /**
     * Opened with WRITE_MODE, so existing content at the URI is truncated under the default "wt".
     */
    public static OutputStream getOutputStream(Context context, Uri uri) throws IOException {
        return context.getContentResolver().openOutputStream(uri, WRITE_MODE);
    }

    public static byte[] getByteArrayFromInputStream(InputStream stream, Function2<Boolean, byte[], Integer> progressCallback) throws IOException {
        return getByteArrayFromInputStream(stream, -1, true, progressCallback);
    }

    public static byte[] getByteArrayFromInputStream(InputStream stream, int fileSize, boolean unlimitedRestOfFile) throws IOException {
        return getByteArrayFromInputStream(stream, fileSize, unlimitedRestOfFile, null);
    }

    /**
     * Free heap of the current runtime, clamped to int so it can be added to array lengths.
     */
    public static int getFreeMemoryInt() {
        int freeMemory = (int) Math.min(Runtime.getRuntime().freeMemory(), Integer.MAX_VALUE);
        return freeMemory;
    }

    /**
     * Reads into a buffer that starts empty and grows only when full; fileSize -1 means read to
     * the end of the stream, and any other value is the exact number of bytes to read.
     */
    public static byte[] getByteArrayFromInputStream(InputStream stream, int fileSize, boolean unlimitedRestOfFile, Function2<Boolean, byte[], Integer> progressCallback) throws IOException {
        // With fileSize -1 the target is MAX_ARRAY_SIZE, which also marks "unknown size" for the
        // EOF check below.
        int targetSize = (fileSize != -1 ? fileSize : MAX_ARRAY_SIZE);
        byte[] buf = new byte[0];
        int bytesRead = 0;
        while (bytesRead < targetSize) {
            int readSize;
            // The buffer grows by what is still needed, but at most by the current free heap, e.g.
            // with 10 bytes read into a 10-byte buffer, a target of 100 and 1000 free bytes it
            // grows to 100.
            if (bytesRead >= buf.length) {
                // we need more space
                int freeMemoryBounds = getFreeMemoryInt();
                int maxNeededSize = targetSize - bytesRead;
                int maxAvailableSize = buf.length + freeMemoryBounds;
                readSize = Math.min(maxNeededSize, maxAvailableSize);
                if (buf.length < bytesRead + readSize)
                    buf = Arrays.copyOf(buf, bytesRead + readSize);
            } else {
                // we have enough space. Let's use it by filling it in all way
                readSize = buf.length - bytesRead;
            }
            // read may fill only part of the requested range; the loop repeats until the target is
            // reached or the stream ends.
            int newBytesCount = stream.read(buf, bytesRead, readSize);

            // A premature end is an error only when unlimitedRestOfFile is true and a fixed size
            // was given, e.g. fileSize 100 with 60 bytes available throws, while
            // unlimitedRestOfFile false returns the 60 bytes; an unknown size always returns what
            // was read.
            if (newBytesCount == -1) {
                // end of stream
                if (unlimitedRestOfFile && targetSize != MAX_ARRAY_SIZE)
                    throw new EOFException("Detected premature EOF");
                else
                    return (buf.length != bytesRead ? Arrays.copyOf(buf, bytesRead) : buf);
            }
            bytesRead += newBytesCount;
            // The callback sees the whole buffer and the count read so far; returning false stops
            // further callbacks but not the reading.
            if (progressCallback != null) {
                boolean continueCallback = progressCallback.run(buf, bytesRead);
                if (!continueCallback)
                    progressCallback = null;
            }
        }
        // Reached only when exactly targetSize bytes were read, so buf holds exactly fileSize
        // bytes.
        return buf;
    }

    /**
     * Strings with "://" that do not start with "file:" are fetched as URLs; everything else is
     * opened as a local path.
     */
    public static InputStream getStream(String pathOfFile) throws IOException {
        if (pathOfFile.contains("://") && !pathOfFile.startsWith("file:")) {
            URL url = new URL(pathOfFile);
            return (InputStream) url.getContent();
        } else {
            // from file
            return new FileInputStream(pathOfFile);
        }
    }

    /**
     * The \A delimiter matches only the start of input, so next returns the whole stream in one
     * token and an empty stream gives ""; closing the scanner also closes the stream.
     */
    public static String convertStreamToString(InputStream is) {
        Scanner scanner = null;
        try {
            scanner = new Scanner(is).useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            if (scanner != null)
                scanner.close();
        }
    }

    /**
     * The input is opened before the try, so if opening the output fails the input is still closed
     * by the finally block.
     */
    public static void copyStream(Context context, Uri srcUri, Uri destUri) throws IOException {
        InputStream in = getInputStream(context, srcUri);
        OutputStream out = null;
        try {
            out = getOutputStream(context, destUri);
            copyStream(in, out);
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * The input stream is left open for the caller.
     */
    public static byte[] getBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        copyStream(in, out);
        byte[] bytes = out.toByteArray();

        close(out);

        return bytes;
    }

    /**
     * Copies in 1 KB chunks until end of stream; neither stream is flushed or closed here.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        int read = 0;
        byte[] bytesToRead = new byte[1024];

        while ((read = in.read(bytesToRead)) != -1) {
            out.write(bytesToRead, 0, read);
        }
    }
    /**
     * Copies in 10 MB chunks and asks the listener after each written chunk for cancel and pause;
     * a cancel stops the copy after that chunk is already written.
     */
    public static void copyStream(InputStream in, OutputStream out, CopyStreamListener listener) throws IOException {
        int read = 0;
        byte[] bytesToRead = new byte[1024 * 10 * 1024]; // 10 MB

        long overallRead = 0;
        while ((read = in.read(bytesToRead)) != -1) {
            out.write(bytesToRead, 0, read);
            overallRead += read;
            // The reported progress is the total bytes written so far, not the size of this chunk.
            listener.onProgress(overallRead);

            if(listener.isCanceled()) {
                D.w("canceled");
                break;
            }

            // Polls every 500 ms while paused, blocking the calling thread; an interrupt is
            // rethrown as a RuntimeException.
            while(listener.isPaused()) {
                try {
                    D.w("waiting for unpause");
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

        }
    }

    /**
     * Queried from the copying thread after each chunk, so implementations must be readable from
     * that thread.
     */
    public interface CopyStreamListener {
        void onProgress(long progress);
        boolean isCanceled();
        boolean isPaused();
    }

    /**
     * Copies the content at uri into targetDir under the display name reported for it; an existing
     * file with that name is overwritten.
     */
    public static File getFileCopy(Context context, Uri uri, File targetDir) throws IOException {
        String fileName = DocumentHelper.getContentResolverUriDisplayName(context, uri);
        D.w("fileName=" + fileName);
        if(fileName == null)
            throw new IOException("Could not retrieve uri display name");
        // getName keeps only the last path part, so a display name such as "a/b.txt" is stored as
        // "b.txt" inside targetDir.
        fileName = new File(fileName).getName();
        // These names would resolve to targetDir or its parent rather than a new file, so they are
        // refused.
        if(fileName.isEmpty() || ".".equals(fileName) || "..".equals(fileName))
            throw new IOException("Invalid uri display name");

        // copy the file
        File dst = generateFile(targetDir, fileName);
        InputStream in = getInputStream(context, uri);
        try {
            copyStream(in, dst);
        } finally {
            close(in);
        }
        return dst;
    }

    /**
     * Every call writes to the same "tmp_file" in the cache dir, so a second call overwrites the
     * copy returned by the first; the input stream is not closed here.
     */
    public static File getTempFileCopy(Context context, InputStream in) throws IOException {
        // copy the file
        File dst = generateFile(context.getCacheDir(), "tmp_file");
        copyStream(in, dst);
        return dst;
    }

    /**
     * Copies the stream into the cache dir and returns a file Uri for the copy; the caller keeps
     * ownership of in.
     */
    public static Uri getAppUriCopy(Context context, InputStream in, String externalFileDirectory, String fileExtension) throws IOException {
        return Uri.fromFile(getAppFileCopy(context, in, externalFileDirectory, fileExtension));
    }

    /**
     * This overload opens and closes the input itself.
     */
    public static Uri getAppUriCopy(Context context, Uri uri, String externalFileDirectory, String fileExtension) throws IOException {
        InputStream in = getInputStream(context, uri);
        try {
            return getAppUriCopy(context, in, externalFileDirectory, fileExtension);
        } finally {
            close(in);
        }
    }

    /**
     * Same copy as getAppUriCopy, but the resulting File is passed to getIntentFileUri instead of
     * Uri.fromFile.
     */
    public static Uri getShareableAppUriCopy(Context context, InputStream in, String externalFileDirectory, String fileExtension) throws IOException {
        return AH.getIntentFileUri(context, getAppFileCopy(context, in, externalFileDirectory, fileExtension));
    }
    public static Uri getShareableAppUriCopy(Context context, Uri uri, String externalFileDirectory, String fileExtension) throws IOException {
        InputStream in = getInputStream(context, uri);
        try {
            return getShareableAppUriCopy(context, in, externalFileDirectory, fileExtension);
        } finally {
            close(in);
        }
    }

    /**
     * The target name comes from createNextNonExistentFile, given the cache dir, the directory
     * argument and the extension.
     */
    public static File getAppFileCopy(Context context, InputStream in, String externalFileDirectory, String fileExtension) throws IOException {
        // copy the file to the cache dir
        File output = SaveLocationHelper.createNextNonExistentFile(context.getCacheDir(), externalFileDirectory, fileExtension);
        copyStream(in, output);
        return output;
    }

    /**
     * Opening the FileOutputStream truncates out; the output is closed here but the input is not.
     */
    public static void copyStream(InputStream in, File out) throws IOException {
        FileOutputStream os = new FileOutputStream(out);
        try {
            IS.copyStream(in, os);
        } finally {
            os.close();
        }
    }

    /**
     * Accepts null and never throws, so it can be called from finally blocks without masking the
     * first exception.
     */
    public static void close(Closeable closeable) {
        try {
            if (closeable != null)
                closeable.close();
        } catch (Throwable t) {
            A.sendNonFatalException(t);
            t.printStackTrace();
        }
    }
    /**
     * Same null-tolerant, non-throwing close for file descriptors.
     */
    public static void close(ParcelFileDescriptor o) {
        try {
            if (o != null)
                o.close();
        } catch (Throwable t) {
            A.sendNonFatalException(t);
            t.printStackTrace();
        }
    }

    /**
     *
     * @param uri
     * @param textContent
     * @param context
     * @return
     *          true if writing succeeded
     *          false if there was an exception
     */
    public static boolean writeToUriSafe(Uri uri, CharSequence textContent, Context context) {
        // Any Throwable, not only IOException, turns into false.
        try {
            writeToUri(uri, textContent, context);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Uses the platform default charset for encoding.
     */
    public static void writeToUri(Uri uri, final CharSequence textContent, Context context) throws IOException, JSONException {

        writeToUri(uri, textContent, context, Charset.defaultCharset());
    }

    /**
     * A null textContent still opens the URI, so its existing content is truncated and nothing is
     * written.
     */
    public static void writeToUri(Uri uri, final CharSequence textContent, Context context, final Charset charset) throws IOException, JSONException {
        writeToUri(context, uri, new OutputStreamRunnable() {
            @Override
            public void run(OutputStream outputStream) throws IOException {
                if(textContent != null) {
                    outputStream.write(textContent.toString().getBytes(charset));
                }
            }
        });
    }

    /**
     * Opens the URI, lets the callback write and always closes the stream afterwards, even when
     * the callback throws; the callback must not keep the stream.
     */
    public static void writeToUri(Context context, Uri uri, OutputStreamRunnable outputStreamRunnable) throws IOException, JSONException {
        if(uri == null)
            throw new RuntimeException("Invalid uri="+uri);

        OutputStream os = null;
        try {
            os = getOutputStream(context, uri);
            outputStreamRunnable.run(os);
        } finally {
            close(os);
        }
    }

    /**
     * Receives an open stream that is closed by writeToUri after run returns.
     */
    public interface OutputStreamRunnable {
        void run(OutputStream outputStream) throws IOException, JSONException;
    }

    /**
     * Null text writes nothing; encoding uses the platform default charset.
     */
    public static void writeToOutputStream(OutputStream os, CharSequence textContent) throws IOException {
        writeToOutputStream(os, textContent, Charset.defaultCharset());
    }
    public static void writeToOutputStream(OutputStream os, CharSequence textContent, Charset charset) throws IOException {
        if(textContent != null) {
            os.write(textContent.toString().getBytes(charset));
        }
    }

    /**
     * Returns true only if the resolver opens a stream in mode "r" without throwing; a null URI
     * throws instead of returning false.
     */
    public static boolean canReadFromUri(Context context, Uri uri) {
        // safety check
        if(uri == null)
            throw new RuntimeException("Invalid uri="+uri);

        OutputStream os = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            os = contentResolver.openOutputStream(uri, "r");
            return true;
        } catch (Throwable e) {
            return false;
        } finally {
            close(os);
        }
    }

    /**
     * Matches either the exception itself or its root cause, so wrapped errors are also found.
     */
    public static boolean isWrongPath(Throwable e) {
        return isWrongPathError(e) || isWrongPathError(D.getRootCause(e));
    }

    /**
     * Any IOException counts, including FileNotFoundException; an ErrnoException counts only with
     * the exact ENOENT message.
     */
    public static boolean isWrongPathError(Throwable e) {
        return  e instanceof IOException || (
                e instanceof ErrnoException && (
                        "open failed: ENOENT (No such file or directory)".equals(e.getMessage())
                )
        );
    }

    /**
     * Same check on the exception and on its root cause.
     */
    public static boolean isReadPermissionDenial(Throwable e) {
        return isReadPermissionDenialError(e) || isReadPermissionDenialError(D.getRootCause(e));
    }

    /**
     * Any SecurityException counts; an ErrnoException counts only with the exact EACCES message.
     */
    public static boolean isReadPermissionDenialError(Throwable e) {
        return  e instanceof SecurityException || (
                e instanceof ErrnoException && (
                        "open failed: EACCES (Permission denied)".equals(e.getMessage())
                )
        );
    }

    /**
     * Same check on the exception and on its root cause.
     */
    public static boolean isWritePermissionDenial(Throwable e) {
        return isWritePermissionDenialError(e) || isWritePermissionDenialError(D.getRootCause(e));
    }

    /**
     * A FileNotFoundException with the EACCES message is also an IOException, so it matches
     * isWrongPathError too; callers that test both get true from each.
     */
    public static boolean isWritePermissionDenialError(Throwable e) {
        return  e instanceof SecurityException || (
                e instanceof IllegalArgumentException && (
                        "Media is read-only".equals(e.getMessage())
                )
        ) || (
                    e instanceof FileNotFoundException && (
                            "open failed: EACCES (Permission denied)".equals(e.getMessage())
                    )
        );
    }

    public static final String SCHEME_HTTP = "http";
    public static final String SCHEME_HTTPS = "https";
    /**
     * Largest array length requested by the reader; some VMs reserve header words in arrays, so
     * lengths up to Integer.MAX_VALUE can fail.
     */
    private static final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;

    /**
     * A string without a scheme, such as "/sdcard/a.txt", becomes a file Uri; anything with a
     * scheme is parsed as is.
     */
    @Deprecated
    public static Uri getPathUri(String urlPath) {
        Uri uri = Uri.parse(urlPath);
        if (Str.isEmpty(uri.getScheme()))
            return Uri.fromFile(new File(urlPath));
        return uri;
    }

    /**
     * Sends data as a POST in the constructor and keeps the response stream in is; if anything
     * fails, is stays null, so callers must check getInputStream for null and call close in every
     * case.
     */
    public static class PostConnection {
        HttpURLConnection connection = null;
        public InputStream is = null;

        public PostConnection(String urlPath, String data) {
            OutputStream OutStream = null;
            PrintWriter out = null;
            try {
                // This sets a JVM-wide system property, so keep-alive is turned off for every
                // HttpURLConnection in the process, not only this one.
                System.setProperty("http.keepAlive", "false");
                URL url = new URL(urlPath);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("Accept-Encoding", "");
                // The declared length uses the default-charset bytes of data, and the PrintWriter
                // also encodes with the default charset, so both lengths agree.
                connection.setFixedLengthStreamingMode(data.getBytes().length);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setConnectTimeout(60000);
                OutStream = connection.getOutputStream();
                out = new PrintWriter(OutStream);
                out.write(data);
                out.flush();

                is = connection.getErrorStream();
                // getErrorStream is null unless the server answered with an error, so is holds
                // either the error body or the normal body.
                if(is == null) {
                    is = connection.getInputStream();
                }
            } catch (Throwable e) {
                D.e("Translation server error:  url=" + urlPath);
                D.e("Translation server error:  data=" + data);
                A.sendNonFatalException(e);
                e.printStackTrace();
            } finally {
                // Both the raw stream and the writer are closed; a failure here is swallowed so
                // the response stream stays usable.
                try {
                    if (OutStream != null)
                        OutStream.close();
                    if (out != null)
                        out.close();
                } catch (Throwable e) {
                    A.sendNonFatalException(e);
                    e.printStackTrace();
                }
            }
        }

        public InputStream getInputStream() {
            return is;
        }

        /**
         * Disconnects first and then closes the response stream; safe to call when the constructor
         * failed, as both may be null.
         */
        public void close() {
            if (connection != null)
                connection.disconnect();
            IS.close(is);
        }
    }

    /**
     * Probes access by opening a descriptor in modeStr and closing it right away; any Throwable,
     * including a null descriptor, gives false.
     */
    public static boolean hasPermissions(Context context, Uri pathUri, String modeStr) {
        try {
            ContentResolver cr = context.getContentResolver();
            ParcelFileDescriptor fileDesc = cr.openFileDescriptor(pathUri, modeStr);
            fileDesc.close();
            return true;
        } catch(Throwable e) {
            D.w("e=" + e);
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Divides by 1024 while the value exceeds 1024, up to TB; e.g. 1536 gives 1.5 and "KB", while
     * exactly 1024 stays at "1024 bytes" because the tests are strict.
     */
    public static String fileSize(long size) {
        float value = size;
        String unit;

        if (value > 1024) {
            value /= 1024;
            if (value > 1024) {
                value /= 1024;
                if (value > 1024) {
                    value /= 1024;
                    if (value > 1024) {
                        value /= 1024;
                        unit = "TB";
                    } else {
                        unit = "GB";
                    }
                } else {
                    unit = "MB";
                }
            } else {
                unit = "KB";
            }
        } else {
            // Byte counts are not divided, so values from 100 to 1024 print as whole numbers, e.g.
            // "512 bytes".
            unit = "bytes";
        }

        // fewer decimals for larger values, truncated rather than rounded
        if (value < 10)
            return (float) (Math.floor(value * 100) / 100.0) + " " + unit;
        else if (value < 100)
            return (float) (Math.floor(value * 10) / 10.0) + " " + unit;
        else
            return (int) Math.floor(value) + " " + unit;
    }
}
