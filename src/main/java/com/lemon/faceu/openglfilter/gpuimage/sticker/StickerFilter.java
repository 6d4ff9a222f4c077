package com.lemon.faceu.openglfilter.gpuimage.sticker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lemon.faceu.openglfilter.gpuimage.config.BaseGpuFilter;
import com.lemon.faceu.openglfilter.gpuimage.util.FrameBufferUtil;

import java.io.File;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A 2D sticker: the PNG frames of the item's folder, played at item.layer milliseconds per frame
 * (item.duration frames, looping when item.loop). The current frame is uploaded to
 * {@link #stickerTextureId} before each pass; subclasses blend it in their shader.
 */
public abstract class StickerFilter extends BaseGpuFilter {
    protected StickerItem item;
    /** Frame folder, "file://dir/name". */
    protected String framesPath;
    /** Texture of the current frame, -1 when there is none. */
    protected int stickerTextureId = -1;

    private final List<String> frameFiles = new ArrayList<>();
    private int loadedFrame = -1;
    private long startTime = -1;

    public StickerFilter(StickerItem item, String path, String vertexShader, String fragmentShader) {
        super(path, vertexShader, fragmentShader);
        this.item = item;
        this.framesPath = path;
        File folder = new File(stripScheme(path));
        // list() gives null when the folder is missing or not a directory, which leaves zero
        // frames.
        String[] names = folder.list();
        if (names != null) {
            // Name order is play order, so "10.png" sorts before "2.png" unless the names are
            // zero-padded.
            Arrays.sort(names);
            for (String name : names) {
                if (name.toLowerCase().endsWith(".png")) {
                    frameFiles.add(new File(folder, name).getPath());
                }
            }
        }
    }

    public int getFrameCount() {
        int count = frameFiles.size();
        // A positive duration caps the frames used; 0 or less uses every PNG.
        return item.duration > 0 ? Math.min(item.duration, count) : count;
    }

    /** Frame shown {@code elapsedMs} after the sticker started; -1 once a non-looping one ended. */
    public int frameIndexAt(long elapsedMs) {
        int count = getFrameCount();
        if (count == 0) {
            return -1;
        }
        // layer is milliseconds per frame. For example, 450 ms at layer 100 is frame 4. A layer of
        // 0 or less counts as 1 ms.
        int index = (int) (elapsedMs / Math.max(1, item.layer));
        if (item.loop) {
            return index % count;
        }
        // Past the end, a mirrored item holds its last frame and any other ends with -1.
        return index < count ? index : (item.mirrored ? count - 1 : -1);
    }

    /** Restarts the animation from its first frame. */
    public void restart() {
        startTime = -1;
    }

    @Override
    protected void onDrawArraysPre(int textureId) {
        // The frame is uploaded before super runs, so subclass overrides that call super first see
        // the current stickerTextureId.
        updateFrame(frameIndexAt(elapsed()));
        super.onDrawArraysPre(textureId);
    }

    protected long elapsed() {
        long now = System.currentTimeMillis();
        // The clock starts at the first drawn pass, not at construction; after restart() the next
        // pass is frame 0.
        if (startTime < 0) {
            startTime = now;
        }
        return now - startTime;
    }

    void updateFrame(int frame) {
        // Same frame as the last pass means no decode and no upload.
        if (frame == loadedFrame) {
            return;
        }
        // This is recorded before decoding, so a frame that fails to decode is not retried every
        // pass.
        loadedFrame = frame;
        if (frame < 0) {
            stickerTextureId = -1;
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(frameFiles.get(frame));
        if (bitmap == null) {
            stickerTextureId = -1;
            return;
        }
        int reuse = stickerTextureId;
        // Each frame gets a new texture, and the bitmap is recycled. The old texture is deleted
        // only after the new one exists. This must run on the GL thread.
        stickerTextureId = FrameBufferUtil.loadTexture(bitmap, FrameBufferUtil.NO_TEXTURE, true);
        if (reuse != -1) {
            android.opengl.GLES20.glDeleteTextures(1, new int[]{reuse}, 0);
        }
    }

    @Override
    public void onDrawFrame(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.onDrawFrame(textureId, cubeBuffer, textureBuffer);
        onDrawHands(textureId, cubeBuffer, textureBuffer);
    }

    /** Extra drawing after the base pass (hand-anchored quads). */
    public void onDrawHands(int mask, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
    }

    @Override
    public int getFaceCount() {
        return item.id;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (stickerTextureId != -1) {
            android.opengl.GLES20.glDeleteTextures(1, new int[]{stickerTextureId}, 0);
        }
        stickerTextureId = -1;
        // This reset makes a later draw reload its frame instead of treating it as unchanged.
        loadedFrame = -1;
    }
}
