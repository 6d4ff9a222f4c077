/*
 * Compresses, scales, crops, watermarks, decodes and saves Android bitmaps, all through static
 * methods with no shared state beyond constants. The size-targeting paths search for a JPEG
 * quality or an output width whose encoded length lands near a byte limit. Within one call they
 * reuse a single ByteArrayOutputStream, so whatever attempt ran last is what comes back. Saving
 * goes through saveBitmap or writeBytes, and saveBitmap tries a native JPEG encoder first.
 * Cropping funnels through cropBitmapImpl, which centre-crops to the target aspect ratio,
 * optionally rescales and optionally masks to a circle; decodeSampledBitmap and limitBitmapSize
 * reuse it to cap the longer side.
 */
package com.lemon.faceu.common.bitmap;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.Base64;

import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lm.camerabase.utils.TJpegUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

    /**
     * Uses a default 5 KB slack above bytesLimit; compressBitmapToRange does the actual search.
     */
    public static byte[] compressBitmap(Bitmap bmp, Bitmap.CompressFormat mime, int bytesLimit) {
        return compressBitmapToRange(bmp, mime, bytesLimit, 5 * 1024);
    }

    /**
     * Aims for at most bytesLimit + range bytes. Bitmaps 100 px wide or narrower are encoded once
     * at quality 100 with no size check. Wider non-PNG bitmaps first get a quality search; if that
     * fails, or the format is PNG, a width search at fixed quality 30 runs. The last attempt is
     * returned whatever its size, so the result can still exceed the limit.
     */
    public static byte[] compressBitmapToRange(Bitmap bmp, Bitmap.CompressFormat mime,
                                               int bytesLimit, int range) {
        int length = 0;
        ByteArrayOutputStream ops = new ByteArrayOutputStream();
        byte[] byteArray;
        if (bmp.getWidth() > 100) {
            if (Bitmap.CompressFormat.PNG != mime) {
                int options = 100;
                int start = 30;

                // Bisects quality between 30 and 100. With a non-negative range, a miss means
                // length > bytesLimit + range, which is also > bytesLimit, so the upper bound
                // shrinks each time. The qualities tried are 65, 47, 38, 34, 32, 31, after which
                // the bounds differ by one.
                while (((options - start) > 1)) {
                    int average = (options + start) / 2;
                    ops.reset();
                    bmp.compress(mime, average, ops);
                    length = ops.toByteArray().length;
                    Logger.d(TAG, "options: %d, length: %d", average, length / 1024);
                    // The success test includes the slack, so a result up to range bytes over
                    // bytesLimit is accepted.
                    if (length <= (bytesLimit + range)) {
                        break;
                    }
                    if (length > bytesLimit) {
                        options = average;
                        continue;
                    }
                    start = average;
                }

                // Re-checks because the loop can also end by running out of bounds; a non-fitting
                // last attempt falls through to the width search, which reuses ops.
                if (length <= (bytesLimit + range)) {
                    byteArray = ops.toByteArray();
                    StringUtils.closeQuietly(ops);
                    return byteArray;
                }
            }

            int minSize = COMPRESS_MIN_SIZE;
            int start = minSize;
            // The upper bound makes the first midpoint, (100 + 2w - 100) / 2, equal the original
            // width w, so the first pass compresses the unscaled bitmap at quality 30. Example: w
            // = 1000 gives start 100, end 1900, first average 1000.
            int end = bmp.getWidth() * 2 - minSize;
            int initWidth = bmp.getWidth();
            Bitmap destBitmap = bmp;

            // 按宽度二分查找，每次在上一次缩放结果的基础上继续缩放
            while ((end - start) > 1) {
                int average = (start + end) / 2;

                // Height follows the current bitmap's aspect ratio, rounded down by integer
                // division.
                int size = destBitmap.getHeight() * average / destBitmap.getWidth();

                // Skips the scale call when the width is unchanged, which is always the case on
                // the first pass.
                if (average != destBitmap.getWidth()) {
                    destBitmap = Bitmap.createScaledBitmap(destBitmap, average, size, true);
                }
                ops.reset();
                destBitmap.compress(mime, 30, ops);
                length = ops.toByteArray().length;
                Logger.d(TAG, "width: %d, height: %d, size: %d", average, size, length);

                // Stops when the output is over the limit by less than range, or when the width is
                // within 5 px of the 100 px floor. An output at or under the limit does not stop
                // the search; it raises start to look for a wider result.
                if (((length > bytesLimit) && ((length - bytesLimit) < range)) || Math.abs((average - minSize)) < 5) {
                    break;
                }
                // A fitting size raises the lower bound and keeps the old upper bound, while a
                // too-large size makes the current width the new upper bound. Either way the upper
                // bound is clamped to the original width. Example with w = 1000 and the first pass
                // fitting: start becomes 1000 and end becomes min(1900, 1000) = 1000, so the loop
                // ends after one pass.
                if (length <= bytesLimit) {
                    start = average;
                    average = end;
                }
                if (average > initWidth) {
                    average = initWidth;
                }
                end = average;
            }

            // Returns whichever attempt ran last, which may be above or below bytesLimit.
            byteArray = ops.toByteArray();
            StringUtils.closeQuietly(ops);
            return byteArray;
        } else {
            // The small-width branch ignores bytesLimit entirely.
            bmp.compress(mime, 100, ops);
            byteArray = ops.toByteArray();
            return byteArray;
        }
    }

    public static boolean compressAndSave(Bitmap.CompressFormat mime, Bitmap bmp, File tempFileName) {
        boolean retVal = false;

        if (bmp != null && tempFileName != null) {
            // Targets 300 KB with the default 5 KB slack; returns false if either argument is null
            // or the write fails.
            byte[] buff = compressBitmap(bmp, mime, 300 * 1024);
            retVal = writeBytes(buff, tempFileName);
        } else {
            Logger.e("BitmapUtil", "bmp or file is null");
        }

        return retVal;
    }

    public static boolean saveAsJpeg(Bitmap bmp, File fileName) {
        return saveBitmap(bmp, fileName, CompressFormat.JPEG);
    }

    public static boolean saveBitmap(Bitmap bmp, File fileName, CompressFormat mime) {
        boolean result = true;
        if (bmp == null || fileName == null) {
            Logger.e("BitmapUtil", "bmp or file is null");
            return false;
        }

        // The native encoder is tried only for JPEG from an ARGB_8888 bitmap, and only a return of
        // 0 counts as success. Any other format, config or return value sets result to false, and
        // the Bitmap.compress fallback below writes the file instead.
        if (((CompressFormat.JPEG == mime) &&
                (Bitmap.Config.ARGB_8888 == bmp.getConfig())
                && (0 == TJpegUtils.compress(bmp, 100, fileName.getAbsolutePath())))) {
        } else {
            result = false;
        }

        if (!result) {
            ByteArrayOutputStream ops = new ByteArrayOutputStream();
            // The fallback encodes at quality 100 into memory before writing, so the whole encoded
            // image is held in memory at once.
            bmp.compress(mime, 100, ops);
            result = writeBytes(ops.toByteArray(), fileName);
        }

        return result;
    }

    /**
     * Overwrites the file in full and returns false only on IOException, after logging; the stream
     * is closed in every case.
     */
    public static boolean writeBytes(byte[] buff, File fileName) {
        boolean result = true;
        FileOutputStream fops = null;
        try {
            fops = new FileOutputStream(fileName);
            fops.write(buff);
            fops.flush();
        } catch (IOException e) {

            if (fileName == null) {
                Logger.e(TAG, "save file error for file is null", e);
            } else {
                Logger.e(TAG, "save file error:" + fileName.getAbsolutePath(), e);
            }

            result = false;
        } finally {
            StringUtils.closeQuietly(fops);
        }
        return result;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, double newWidth,
                                     double newHeight) {
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // Scales each axis independently to newWidth by newHeight, so the aspect ratio changes
        // when the two ratios differ.
        matrix.postScale((float) newWidth / width, (float) newHeight / height);
        return createBitmap(bitmap, 0, 0, (int) width, (int) height, matrix, true);
    }

    public static Bitmap fitBitmap(Bitmap bitmap, double newWidth, double newHeight) {
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        Matrix matrix = new Matrix();

        // Taking the smaller ratio fits the result inside the box with its aspect kept. Example:
        // 400x200 into 100x100 gives scaleX 0.25 and scaleY 0.5, so scale is 0.25 and the result
        // is 100x50.
        float scaleX = (float) newWidth / width;
        float scaleY = (float) newHeight / height;
        float scale = Math.min(scaleX, scaleY);

        matrix.postScale(scale, scale);

        return createBitmap(bitmap, 0, 0, (int) width, (int) height, matrix, true);
    }

    public static Bitmap createBitmap(Bitmap b, int x, int y, int w, int h, Matrix m, boolean f) {
        Bitmap retBmp = null;
        try {
            retBmp = Bitmap
                    .createBitmap(b, 0, 0, w, h, m, true);
        } catch (OutOfMemoryError e) {
            // On OutOfMemoryError this retries once after GC; a second failure is thrown to the
            // caller.
            System.gc();
            // Runs pending finalizers after the GC hint so memory they hold can be reclaimed
            // before the retry.
            System.runFinalization();
            retBmp = Bitmap
                    .createBitmap(b, 0, 0, w, h, m, true);
        }
        return retBmp;
    }

    public static Bitmap cropBitmap(Bitmap source, boolean filter, int targetWidth, int targetHeight) {
        return cropBitmapSafe(source, filter, false, targetWidth, targetHeight);
    }

    /**
     * If cropping runs out of memory the error is swallowed, and the caller gets the original
     * source bitmap back unchanged.
     */
    public static Bitmap cropBitmapSafe(Bitmap source, boolean filter, boolean circle, int targetWidth, int targetHeight) {
        Bitmap bitmap = source;
        try {
            bitmap = cropBitmapImpl(source, filter, circle, targetWidth, targetHeight);
        } catch (OutOfMemoryError e) {

        }
        return bitmap;
    }

    /**
     * Centre-crops source to the targetWidth:targetHeight aspect ratio. If filter is set it then
     * scales to exactly that size, and if circle is set it masks the result to a circle. A null
     * source returns null.
     */
    private static Bitmap cropBitmapImpl(Bitmap source, boolean filter, boolean circle, int targetWidth, int targetHeight) {
        Bitmap desBmp = null;
        if (source == null) {
            Logger.e(TAG, "can't crop a null bitmap");
            return null;
        }

        int initWidth = source.getWidth();
        int initHeight = source.getHeight();
        Logger.d(TAG, "crop bitmap, not need crop? " + (initWidth * targetHeight == initHeight * targetWidth));
        // Compares ratios by cross-multiplying integers, so no rounding enters the equality test.
        // Example: 1080x1920 against 540x960 gives 1080*960 = 1920*540 = 1036800, so the source is
        // used as is.
        if (initWidth * targetHeight == initHeight * targetWidth) {
            // 如果图片比例等于目标比例， 则不需要裁剪
            desBmp = source;
        } else if ((initWidth >= targetWidth && initHeight <= targetHeight)
                || (initHeight >= targetHeight && initWidth >= targetWidth
                && 1.0 * initHeight / initWidth < 1.0 * targetHeight / targetWidth)
                || (initHeight <= targetHeight && 1.0 * initHeight / targetHeight < 1.0
                * initWidth / targetWidth)) {
            // 图片比目标比例更宽，裁掉左右两侧，保留中间部分
            int width = initHeight * targetWidth / targetHeight;
            // Example: 1920x1080 for a 500x500 target keeps width 1080*500/500 = 1080, starting at
            // x = (1920 - 1080) / 2 = 420.
            desBmp = Bitmap.createBitmap(source, (initWidth - width) / 2, 0, width, initHeight, null, false);
        } else if ((initWidth <= targetWidth && initHeight >= targetHeight)
                || (initHeight >= targetHeight && initWidth >= targetWidth
                && 1.0 * initHeight / initWidth > 1.0 * targetHeight / targetWidth)
                || (initWidth <= targetWidth && initHeight <= targetHeight
                && 1.0 * initHeight / initWidth > 1.0 * targetHeight / targetWidth)) {
            // 图片比目标比例更高，裁掉上下两侧，保留中间部分
            int height = targetHeight * initWidth / targetWidth;
            // Example: 1080x1920 for a 500x500 target keeps height 500*1080/500 = 1080, starting
            // at y = (1920 - 1080) / 2 = 420.
            desBmp = Bitmap.createBitmap(source, 0, (initHeight - height) / 2, initWidth, height, null, false);
        }

        // 需要时进行缩放
        if (filter) {
            // With filter false the crop keeps the source resolution; only its aspect ratio
            // matches the target.
            desBmp = Bitmap.createScaledBitmap(desBmp, targetWidth, targetHeight, true);
        }

        if (circle && desBmp != null) {
            Bitmap output = Bitmap.createBitmap(desBmp.getWidth(), desBmp.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, desBmp.getWidth(), desBmp.getHeight());
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            canvas.drawARGB(0, 0, 0, 0);
            // The circle is centred with radius half the width, so for a non-square result its
            // size is set by the width alone.
            canvas.drawCircle(desBmp.getWidth() / 2, desBmp.getHeight() / 2, desBmp.getWidth() / 2, paint);
            // SRC_IN keeps bitmap pixels only where the circle was painted; everything else stays
            // at the transparent fill from drawARGB.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(desBmp, rect, rect, paint);
            desBmp = output;
        }

        Logger.d(TAG, "createScaleBitmap targetWidth: " + targetWidth + " targetHeight: " + targetHeight);
        return desBmp;
    }

    /**
     * Corner codes accepted as pos by drawWatermark. Any other value places the unrotated mark at
     * the top-left corner with no padding.
     */
    private static final int WATER_MARK_LEFT_TOP = 0, WATER_MARK_LEFT_BOTTOM = 1,
            WATER_MARK_RIGHT_BOTTOM = 2, WATER_MARK_RIGHT_TOP = 3;

    /**
     * Paints bitmap into a new ARGB_8888 bitmap of the same size and draws a scaled, rotated mark
     * in one corner of it.
     */
    public static Bitmap drawWatermark(Bitmap bitmap, Bitmap mark, int pos) {
        Bitmap icon = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        Paint paint = new Paint();
        canvas.drawBitmap(bitmap, 0, 0, null);

        int w = mark.getWidth(), h = mark.getHeight();

        //set the scale size
        int resizedHeight = (int) (bitmap.getWidth() * 0.16533333f);
        // Keeps the mark's aspect ratio: with the matrix below, the scaled mark is resizedHeight
        // pixels wide and resizedWidth pixels tall. Example: a 1000 px base gives resizedHeight =
        // (int)(1000 * 0.16533333) = 165, and a 200x100 mark then gets resizedWidth = 100*165/200
        // = 82.
        int resizedWidth = mark.getHeight() * resizedHeight / mark.getWidth();

        //create the matrix object
        Matrix matrix = new Matrix();
        //resize the bit map
        matrix.setScale((float) resizedHeight / w, (float) resizedWidth / h);

        // Padding from the edges is 4% of the base width, for example 40 px on a 1000 px base.
        int paddingXY = (int) (bitmap.getWidth() * 0.04f);

        float posX = 0, posY = 0;

        // Offsets use the mark's size after rotation. A quarter turn (-90 or -270) swaps its width
        // and height, so RIGHT_BOTTOM subtracts resizedWidth horizontally, while the 0 and -180
        // cases keep resizedHeight as the width.
        switch (pos) {

            case WATER_MARK_LEFT_BOTTOM:
                posY = bitmap.getHeight() - resizedWidth - paddingXY;
                matrix.postRotate(0);
                posX = paddingXY;
                break;

            case WATER_MARK_LEFT_TOP:
                posX = paddingXY;
                posY = paddingXY;
                matrix.postRotate(-270);
                break;

            case WATER_MARK_RIGHT_BOTTOM:
                posX = bitmap.getWidth() - resizedWidth - paddingXY;
                posY = bitmap.getHeight() - resizedHeight - paddingXY;
                matrix.postRotate(-90);
                break;

            case WATER_MARK_RIGHT_TOP:
                posX = bitmap.getWidth() - resizedHeight - paddingXY;
                matrix.postRotate(-180);
                posY = paddingXY;
                break;
            default:
                posX = 0;
                posY = 0;
                break;
        }

        // Bitmap.createBitmap with a rotating matrix returns the rotated mark's bounding box,
        // which lets the offsets above treat it as an upright rectangle.
        mark = Bitmap.createBitmap(mark, 0, 0, w, h, matrix, true);

        canvas.drawBitmap(mark, posX, posY, paint);
        return icon;
    }

    /**
     * Reads only the bounds first. A file within sizeLimit on both sides is decoded again in full
     * with no sampling. A larger one is subsampled and, if crop is set, scaled so its longer side
     * equals sizeLimit. Returns null when the sampled decode fails.
     */
    public static Bitmap decodeSampledBitmap(String filePath, int sizeLimit, boolean crop) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        int width = options.outWidth;
        int height = options.outHeight;

        if (width > sizeLimit || height > sizeLimit) {
            int sampleSize;
            if (width >= height) {
                // Integer division rounds down, so the sampled image is usually still above
                // sizeLimit and the crop step does the final resize. Example: 4000x3000 with limit
                // 1080 gives sampleSize 3.
                sampleSize = width / sizeLimit;
            } else {
                sampleSize = height / sizeLimit;
            }

            if (sampleSize <= 0) {
                sampleSize = 1;
            }

            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            Bitmap bmp = BitmapFactory.decodeFile(filePath, options);

            if (bmp == null) {
                return null;
            }

            if (crop) {
                width = bmp.getWidth();
                height = bmp.getHeight();

                int limitWidth;
                int limitHeight;
                if (width >= height) {
                    limitWidth = sizeLimit;
                    // The target keeps the decoded ratio with the longer side set to sizeLimit, so
                    // cropBitmap mostly just rescales. Example: a decoded 2160x1620 with limit
                    // 1080 gives 1080 by 1620 / 2.0 = 810, and 2160*810 equals 1620*1080, so there
                    // is no crop, only scaling.
                    limitHeight = (int) (height / ((float) width / sizeLimit));
                } else {
                    limitWidth = (int) (width / ((float) height / sizeLimit));
                    limitHeight = sizeLimit;
                }
                bmp = cropBitmap(bmp, true, limitWidth, limitHeight);
            }

            return bmp;
        }

        return BitmapFactory.decodeFile(filePath);
    }

    /**
     * Uses the same aspect-keeping target as decodeSampledBitmap's crop step, on an in-memory
     * bitmap. A null bitmap, or one already within sizeLimit, is returned as given.
     */
    public static Bitmap limitBitmapSize(Bitmap bmp, int sizeLimit) {
        if (bmp == null) {
            return null;
        }

        int width = bmp.getWidth();
        int height = bmp.getHeight();

        if (sizeLimit < width || sizeLimit < height) {

            int limitWidth;
            int limitHeight;

            if (width >= height) {
                limitWidth = sizeLimit;
                limitHeight = (int) (height / ((float) width / sizeLimit));
            } else {
                limitWidth = (int) (width / ((float) height / sizeLimit));
                limitHeight = sizeLimit;
            }

            bmp = cropBitmap(bmp, true, limitWidth, limitHeight);
        }

        return bmp;
    }

    /**
     * quality is compared against encoded byte lengths, not used as a JPEG quality. The search
     * bisects quality as compressBitmapToRange does, with a fixed 5 KB slack. It never reduces
     * width and returns the last attempt even when none fits.
     */
    public static byte[] compressJpegUnderSize(Bitmap bmp, int quality) {
        int length = 0;

        ByteArrayOutputStream ops = new ByteArrayOutputStream();

        int options = 100;
        int start = 30;

        while ((options - start) > 1) {
            int average = (options + start) / 2;
            ops.reset();
            bmp.compress(CompressFormat.JPEG, average, ops);
            length = ops.toByteArray().length;
            Logger.d(TAG, "options: %d, length: %d", average, length / 1024);

            if (length <= (quality + 5 * 1024)) {
                break;
            }

            if (length > quality) {
                options = average;
                continue;
            }

            start = average;
        }

        byte[] byteArray = ops.toByteArray();
        StringUtils.closeQuietly(ops);

        return byteArray;
    }

    /**
     * Rewrites the image file in place as JPEG, aiming for 310 KB or less; files already at or
     * under that size are left untouched.
     */
    public static void compressImageFile(File path) {
        if (path.length() <= (310 * 1024)) {
            Logger.d(TAG, "compressBmpBelow300K file.length: " + path.length() + " below 300k");
            return;
        }

        //解析大小
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        Bitmap bmp = BitmapFactory.decodeFile(path.getAbsolutePath(), options);
        int w = options.outWidth;
        int h = options.outHeight;
        int size = 1;
        // Halves both sides while both are at least 1024, doubling the sample size each time.
        // Example: 4000x3000 becomes 2000x1500, then 1000x750, giving inSampleSize 4.
        while (w >= 1024 && h >= 1024) {
            w = w >> 1;
            h = h >> 1;
            size = size << 1;
        }

        //decode with size
        Logger.d(TAG, "compressBmpBelow300K Resize: " + size);
        options.inJustDecodeBounds = false;
        options.inSampleSize = size;

        bmp = BitmapFactory.decodeFile(path.getAbsolutePath(), options);

        int quality = 95;
        ByteArrayOutputStream out;

        //保存文件
        try {

            // Tries quality 95, 85, ..., 5 and stops at the first output of 310 KB or less; if
            // even quality 5 is too big, that last output is written anyway.
            while (true) {
                out = new ByteArrayOutputStream();
                Logger.d(TAG, "Quality: " + quality);

                bmp.compress(CompressFormat.JPEG, quality, out);
                Logger.d(TAG, "Size: " + out.size());
                // Closing a ByteArrayOutputStream has no effect, so size() and toByteArray() stay
                // valid afterwards.
                out.close();
                if (out.size() <= (310 * 1024)) {
                    break;
                }

                if (quality < 10) {
                    break;
                }

                quality -= 10;
            }

            byte[] buff = out.toByteArray();
            // Orientation is read before the file is overwritten, because the bytes from
            // Bitmap.compress carry no EXIF data. It is written back afterwards so the image still
            // displays the right way up.
            ExifInterface e0ld = new ExifInterface(path.getAbsolutePath());

            String orientation = e0ld.getAttribute(ExifInterface.TAG_ORIENTATION);
            FileOutputStream fops = new FileOutputStream(path);

            fops.write(buff);
            fops.flush();
            fops.close();

            if (orientation != null) {
                ExifInterface eNew = new ExifInterface(path.getAbsolutePath());
                eNew.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
                eNew.saveAttributes();
            }

        } catch (Exception e) {
            // Any failure is only logged, including a null bitmap from a failed decode; a failure
            // before the write leaves the original file in place.
            Logger.e("BitmapUtil", "Error on saving file");
        }
    }

    /**
     * 将位图文件保存为PNG格式的图片
     *
     * @param bitmap   原位图
     * @param fileName 保存的文件名
     */
    public static boolean saveBitmapAsPng(Bitmap bitmap, String fileName) {
        if (bitmap == null || StringUtils.isEmpty(fileName)) {
            return false;
        }

        boolean saveResult = false;
        File file = new File(fileName);
        // An existing file is deleted and missing parent directories are created before writing.
        if (file.exists()) {
            file.delete();
        }

        File parentFile = new File(file.getParent());
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 90 does not change the output; success
            // here means no IOException was thrown.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.flush();
            saveResult = true;
            Logger.i(TAG, "已经保存");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            StringUtils.closeQuietly(fos);
        }

        return saveResult;
    }

    /**
     * 将 data URI 形式的 base64 字符串解码为位图
     *
     * @param base64Bitmap data:image/jpeg;base64,xxxxxx, 解码的是逗号之后的xxxx部分
     * @return bitmap
     */
    public static Bitmap decodeBase64Bitmap(String base64Bitmap) {
        Bitmap bitmap = null;
        try {
            // Decodes only the part between the first and any second comma. Input without a comma,
            // null input and invalid Base64 all throw here, and the catch turns each into a null
            // result.
            byte[] bytes = Base64.decode(base64Bitmap.split(",")[1], Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private static final String TAG = "BitmapUtil";
    /**
     * Smallest width the width search in compressBitmapToRange starts from; that search stops once
     * it comes within 5 px of it.
     */
    private static final int COMPRESS_MIN_SIZE = 100;

}
