/*
 * Builds a filter from an effect folder. The constructor swaps each shader argument for the text
 * of a same-named file in the folder. initExec, or addImagePath/setMaskUri followed by loadImages,
 * decodes the extra images into bitmaps without GL. onInit then uploads those bitmaps as textures
 * and finds their sampler uniforms, which onDrawArraysPre binds on every draw. Decoding must come
 * before onInit, because onInit sizes its texture arrays from the decoded list. FrameBufferCache
 * keeps output-sized framebuffers for subclasses; a size change empties it, and onDestroy releases
 * it along with the textures.
 */
package com.lemon.faceu.openglfilter.gpuimage.config;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLES20;
import android.util.Pair;

import com.lemon.faceu.openglfilter.gpuimage.util.FrameBufferUtil;
import com.lemon.faceu.sdk.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A filter read from an effect folder: each shader is either the name of a file in the folder or
 * the shader text itself, and extra images of the folder are bound as inputImageTexture2,
 * inputImageTexture3, ... (the mask, when set, comes last).
 */
public class BaseGpuFilter extends BaseFaceFilter {
    private static final String TAG = "BaseGpuFilter";

    protected String folderPath;
    /** Image names inside the folder, resolved by initExec. */
    protected List<String> extraSources;
    private final List<String> imagePaths = new ArrayList<>();
    private Uri maskUri;
    private final List<Bitmap> images = new ArrayList<>();
    private int[] imageTextures;
    private int[] imageLocations;

    protected final FrameBufferCache frameBufferCache = new FrameBufferCache();

    public BaseGpuFilter(String vertexShader, String fragmentShader) {
        this(null, vertexShader, fragmentShader);
    }

    public BaseGpuFilter(String folder, String vertexShader, String fragmentShader) {
        super(readShader(folder, vertexShader), readShader(folder, fragmentShader));
        this.folderPath = folder;
    }

    /** The text of {@code folder/name} when that file exists, otherwise {@code name} itself. */
    static String readShader(String folder, String nameOrSource) {
        // With no folder, or with a value longer than 255 characters or containing a newline, the
        // value is taken as shader source and the disk is not touched. A short name such as
        // "main.frag" is looked up as folder/main.frag.
        if (folder == null || nameOrSource == null || nameOrSource.length() > 255 || nameOrSource.contains("\n")) {
            return nameOrSource;
        }
        File file = new File(stripScheme(folder), nameOrSource);
        if (!file.isFile()) {
            return nameOrSource;
        }
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized from the file length. The loop stops once the buffer is full or
            // read reports end of stream, so a file that yields fewer bytes is decoded from only
            // the off bytes actually read.
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                off += n;
            }
            return new String(data, 0, off, "UTF-8");
        } catch (IOException e) {
            Logger.e(TAG, "read shader %s failed: %s", file.getPath(), e.getMessage());
            // A read failure falls back to returning the argument unchanged, the same result as a
            // missing file.
            return nameOrSource;
        }
    }

    protected static String stripScheme(String path) {
        return path.startsWith("file://") ? path.substring("file://".length()) : path;
    }

    public void addImagePath(String path) {
        imagePaths.add(path);
    }

    public void setMaskUri(Uri uri) {
        maskUri = uri;
    }

    /** Resolves the extra sources against the folder and decodes all images (no GL). */
    public void initExec() {
        if (extraSources != null) {
            for (String name : extraSources) {
                // Source names are resolved inside the folder. Without a folder the name is used
                // as given. They are appended after any paths added earlier through addImagePath.
                addImagePath(folderPath == null ? name : new File(stripScheme(folderPath), name).getPath());
            }
        }
        loadImages();
    }

    /** Decodes the added images and the mask into bitmaps; uploaded to GL in onInit. */
    public void loadImages() {
        // Clearing first means each call replaces the bitmap list rather than growing it.
        images.clear();
        for (String path : imagePaths) {
            // BitmapFactory.decodeFile returns null for a file it can't decode. That null still
            // takes its slot, so every later image keeps its uniform number.
            images.add(BitmapFactory.decodeFile(stripScheme(path)));
        }
        if (maskUri != null) {
            // The mask is appended after all image paths, so it always gets the highest texture
            // number.
            images.add(BitmapFactory.decodeFile(stripScheme(maskUri.toString())));
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        // Both arrays come from the bitmaps decoded earlier. With no images they are empty, and
        // draws bind nothing extra.
        imageTextures = new int[images.size()];
        imageLocations = new int[images.size()];
        for (int i = 0; i < images.size(); i++) {
            imageTextures[i] = FrameBufferUtil.loadTexture(images.get(i), FrameBufferUtil.NO_TEXTURE, false);
            // Image i is bound to uniform inputImageTexture(i+2). For example, two images plus a
            // mask map to inputImageTexture2, 3 and 4. The location is -1 when the shader has no
            // such active uniform.
            imageLocations[i] = GLES20.glGetUniformLocation(programId, "inputImageTexture" + (i + 2));
        }
    }

    @Override
    protected void onDrawArraysPre(int textureId) {
        super.onDrawArraysPre(textureId);
        // Before onInit and after onDestroy the array is null and no extra textures are bound.
        if (imageTextures == null) {
            return;
        }
        for (int i = 0; i < imageTextures.length; i++) {
            // Skipping a missing uniform does not renumber the rest, because unit and uniform
            // numbers both come from i.
            if (imageLocations[i] == -1) {
                continue;
            }
            // Image i uses texture unit i+1 and its sampler is set to that same number. For
            // example, the first image goes to GL_TEXTURE1 with inputImageTexture2 = 1. This loop
            // never uses unit 0.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1 + i);
            FrameBufferUtil.bindTexture(GLES20.GL_TEXTURE_2D, imageTextures[i]);
            setInteger(imageLocations[i], i + 1);
        }
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // The pool drops its framebuffers only when the size actually differs.
        frameBufferCache.setSize(width, height);
    }

    /** Per-frame mesh preparation for mesh-drawing filters. */
    public void prepareFaceMeshes() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The bitmaps in images are kept, so a later onInit can upload them again. The null array
        // makes onDrawArraysPre return early until then.
        if (imageTextures != null && imageTextures.length > 0) {
            GLES20.glDeleteTextures(imageTextures.length, imageTextures, 0);
        }
        imageTextures = null;
        frameBufferCache.clear();
    }

    /**
     * Pool of output-sized (framebuffer, texture) pairs; obtain() hands out a free one, recycle()
     * returns it.
     */
    public static class FrameBufferCache {
        /**
         * all owns every framebuffer the pool created; free holds the ones currently handed back
         * and ready for obtain.
         */
        private final LinkedList<Pair<Integer, Integer>> free = new LinkedList<>();
        private final List<Pair<Integer, Integer>> all = new ArrayList<>();
        private int width;
        private int height;

        void setSize(int width, int height) {
            // Also true on the first call, since width and height start at 0.
            if (width != this.width || height != this.height) {
                clear();
                this.width = width;
                this.height = height;
            }
        }

        public Pair<Integer, Integer> obtain() {
            if (!free.isEmpty()) {
                // Reuses the earliest recycled buffer before creating a new one.
                return free.removeFirst();
            }
            // Buffers are made at the last size given to setSize, which is 0x0 before any setSize
            // call.
            Pair<Integer, Integer> frameBuffer = FrameBufferUtil.createFrameBuffer(width, height);
            all.add(frameBuffer);
            return frameBuffer;
        }

        public void recycle(Pair<Integer, Integer> frameBuffer) {
            // Only pairs made by this pool are taken back, and a pair already free is ignored, so
            // one buffer can't be handed out twice. Pair.equals compares both members, so an equal
            // pair counts as the same buffer.
            if (frameBuffer != null && all.contains(frameBuffer) && !free.contains(frameBuffer)) {
                free.addLast(frameBuffer);
            }
        }

        /**
         * Deletes buffers that are handed out as well as free ones, so pairs obtained earlier must
         * not be used after a clear or a size change.
         */
        void clear() {
            for (Pair<Integer, Integer> frameBuffer : all) {
                FrameBufferUtil.deleteFrameBuffer(frameBuffer);
            }
            all.clear();
            free.clear();
        }
    }
}
