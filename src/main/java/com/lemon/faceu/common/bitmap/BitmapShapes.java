/*
 * Builds ARGB_8888 bitmaps of simple shapes with Canvas and Paint: circular masks, rings, solid
 * rectangles and dot grids. applyMask uses Placement to find a circle in the source, keeps only
 * that circle by multiplying with a white disc from createCircleBitmap, then lays the result over
 * a backdrop from cutoutOnColor so the area outside shows maskColor. createXorGrid combines
 * createColorRect and createCircleGrid with XOR to punch circles out of a solid fill. Intermediate
 * bitmaps made inside applyMask and createXorGrid are recycled, and the returned bitmap belongs to
 * the caller.
 */
package com.lemon.faceu.common.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

public class BitmapShapes {

    /**
     * (x, y) is the top-left of the circle's bounding square, not its centre; with r=50 and x=10
     * the centre lies at 60.
     */
    private static Bitmap createCircleBitmap(int bitmapW, int bitmapH, int r, int x, int y, int color) {
        Bitmap bitmap = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);

        canvas.drawCircle(x + r, y + r, r, paint);

        return bitmap;
    }

    /**
     * alignment 标志位: 0x10 两个方向居中, 0x20 水平居中, 0x40 垂直居中, 0x2 靠右, 0x8 靠下
     */
    public static class Placement {
        /**
         * The only constructor overwrites this default.
         */
        private int alignment = 5;
        private int offsetX;
        private int offsetY;

        public Placement(int left, int top, int alignment) {
            this.alignment = alignment;
            this.offsetX = left;
            this.offsetY = top;
        }

        /**
         * Centring flags place drawWidth in the middle, shifted by offsetX; flag 0x2 is tested
         * afterwards and wins, measuring offsetX inward from the right edge. With width 200,
         * drawWidth 100 and offsetX 10, centring gives 110 and right alignment gives 90; with
         * neither flag the result is offsetX.
         */
        public int computeX(int width, int drawWidth) {
            int x = offsetX;
            if ((alignment&0x10) == 0x10
                    || (alignment&0x20) == 0x20) {
                x = width / 2 + offsetX - drawWidth / 2;
            }

            if ((alignment&0x2) == 0x2) {
                x = width - offsetX - drawWidth;
            }
            return x;
        }

        /**
         * Same rule as computeX on the vertical axis: 0x10 or 0x40 centre, and 0x8 overrides them
         * to measure from the bottom.
         */
        public int computeY(int height, int drawHeight) {
            int y = offsetY;
            if ((alignment&0x10) == 0x10
                    || (alignment&0x40) == 0x40) {
                y = height / 2 + offsetY - drawHeight / 2;
            }
            if ((alignment&0x8) == 0x8) {
                y = height - offsetY - drawHeight;
            }
            return y;
        }
    }

    /**
     * 使用圆形蒙板对Bitmap进行蒙层
     */
    public static Bitmap applyMask(Bitmap raw, Placement pos, int radius, int maskColor, boolean keepOriginSize) {
        // size is the diameter, so radius 50 yields a 100 by 100 square.
        int size = radius * 2;
        int x = pos.computeX(raw.getWidth(), size);
        int y = pos.computeY(raw.getHeight(), size);

        // keepOriginSize picks between a full-size output and one cropped to the circle's square.
        Bitmap target = Bitmap.createBitmap(keepOriginSize ? raw.getWidth() : size, keepOriginSize ? raw.getHeight() : size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Canvas canvas = new Canvas(target);

        Rect src = new Rect(x, y, x + size, y + size);
        if (keepOriginSize) {
            canvas.drawBitmap(raw, 0.0f, 0.0f, paint);
        } else {
            // Source and destination rectangles are both size by size, so the crop is copied
            // without scaling.
            canvas.drawBitmap(raw, src, new Rect(0, 0, size, size), paint);
        }


        // In full-size mode the white disc sits at the placed (x, y); in crop mode it starts at
        // the origin and fills the square.
        Bitmap uprightMask = createCircleBitmap(
                keepOriginSize ? raw.getWidth() : size,
                keepOriginSize ? raw.getHeight() : size,
                radius, !keepOriginSize ? 0 : x, !keepOriginSize ? 0 : y, 0xffffffff);
        // MULTIPLY keeps pixels under the opaque white disc unchanged and turns pixels where the
        // mask is transparent fully transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        canvas.drawBitmap(uprightMask, 0.0f, 0.0f, paint);

        // Clearing the mode returns later draws to normal source-over blending.
        paint.setXfermode(null);

        Bitmap result = Bitmap.createBitmap(target.getWidth(), target.getHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(result);
        // The backdrop is maskColor everywhere except inside the disc, which is left transparent.
        Bitmap background = cutoutOnColor(uprightMask, maskColor);
        canvas.drawBitmap(background, 0, 0, paint);
        // Drawn over the backdrop, the circle's content fills the hole and maskColor shows around
        // it.
        canvas.drawBitmap(target, 0, 0, paint);

        uprightMask.recycle();
        background.recycle();
        target.recycle();

        return result;
    }

    /**
     * 将Bitmap不为空的部分抠成指定颜色
     * @param raw 被抠的图
     * @param maskColor 抠出来的背景色
     */
    public static Bitmap cutoutOnColor(Bitmap raw, int maskColor) {
        Bitmap out = Bitmap.createBitmap(raw.getWidth(), raw.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // The whole bitmap is filled first so that DST_OUT has something to remove.
        canvas.drawColor(maskColor);

        // DST_OUT scales the fill by one minus raw's alpha, so opaque parts of raw become holes
        // and semi-transparent edges fade.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        canvas.drawBitmap(raw, 0, 0, paint);
        return out;
    }

    /**
     * 创建一个指定颜色的圆环Bitmap
     * @param discRadius 按钮大小
     * @param canvasColor 底图背景色
     * @param imageColor 圆形底色
     * @param spaceSize 圆环外侧的留白大小
     * @param firstStrokeSize 比按钮大的圆环大小
     * @param firstStrokeColor 大圆环色
     * @param lastStrokeSize 紧贴按钮的小圆环大小
     * @param lastStrokeColor 紧贴按钮的小圆环颜色
     */
    public static Bitmap createRingBitmap(
            int discRadius,
            int canvasColor,
            int imageColor,
            int spaceSize,
            int firstStrokeSize,
            int firstStrokeColor,
            int lastStrokeSize,
            int lastStrokeColor) {
        // totalSize is the outer radius and the centre; discRadius 40, lastStrokeSize 4, spaceSize
        // 6 and firstStrokeSize 2 give 52, so a 104 by 104 bitmap.
        int totalSize = discRadius + lastStrokeSize + spaceSize + firstStrokeSize;
        Bitmap b = Bitmap.createBitmap(totalSize * 2, totalSize * 2, Bitmap.Config.ARGB_8888);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Canvas canvas = new Canvas(b);

        canvas.drawColor(canvasColor);

        paint.setColor(imageColor);
        canvas.drawCircle(totalSize, totalSize, discRadius, paint);
        if (lastStrokeSize > 0) {
            // A stroke is centred on its path, so this radius makes the inner ring span from
            // discRadius to discRadius plus lastStrokeSize.
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(lastStrokeColor);
            paint.setStrokeWidth(lastStrokeSize);
            canvas.drawCircle(totalSize, totalSize, discRadius + lastStrokeSize / 2, paint);
        }

        if (firstStrokeSize > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(firstStrokeColor);
            paint.setStrokeWidth(firstStrokeSize);
            // The outer ring starts where the inner ring ends, so spaceSize stays as blank margin
            // between the outer ring and the bitmap edge.
            canvas.drawCircle(totalSize, totalSize, discRadius + lastStrokeSize + firstStrokeSize / 2, paint);
        }
        return b;
    }

    public static Bitmap createColorRect(int width, int height, int color) {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Canvas canvas = new Canvas(bmp);
        paint.setColor(color);
        canvas.drawRect(0, 0, width, height, paint);
        return bmp;
    }

    public static Bitmap createCircleGrid(int col, int row, int width, int height, int color) {
        // Each cell is width/col by height/row and every circle sits at a cell centre; 300 by 200
        // with 3 columns and 2 rows gives radius 50 and centres at x 50, 150, 250 and y 50, 150. A
        // zero col or row throws ArithmeticException.
        int radius = Math.min(width / col, height / row) / 2;
        int paddingX = width / (col * 2);
        int paddingY = height / (row * 2);
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Canvas canvas = new Canvas(bmp);

        paint.setColor(color);
        int y = 0;
        for (int i = 0; i < row; i++) {
            for (int j = 0; j < col; j++) {
                canvas.drawCircle((width / col) * j + paddingX, y + paddingY, radius, paint);
            }
            // Rows advance by the integer cell height, so leftover pixels stay empty at the
            // bottom.
            y += height / row;
        }

        return bmp;
    }

    public static Bitmap createXorGrid(int col, int row, int width, int height, int color) {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Canvas canvas = new Canvas(bmp);
        Bitmap base = createColorRect(width, height, color);
        canvas.drawBitmap(base, 0.0f, 0.0f, paint);
        base.recycle();

        // XOR clears pixels where both the fill and a white circle are opaque, leaving circular
        // holes, while the fill survives where the grid is transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
        Bitmap grid = createCircleGrid(col, row, width, height, 0xffffffff);
        canvas.drawBitmap(grid, 0.0f, 0.0f, paint);
        grid.recycle();

        return bmp;
    }
}
