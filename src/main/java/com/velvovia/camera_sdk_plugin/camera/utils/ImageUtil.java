/*
 * Static helpers for camera images: decoding and saving bitmaps, resizing them in memory, through
 * Glide, or with EXIF rotation applied, and storing a rotation as JSON in the EXIF image
 * description. compressImageByPath reads only the image bounds, works out a target size and hands
 * decoding and scaling to the Glide-based resizeImageByPath. writeOrientationToImageFile and
 * getImageFileOrientation work as a pair, one writing {"rotation":n} into the description tag and
 * the other parsing it back, with 0 when absent. The class keeps no state; the remaining helpers
 * turn packed RGB bytes into JPEG and read a whole file into a byte array.
 */
package com.velvovia.camera_sdk_plugin.camera.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageUtil {

    /**
     * 加载图片
     */
    public static Bitmap loadBitmap(String path) {
        // BitmapFactory.decodeFile returns null when the file is missing or is not a decodable
        // image.
        return BitmapFactory.decodeFile(path);
    }

    /**
     * 保存图片，路径含.png时保存为PNG，否则保存为JPEG
     */
    public static boolean saveImage(Bitmap bitmap, String filePath) {
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath))) {
            // The test is a substring match anywhere in the path, so a path such as a.png.jpg is
            // written as PNG.
            if (filePath.contains(".png") || filePath.contains(".PNG")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            } else {
                // PNG is lossless and ignores the quality value; for JPEG, 100 gives the highest
                // quality and largest file.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            }
            bos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // True means the stream opened, was written and was flushed without an IOException; the
        // value returned by compress is not consulted.
        return true;
    }

    /**
     * 拉伸到指定宽高
     */
    public static Bitmap resizeImage(Bitmap bitmap, int w, int h) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // Each axis scales on its own, so the aspect ratio is not kept: 400x200 resized to 100x100
        // uses factors 0.25 and 0.5.
        float scaleWidth = ((float) w) / bitmapWidth;
        float scaleHeight = ((float) h) / bitmapHeight;
        Matrix m = new Matrix();
        m.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, m, true);
    }


    public static Bitmap resizeImageByPath(Context context, String path, int width, int height) {
        try {
            // get() blocks until Glide finishes, so this cannot run on the main thread; skipping
            // both caches makes a changed file at the same path decode again. Any failure returns
            // null.
            return Glide.with(context).asBitmap().load(new File(path)).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).submit(width, height).get();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when minSide is 0 or less, or when the image already fits and shouldZoomImage
     * is false.
     */
    public static Bitmap compressImageByPath(Context context, String path, int minSide, boolean shouldZoomImage) {
        if (minSide > 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the dimensions are read here, so no pixel memory is allocated for this first
            // pass.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            double width = options.outWidth;
            double height = options.outHeight;
            Log.d("ImageUtil", "compressImageByPath width:" + width + " height:" + height);
            if (width > minSide || height > minSide) {
                // The larger ratio wins, so the longer side lands on minSide: 4000x3000 with
                // minSide 1000 gives scale 4 and a 1000x750 target.
                double scale = Math.max(width / minSide, height / minSide);
                return resizeImageByPath(context, path, (int) (width / scale), (int) (height / scale));
            } else if (shouldZoomImage) {
                // Requests the original size, so the image is decoded through Glide without
                // shrinking.
                return resizeImageByPath(context, path, (int) width, (int) height);
            }
        }
        return null;
    }

    /**
     * Decodes the full image with BitmapFactory, applies the EXIF rotation and then forces the
     * result to exactly w by h.
     */
    public static Bitmap resizeImageByPath(String path, int w, int h) {
        try {
            int rotation = 0;
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Orientation values other than these four, such as mirrored ones, leave rotation at
            // 0.
            if(orientation == ExifInterface.ORIENTATION_NORMAL){
                rotation = 0;
            }else if(orientation == ExifInterface.ORIENTATION_ROTATE_90){
                rotation = 90;
            }else if(orientation == ExifInterface.ORIENTATION_ROTATE_180){
                rotation = 180;
            }else if(orientation == ExifInterface.ORIENTATION_ROTATE_270){
                rotation = 270;
            }
            Bitmap srcBitmap = loadBitmap(path);
            int bitmapWidth = srcBitmap.getWidth();
            int bitmapHeight = srcBitmap.getHeight();
            float scaleWidth = ((float) w) / bitmapWidth;
            float scaleHeight = ((float) h) / bitmapHeight;
            Matrix m = new Matrix();
            m.postScale(scaleWidth, scaleHeight);
            // Scaling comes before rotation, so at 90 or 270 degrees the bitmap here becomes h by
            // w; for 4000x3000 with w 800 and h 600 that is 600x800, which createScaledBitmap then
            // stretches to 800x600.
            m.postRotate(rotation);
            srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), m, true);
            srcBitmap = Bitmap.createScaledBitmap(srcBitmap, w, h, true);
            return srcBitmap;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 将图片等比例缩放到最大边不超过maxSide px
     *
     * @param bitmap  bitmap对象
     * @param maxSide 允许的最大边长
     */
    public static Bitmap scaleImage(Bitmap bitmap, double maxSide) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        double scale = 1;
        // Images already within maxSide keep scale 1 and are passed to resizeImage at their own
        // size.
        if (width > maxSide || height > maxSide) {
            double maxCurrentSide = Math.max(width, height);
            // Dividing both sides by this ratio keeps the aspect ratio: 3000x2000 with maxSide
            // 1500 gives scale 2 and 1500x1000; the int casts truncate fractions.
            scale = maxCurrentSide / maxSide;
        }
        return resizeImage(bitmap, (int) (width / scale), (int) (height / scale));
    }

    public static String getImageFileDescriptionInfo(String imagePath) {
        String description = "";
        try {
            ExifInterface exifInterface = new ExifInterface(imagePath);
            description = exifInterface.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION);
            // A missing tag and an unreadable file both yield an empty string rather than null.
            if(description == null) description = "";
        } catch (IOException e) {
            e.printStackTrace();
        }
        return description;
    }

    public static void writeDesToImageFile(String imagePath, String orientationJson){
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            exif.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, orientationJson);
            // saveAttributes writes the tag back into the file, replacing any description,
            // including one stored by writeOrientationToImageFile.
            exif.saveAttributes();
            Log.d("ImageUtil", "writeOrientationToImageFile: " + orientationJson);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static int getImageFileOrientation(String imagePath) {
        int rotate = 0;
        try {
            String description = new ExifInterface(imagePath).getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION);
            // This expects the description format written by writeOrientationToImageFile, such as
            // {"rotation":90}. An image without it, or with another description, has rotation 0.
            if (description == null) {
                return rotate;
            }
            // A description that is not JSON, or lacks the rotation key, raises JSONException and
            // leaves rotate at 0.
            JSONObject desObject = new JSONObject(description);
            rotate = (int) desObject.get("rotation");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rotate;
    }

    public static int writeOrientationToImageFile(String imagePath, int rotation){
        try {
            JSONObject desObject = new JSONObject();
            desObject.put("rotation", rotation);
            ExifInterface exif = new ExifInterface(imagePath);
            exif.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, desObject.toString());
            exif.saveAttributes();
            Log.d("ImageUtil", "writeOrientationToImageFile: " + desObject.toString());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // Returns the given rotation whether or not the write succeeded, because an IOException is
        // only logged.
        return rotation;
    }

    public static byte[] convertRGBToJPEGData(byte[] rgb, int rgbWidth, int rgbHeight) {
        int[] colors = new int[rgbWidth * rgbHeight];
        for (int i = 0; i < colors.length; i++) {
            // rgb holds 3 bytes per pixel in R, G, B order, row by row, and needs at least
            // width*height*3 bytes; & 0xff maps signed bytes to 0-255, so bytes -1, 0, 0 become
            // pure red.
            colors[i] = Color.rgb(rgb[i * 3] & 0xff, rgb[i * 3 + 1] & 0xff, rgb[i * 3 + 2] & 0xff);
        }
        Bitmap bitmap = Bitmap.createBitmap(colors, rgbWidth, rgbHeight, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        return jpeg.toByteArray();
    }

    public static byte[] convertImageToByteArray(String path) {
        FileInputStream fis = null;
        byte[] buffer = null;
        try {
            fis = new FileInputStream(path);
            // The buffer is sized from available() and filled by a single read call; an
            // IOException returns null.
            int length = fis.available();
            buffer = new byte[length];
            fis.read(buffer);
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return buffer;
    }
}
