/*
 * Decodes Android Bitmaps from files, URLs, raw resources or assets. Each source is a
 * StreamRetrieval that opens a new stream on every get(), because the plain decoder may read the
 * image twice: once for its size and once for its pixels. getBitmapFromStream sends the "tga" and
 * "dds" extensions to their own decoders and everything else to getNativeBitmapFromStream. That
 * method uses BitmapFactory and can subsample the image to fit a LoadOptions size. The public
 * helpers build a fresh retrieval per call and differ only in their source and in how the
 * extension is found. Every stream opened by the loaders is closed in a finally block.
 */
package com.zalvotec.Common;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.zalvotec.debug.D;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

public class BitmapLoader
{
    /**
     * Shared instances, left for outside callers. The loaders below make their own per call, so
     * threads loading at the same time do not overwrite each other's path or resource.
     */
    static public FileStreamRetrieval fileStreamRetrieval = new FileStreamRetrieval();
    static public UrlStreamRetrieval urlStreamRetrieval = new UrlStreamRetrieval();
    static public ResourceStreamRetrieval resourceStreamRetrieval = new ResourceStreamRetrieval();

    public static class ResourceStreamRetrieval implements StreamRetrieval
    {
        protected Context context;
        protected int resourceId;

        public InputStream get()
        {
            // Zero marks an unset resource and is rejected before the context is used; any failure
            // while opening is rethrown as an unchecked exception.
            if(resourceId == 0) throw new RuntimeException("invalid resourceId="+resourceId);
            try
            {
                return context.getResources().openRawResource(resourceId);
            }
            catch (Throwable e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    public static class UrlStreamRetrieval implements StreamRetrieval
    {
        protected String filepath;

        public InputStream get()
        {
            // A null address is rejected; each call opens a new connection, so the bounds pass and
            // the decode pass each download the image.
            if(filepath == null) throw new RuntimeException("invalid filepath="+filepath);
            try
            {
                return new URL(filepath).openStream();
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    public static class AssetStreamRetrieval implements StreamRetrieval
    {
        protected AssetManager assetManager;
        protected String filePath;

        public AssetStreamRetrieval(AssetManager assetManager, String filePath)
        {
            this.assetManager = assetManager;
            this.filePath = filePath;
        }

        @Override
        public InputStream get()
        {
            try
            {
                // Opening failures are rethrown unchecked, the same as the other sources.
                return assetManager.open(filePath);
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }
    }


    public static class FileStreamRetrieval implements StreamRetrieval
    {
        protected String filepath;

        public InputStream get()
        {
            try
            {
                // A missing file surfaces as a RuntimeException wrapping FileNotFoundException,
                // not as the IOException the loaders declare.
                return new FileInputStream(filepath);
            }
            catch (FileNotFoundException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    public static class LoadOptions
    {
        /**
         * A -1 in either size means no limit, and 0 for inSampleSize means no sample size is set.
         */
        public int maxWidth = -1;
        public int maxHeight = -1;
        public int inSampleSize = 0;
        public String extension;

        public static String getExtension(String filepath)
        {
            // Takes the text after the last dot and lower-cases it with Locale.US, so the result
            // does not depend on the device language; "Photo.TGA" gives "tga", and a path with no
            // dot gives null.
            int lastDot = filepath.lastIndexOf(".");
            if(lastDot != -1)
                return filepath.substring(lastDot+1).toLowerCase(Locale.US);
            return null;
        }

        /** load bitmap as large as possible, don't reduce */
        public LoadOptions()
        {
        }

        /** load bitmap scaled down to fit maxWidth x maxHeight */
        public LoadOptions(int maxWidth, int maxHeight)
        {
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
        }

        /** load bitmap subsampled by inSampleSize */
        public LoadOptions(int inSampleSize)
        {
            this.inSampleSize = inSampleSize;
        }

        public LoadOptions(Rect constrain)
        {
            // A null Rect leaves both sizes at -1, so the image loads at full size.
            if(constrain != null)
            {
                maxWidth = constrain.width();
                maxHeight = constrain.height();
            }
        }

        public LoadOptions(Rect constrain, String extension)
        {
            if(constrain != null)
            {
                maxWidth = constrain.width();
                maxHeight = constrain.height();
            }
            this.extension = extension;
        }

        @Override
        public String toString()
        {
            return String.format(Locale.US, "{LoadOptions max-size=%dx%d ext=%s ss=%d}", maxWidth, maxHeight, extension, inSampleSize);
        }
    }

    public static Bitmap getBitmapFromFile(String filepath, Rect constrain) throws IOException
    {
        FileStreamRetrieval retrieval = new FileStreamRetrieval();
        retrieval.filepath = filepath;
        // Only this helper reads the extension from the path; the LoadOptions overload below uses
        // whatever extension the options carry.
        return getBitmapFromStream(retrieval, constrain, LoadOptions.getExtension(filepath));
    }
    public static Bitmap getBitmapFromUrl(String url, Rect constrain, String extension) throws IOException
    {
        UrlStreamRetrieval retrieval = new UrlStreamRetrieval();
        retrieval.filepath = url;
        return getBitmapFromStream(retrieval, constrain, extension);
    }

    public static Bitmap getBitmapFromFile(String filepath) throws IOException
    {
        return getBitmapFromFile(filepath, (Rect) null);
    }
    public static Bitmap getBitmapFromFile(String filepath, LoadOptions options) throws IOException
    {
        FileStreamRetrieval retrieval = new FileStreamRetrieval();
        retrieval.filepath = filepath;
        return getBitmapFromStream(retrieval, options);
    }

    /**
     * The native helpers skip the TGA and DDS checks and always decode through BitmapFactory.
     */
    public static Bitmap getNativeBitmapFromFile(String filepath, Rect constrain) throws IOException
    {
        FileStreamRetrieval retrieval = new FileStreamRetrieval();
        retrieval.filepath = filepath;
        return getNativeBitmapFromStream(retrieval, constrain);
    }
    public static Bitmap getNativeBitmapFromUrl(String url, Rect constrain) throws IOException
    {
        UrlStreamRetrieval retrieval = new UrlStreamRetrieval();
        retrieval.filepath = url;
        return getNativeBitmapFromStream(retrieval, constrain);
    }
    public static Bitmap getNativeBitmapFromResource(Context context, int resourceId, LoadOptions options) throws IOException
    {
        ResourceStreamRetrieval retrieval = new ResourceStreamRetrieval();
        retrieval.context = context;
        retrieval.resourceId = resourceId;
        return getNativeBitmapFromStream(retrieval, options);
    }

    public static Bitmap getBitmapFromStream(StreamRetrieval streamRetrieval, Rect constrain, String extension) throws IOException
    {
        return getBitmapFromStream(streamRetrieval, new LoadOptions(constrain, extension));
    }
    public static Bitmap getNativeBitmapFromStream(StreamRetrieval streamRetrieval, Rect constrain) throws IOException
    {
        return getNativeBitmapFromStream(streamRetrieval, new LoadOptions(constrain));
    }

    public static Bitmap getBitmapFromStream(StreamRetrieval streamRetrieval, LoadOptions options) throws IOException
    {
        // Null options or any other extension go to BitmapFactory. TGA matches in any letter case,
        // but DDS matches only as exact lower case, which is what getExtension returns.
        if(options != null && "tga".equalsIgnoreCase(options.extension))
        {
            D.e("loading TGA...");
            InputStream s = null;
            try
            {
                s = streamRetrieval.get();
                // The whole stream is read into memory first, and neither the TGA nor the DDS
                // decoder is given LoadOptions, so size limits and sample size do not apply to
                // them.
                byte[] data = IS.getByteArrayFromFile(s);
                Bitmap tgaBitmap = TargaReader.decode(data);
                return tgaBitmap;
            }
            finally
            {
                if(s != null) s.close();
            }
        }
        else if(options != null && "dds".equals(options.extension))
        {
            D.e("loading DDS...");
            DDSLoader loader = new DDSLoader();
            InputStream s = null;
            try
            {
                s = streamRetrieval.get();
                return loader.loadFromStream(s);
            }
            finally
            {
                if(s != null) s.close();
            }
        }
        else
            return getNativeBitmapFromStream(streamRetrieval, options);
    }

    public static Bitmap getNativeBitmapFromStream(StreamRetrieval streamRetrieval, LoadOptions options) throws IOException
    {
        BitmapFactory.Options op = new BitmapFactory.Options();
        // Only a maxWidth above 0 or an inSampleSize above 1 starts the bounds pass, so a limit
        // set on height alone still loads the image at full size.
        if (options != null && (options.maxWidth > 0 || options.inSampleSize > 1))
        {
            // first pass reads only the dimensions to compute the sample size
            op.inJustDecodeBounds = true;
            InputStream boundsStream = null;
            try
            {
                boundsStream = streamRetrieval.get();
                BitmapFactory.decodeStream(boundsStream, null /* outPadding */, op);
                // An explicit sample size wins over the size limits. Otherwise the longer image
                // side is divided by the larger limit and floored, never below 1, and a -1 limit
                // drops out of the max: 4000x3000 into 1000x800 gives 4, and 1500x900 into
                // 1000x1000 gives 1.
                if (options.inSampleSize > 0)
                    op.inSampleSize = options.inSampleSize;
                else
                    op.inSampleSize = (int) Math.max(Math.floor((float) Math.max(op.outWidth, op.outHeight) / Math.max(options.maxWidth, options.maxHeight)), 1.0);
            }
            finally
            {
                if( boundsStream != null) boundsStream.close();
            }

        }
        InputStream s = null;
        try
        {
            // The bounds pass consumed its stream, so a second stream is opened from the start.
            s = streamRetrieval.get();
            // Must be reset, or the decode would again read only the sizes and return null instead
            // of a bitmap.
            op.inJustDecodeBounds = false;
            // BitmapFactory returns null for data it cannot decode, and that null is passed on to
            // the caller.
            Bitmap result =  BitmapFactory.decodeStream(s, null /* outPadding */, op);
            return result;
        }
        finally
        {
            if( s != null) s.close();
        }
    }
}
