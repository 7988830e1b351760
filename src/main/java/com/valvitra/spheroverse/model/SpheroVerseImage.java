/*
 * Loads an image from a URL, picks a server thumbnail width near the requested size, and hands a
 * decoded, resized Bitmap to a listener. requestImage sets imageRequestInProgress and starts
 * DownloadImageDataTask, which fetches bytes from the sized URL or else the original one; its
 * onPostExecute then starts DeliverImageTask, which decodes with a sample size, scales or crops
 * per ImageStyle and calls the listener. Both tasks share mData and the in-progress flag with the
 * outer object, and a new request is ignored while the flag is set. The flag is cleared after
 * delivery or when the download fails.
 */
package com.valvitra.spheroverse.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

public class SpheroVerseImage implements Serializable {
    private BitmapDeliveredListener mListener;
    private String mUrl;
    /**
     * Downloaded bytes, written on the download task's background thread and set back to null once
     * a delivery task has been started with them.
     */
    private byte[] mData;
    /**
     * Thumbnail widths the server offers; null or empty means only the original URL is tried.
     */
    private int[] mWidths;
    /**
     * Original URL, never changed; mUrl is rebuilt from it for each sized request and it is the
     * fallback download.
     */
    private String mBackupUrl;
    /**
     * Guards against overlapping requests; while true, requestImage returns without doing
     * anything.
     */
    private boolean imageRequestInProgress;

    public String getUrl() {
        return mUrl;
    }

    /**
     * How the decoded bitmap is fitted to the requested width and height; a negative width or
     * height skips all resizing.
     */
    public static enum ImageStyle {
        matchWidth,
        matchHeight,
        stretch
    }

    public void setListener(BitmapDeliveredListener listener) {
        mListener = listener;
    }

    public SpheroVerseImage(String url, int[] widths) {
        mBackupUrl = url;
        mUrl = url;
        mWidths = widths;
        imageRequestInProgress = false;
    }

    public void requestImage() {
        // -1 for both sizes keeps the decoded bitmap's size.
        requestImage(-1, -1);
    }

    public void requestImage(int width, int height) {
        // Defaults to stretch, which scales to exactly width by height, ignoring aspect ratio.
        requestImage(width, height, ImageStyle.stretch);
    }

    public void requestImage(int width, int height, ImageStyle style) {
        if (!imageRequestInProgress) {
            imageRequestInProgress = true;
            if ((mData == null)) {
                if ((mWidths != null) && (mWidths.length > 0)) {
                    // With width -1 every non-negative listed width qualifies and the smallest one
                    // wins.
                    adjustUrlForSize(width);
                }
                SpheroVerseConfig.d("Image data does not exist. Downloading, then delivering.");
                // Both URLs are passed so the task can fall back to the original when the sized
                // one fails.
                new DownloadImageDataTask(width, height, style).execute(mUrl, mBackupUrl);
            } else {
                SpheroVerseConfig.d("Found image data. Starting delivery of properly sized image.");
                // The task holds its own reference to the bytes, so mData can be dropped right
                // after starting it.
                new DeliverImageTask(width, height, style).execute(mData);
                mData = null;
            }
        }
    }

    /**
     * Picks the smallest listed width at or above the requested one and inserts its prefix before
     * the file name. Example: with widths {100, 300, 600} and width 250, ".../img/a.png" becomes
     * ".../img/thumb_300_a.png". If every width is smaller, the URL as given is used.
     */
    private void adjustUrlForSize(int width) {
        String thumbString = null;
        int bestDifference = Integer.MAX_VALUE;

        // Find the best size/fit
        for (int resizedWidth : mWidths) {
            int diff = resizedWidth - width;
            // Strict less-than keeps the first of equally close widths; a width equal to the
            // request gives diff 0 and wins.
            if ((diff >= 0) && (diff < bestDifference)) {
                thumbString = String.format("thumb_%d_", resizedWidth);
                bestDifference = diff;
            }
        }

        if (thumbString != null) {
            // Without a slash lastIndexOf gives -1, and -1 + 1 = 0 puts the prefix at the very
            // start of the string.
            int lastSlashIndex = mBackupUrl.lastIndexOf("/");
            mUrl = mBackupUrl.substring(0, lastSlashIndex + 1)
                    + thumbString
                    + mBackupUrl.substring(lastSlashIndex + 1);
            SpheroVerseConfig.d(String.format("NEW URL: %s", mUrl));
        } else {
            // Just fall back to the provided URL.
            mUrl = mBackupUrl;
            SpheroVerseConfig.d(String.format("OLD URL: %s", mUrl));
        }

    }

    private void deliverBitmap(Bitmap imageBitmap) {
        if (mListener != null) {
            SpheroVerseConfig.d("Delivering bitmap.");
            mListener.onBitmapDelivered(imageBitmap);
        }
    }

    public boolean isImageRequestInProgress() {
        return imageRequestInProgress;
    }

    public interface BitmapDeliveredListener {
        public void onBitmapDelivered(Bitmap bitmap);
    }

    private class DownloadImageDataTask extends AsyncTask<String, Void, byte[]> {
        private int requestedHeight;
        private int requestedWidth;
        private ImageStyle requestedStyle;

        public DownloadImageDataTask(int width, int height, ImageStyle style) {
            requestedHeight = height;
            requestedWidth = width;
            requestedStyle = style;
        }

        /**
         * Runs off the main thread. The sized URL is tried first and, if it yields nothing, the
         * original; the bytes go to onPostExecute and are also stored in mData.
         */
        protected byte[] doInBackground(String... strings) {
            String urlString = strings[0];
            String backupUrlString = strings[1];
            ByteArrayOutputStream imageData = getImageData(urlString);
            // When mUrl equals mBackupUrl, a failed download is retried once with the same URL.
            if (imageData == null) {
                imageData = getImageData(backupUrlString);
            }
            if (imageData != null) {
                mData = imageData.toByteArray();
                return mData;
            }
            return null;
        }

        private ByteArrayOutputStream getImageData(String urlString) {
            URL url;
            try {
                url = new URL(urlString);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            }

            InputStream is = null;
            ByteArrayOutputStream imageData = new ByteArrayOutputStream();
            try {
                is = url.openStream();
                // InputStream.read on a non-empty buffer returns at least one byte or -1 at end of
                // stream, so the > 0 test ends the loop only at end of stream.
                byte[] byteChunk = new byte[4096];
                int n;

                while ((n = is.read(byteChunk)) > 0) {
                    imageData.write(byteChunk, 0, n);
                }

            } catch (IOException e) {
                // Any IO error drops the partial bytes and returns null, letting the caller try
                // the backup URL.
                SpheroVerseConfig.d(String.format("Failed while reading bytes from %s: %s",
                        url.toExternalForm(), e.getMessage()));
                e.printStackTrace();
                return null;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return imageData;
        }

        @Override
        protected void onPostExecute(byte[] bytes) {
            // The in-progress flag stays set until DeliverImageTask finishes.
            if (bytes != null) {
                SpheroVerseConfig.d("Getting image.");
                new DeliverImageTask(requestedWidth, requestedHeight, requestedStyle)
                        .execute(bytes);
                mData = null;
            } else {
                // Download failed; allow the image to be requested again.
                imageRequestInProgress = false;
            }
            super.onPostExecute(bytes);
        }
    }

    private class DeliverImageTask extends AsyncTask<byte[], Void, Bitmap> {
        private int requestedHeight;
        private int requestedWidth;
        private ImageStyle requestedStyle;

        public DeliverImageTask(int width, int height, ImageStyle style) {
            requestedHeight = height;
            requestedWidth = width;
            requestedStyle = style;
        }

        // Greatest common factor
        private int gcf(int a, int b) {
            while (b > 0) {
                int temp = b;
                b = a % b;// % is remainder
                a = temp;
            }
            return a;
        }

        /**
         * Runs after the bounds-only decode, when outWidth and outHeight hold the full image size.
         * The value set is a sample size: BitmapFactory keeps every Nth pixel, and values below 1
         * are treated as 1.
         */
        private void adjustOptionsToRequestedSize(BitmapFactory.Options options) {
            switch (requestedStyle) {
                case matchHeight: {
                    adjustOptionsForMatchHeight(options);
                    break;
                }
                case matchWidth: {
                    adjustOptionsForMatchWidth(options);
                    break;
                }
                case stretch: {
                    adjustOptionsForStretch(options);
                    break;
                }
            }
            SpheroVerseConfig.d(String.format("Set sample size: %d", options.inSampleSize));
        }

        private void adjustOptionsForMatchHeight(BitmapFactory.Options options) {
            final int originalHeight = options.outHeight;
            // Example: 1000 px high with 300 requested gives floor(3.33) = 3, leaving about 333 px
            // so resize only shrinks; a negative request gives a negative value, treated as 1.
            options.inSampleSize = (int) Math.floor(((double) originalHeight / requestedHeight));
        }

        private void adjustOptionsForMatchWidth(BitmapFactory.Options options) {
            final int originalWidth = options.outWidth;
            // Same rule for width: 1200 wide with 400 requested gives 3.
            options.inSampleSize = (int) Math.floor(((double) originalWidth / requestedWidth));
        }

        private void adjustOptionsForStretch(BitmapFactory.Options options) {
            // Samples by the dimension that exceeds its target by less. Example: 800x600 image,
            // 400x400 request: widthDiff 400, heightDiff 200, so height wins and the sample is
            // floor(600/400) = 1. Ties, or no positive smaller difference, leave the default
            // sample size.
            if ((requestedHeight >= 0) && (requestedWidth >= 0)) {
                final int originalHeight = options.outHeight;
                final int originalWidth = options.outWidth;

                int heightDiff = originalHeight - requestedHeight;
                int widthDiff = originalWidth - requestedWidth;

                if ((heightDiff < widthDiff) && (heightDiff > 0)) {
                    options.inSampleSize =
                            (int) Math.floor(((double) originalHeight / requestedHeight));
                } else if ((widthDiff < heightDiff) && (widthDiff > 0)) {
                    options.inSampleSize =
                            (int) Math.floor(((double) originalWidth / requestedWidth));
                }
            }
        }

        @Override
        protected Bitmap doInBackground(byte[]... bytes) {
            byte[] imageData = bytes[0];

            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);

            // Calculate inSampleSize
            adjustOptionsToRequestedSize(options);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;

            // This decode reads the pixels with the sample size, and options.outWidth/outHeight
            // now hold the sampled size that resize uses.
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
            // Bytes that are no image give no bitmap; nothing is delivered for them.
            if (bitmap == null) {
                return null;
            }

            SpheroVerseConfig.d(String.format("Requested size (w x h): %d x %d", requestedWidth,
                    requestedHeight));
            SpheroVerseConfig.d(String.format("Image size     (w x h): %d x %d", options.outWidth,
                    options.outHeight));

            bitmap = resize(bitmap, options.outWidth, options.outHeight);

            SpheroVerseConfig.d(
                    String.format("Cropped size   (w x h): %d x %d", bitmap.getWidth(),
                            bitmap.getHeight()));
            return bitmap;
        }

        private Bitmap resize(Bitmap inBitmap, int currentWidth, int currentHeight) {
            Bitmap toReturn;
            // A negative width or height, as from requestImage(), returns the sampled bitmap
            // unscaled.
            if ((requestedHeight < 0) || (requestedWidth < 0)) {
                toReturn = inBitmap;

            } else {
                Matrix matrix = new Matrix();
                float scale;
                switch (requestedStyle) {
                    case matchHeight: {
                        // Scales to the requested height; if the width would then exceed the
                        // target, the middle is cropped. Example: 800x400 bitmap, 200x200 request:
                        // scale 0.5 gives 400 wide, so cropWidth takes the middle 400x400 source
                        // pixels and scales them to 200x200.
                        scale = (float) requestedHeight / (float) currentHeight;
                        if ((currentWidth * scale) > requestedWidth) {
                            matrix.setScale(scale, scale);
                            toReturn = cropWidth(inBitmap, currentWidth,
                                    (int) (requestedWidth / scale), (int) (requestedHeight / scale),
                                    matrix);
                        } else {
                            // Otherwise the result is narrower than requested and is returned
                            // without padding.
                            toReturn = Bitmap.createScaledBitmap(inBitmap,
                                    (int) (currentWidth * scale), requestedHeight, true);
                            // createScaledBitmap may return the source itself when the size is
                            // unchanged, and recycling it then would ruin the result.
                            if (toReturn != inBitmap) {
                                inBitmap.recycle();
                                System.gc();
                            }
                        }
                        break;
                    }
                    case matchWidth: {
                        // Mirror of matchHeight: scale to the width and crop extra height from the
                        // middle.
                        scale = (float) requestedWidth / (float) currentWidth;
                        if ((currentHeight * scale) > requestedHeight) {

                            matrix.setScale(scale, scale);
                            toReturn = cropHeight(inBitmap, currentHeight,
                                    (int) (requestedHeight / scale), (int) (requestedWidth / scale),
                                    matrix);
                        } else {
                            toReturn = Bitmap.createScaledBitmap(inBitmap, requestedWidth,
                                    (int) (currentHeight * scale), true);
                            if (toReturn != inBitmap) {
                                inBitmap.recycle();
                                System.gc();
                            }
                        }
                        break;
                    }
                    case stretch: {
                        toReturn = Bitmap.createScaledBitmap(inBitmap, requestedWidth,
                                requestedHeight, true);
                        if (toReturn != inBitmap) {
                            inBitmap.recycle();
                            System.gc();
                        }
                        break;
                    }
                    default:
                        toReturn = null;
                }
            }
            return toReturn;
        }

        private Bitmap cropWidth(Bitmap inBitmap, int tooBigWidth, int scaledWidth,
                                 int scaledHeight, Matrix matrix) {
            // Width is too big.
            int startingX = (tooBigWidth - scaledWidth) / 2;

            Bitmap toReturn = Bitmap.createBitmap(inBitmap, startingX, 0, scaledWidth,
                    scaledHeight, matrix, true);
            if (toReturn != inBitmap) {
                inBitmap.recycle();
            }
            System.gc();
            return toReturn;
        }

        private Bitmap cropHeight(Bitmap inBitmap, int tooBigHeight, int scaledHeight,
                                  int scaledWidth, Matrix matrix) {
            // Height is too big.
            int startingY = (tooBigHeight - scaledHeight) / 2;

            Bitmap toReturn = Bitmap.createBitmap(inBitmap, 0, startingY, scaledWidth,
                    scaledHeight, matrix, true);
            if (toReturn != inBitmap) {
                inBitmap.recycle();
            }
            System.gc();
            return toReturn;
        }

        /**
         * Runs on the main thread; the listener gets only non-null bitmaps, but the flag is
         * cleared either way so a later request can start.
         */
        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                deliverBitmap(result);
            }
            imageRequestInProgress = false;
            mData = null;
        }
    }
}
