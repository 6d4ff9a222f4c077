/*
 * Makeup filter: after the input is drawn, a resource image is warped onto each face as an indexed
 * triangle mesh, with premultiplied-alpha blending. The resource is a single image or a numbered
 * animation; frameFiles names the files, onInit decodes them into textures and builds a second
 * plain shader program. Each draw picks the animation frame from wall-clock time since the first
 * draw, extends both the face points and the image points with weighted extra points, and draws
 * the triangles through drawTriangles. setFolder must be called before onInit or no image is
 * loaded.
 */
package com.lemon.faceu.openglfilter.gpuimage.makeup;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.lemon.faceu.openglfilter.gpuimage.config.BaseFaceFilter;
import com.lemon.faceu.openglfilter.gpuimage.util.FrameBufferUtil;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Locale;

/**
 * Makeup: a resource image drawn over the face, cut into triangles whose corners are matched
 * point by point (resFacePoints in the image, the detected face points on screen). Extra points
 * are made from two face points each (facePointOffsets). The input is copied first, then the
 * triangles are blended over it.
 */
public class TriangleFilter extends BaseFaceFilter {
    public int resLoadType;
    /** Folder name of the resources inside the effect folder. */
    public String name;
    /**
     * A value of 0 or less means every detected face gets the makeup.
     */
    public int maxCount;
    public TriangleBase triangle;

    /**
     * This fragment shader only samples the texture; the blend state does the compositing.
     */
    private static final String TRIANGLE_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main()\n" +
            "{\n" +
            "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    private String folder;
    private Bitmap[] frames;
    private int[] frameTextures;
    private int triangleProgram;
    private int trianglePosition;
    private int triangleTexCoord;
    private int triangleTexture;
    /**
     * A value of -1 means the animation clock has not started; the first drawn frame sets it.
     */
    private long startTime = -1;

    public TriangleFilter() {
        super();
    }

    /** Folder holding the resource images (the effect folder joined with {@link #name}). */
    public void setFolder(String folder) {
        this.folder = folder;
    }

    /** Frame file names: the res image, or name_000.png, name_001.png, ... for a frame entry. */
    String[] frameFiles() {
        if (triangle instanceof TriangleResEntry) {
            return new String[]{((TriangleResEntry) triangle).res};
        }
        if (triangle instanceof TriangleFrameEntry) {
            // There is always at least one frame. For example, name "blush" with 3 frames gives
            // blush_000.png, blush_001.png and blush_002.png.
            int count = Math.max(1, ((TriangleFrameEntry) triangle).frames);
            String[] names = new String[count];
            for (int i = 0; i < count; i++) {
                names[i] = String.format(Locale.US, "%s_%03d.png", name, i);
            }
            return names;
        }
        // Any other kind of triangle, including null, gives no files, so nothing is drawn.
        // TriangleFaceEntry takes the branch above because it is a TriangleResEntry.
        return new String[0];
    }

    @Override
    public void onInit() {
        super.onInit();
        String[] files = frameFiles();
        frames = new Bitmap[files.length];
        frameTextures = new int[files.length];
        for (int i = 0; i < files.length; i++) {
            // Without a folder the bitmap stays null, and the draw returns early when it reaches
            // that frame.
            frames[i] = folder == null ? null : BitmapFactory.decodeFile(new File(folder, files[i]).getPath());
            frameTextures[i] = FrameBufferUtil.loadTexture(frames[i], FrameBufferUtil.NO_TEXTURE, false);
        }
        // A separate program is used so the mesh can have its own vertex and texture buffers,
        // independent of the base filter's quad.
        triangleProgram = FrameBufferUtil.createProgram(NO_FILTER_VERTEX_SHADER, TRIANGLE_FRAGMENT_SHADER);
        trianglePosition = GLES20.glGetAttribLocation(triangleProgram, "position");
        triangleTexCoord = GLES20.glGetAttribLocation(triangleProgram, "inputTextureCoordinate");
        triangleTexture = GLES20.glGetUniformLocation(triangleProgram, "inputImageTexture");
    }

    @Override
    public int getFaceCount() {
        return maxCount;
    }

    /** Index of the frame shown at {@code elapsedMs} after the effect started. */
    int frameIndexAt(long elapsedMs) {
        if (!(triangle instanceof TriangleFrameEntry) || frameTextures == null || frameTextures.length == 0) {
            return 0;
        }
        // Worked example: a frameDuration of 40 ms, 3 frames and 250 ms elapsed give 250/40=6, and
        // 6%3=0, so frame 0. A duration below 1 is clamped to 1 to avoid dividing by zero.
        int duration = Math.max(1, ((TriangleFrameEntry) triangle).frameDuration);
        return (int) ((elapsedMs / duration) % frameTextures.length);
    }

    @Override
    public void onDrawFrame(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.onDrawFrame(textureId, cubeBuffer, textureBuffer);
        // The base frame is already drawn, so returning here leaves a plain copy of the input.
        if (!isInitialized || triangle == null || frameTextures == null || frameTextures.length == 0
                || outputWidth == 0 || outputHeight == 0) {
            return;
        }
        long now = System.currentTimeMillis();
        if (startTime < 0) {
            startTime = now;
        }
        int frame = frameIndexAt(now - startTime);
        Bitmap bitmap = frames[frame];
        if (bitmap == null) {
            return;
        }
        // For example, 3 faces with maxCount 2 draw on 2 faces, and maxCount 0 draws on all 3.
        int faces = Math.min(faceResult.faceCount, maxCount > 0 ? maxCount : faceResult.faceCount);
        for (int face = 0; face < faces; face++) {
            PointF[] points = faceResult.getFacePoints(face);
            if (points == null) {
                continue;
            }
            PointF[] screen = extendPoints(points);
            // The image points are extended again for each face. The result is the same every
            // time, because it depends only on the triangle data.
            PointF[] res = extendPoints(triangle.resFacePoints);
            drawTriangles(screen, res, bitmap.getWidth(), bitmap.getHeight(), frameTextures[frame]);
        }
    }

    /** The points followed by one extra point per facePointOffset. */
    PointF[] extendPoints(PointF[] points) {
        // The output grows to the largest toIndex+1. Offsets run in array order, so a later offset
        // can use a point that an earlier offset created.
        FacePointOffset[] offsets = triangle.facePointOffsets == null ? new FacePointOffset[0] : triangle.facePointOffsets;
        int size = points.length;
        for (FacePointOffset offset : offsets) {
            size = Math.max(size, offset.toIndex + 1);
        }
        PointF[] out = new PointF[size];
        System.arraycopy(points, 0, out, 0, points.length);
        for (FacePointOffset offset : offsets) {
            PointF from = out[offset.fromIndex];
            PointF ref = out[offset.refIndex];
            // An offset whose source point is not filled yet is skipped, and its target stays
            // null. drawTriangles then places that point at the origin.
            if (from == null || ref == null) {
                continue;
            }
            // For example, fromWeight 0.5 and refWeight 0.5 place the extra point at the midpoint
            // of the two source points.
            out[offset.toIndex] = new PointF(from.x * offset.fromWeight + ref.x * offset.refWeight,
                    from.y * offset.fromWeight + ref.y * offset.refWeight);
        }
        return out;
    }

    private void drawTriangles(PointF[] screen, PointF[] res, int resWidth, int resHeight, int texture) {
        int count = screen.length;
        FloatBuffer vertices = ByteBuffer.allocateDirect(count * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        FloatBuffer texCoords = ByteBuffer.allocateDirect(count * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (int i = 0; i < count; i++) {
            // Null points become (0,0) so every index keeps its slot in the vertex array.
            PointF p = screen[i] == null ? new PointF() : screen[i];
            // Image points are in pixels and are divided by the bitmap size to give 0..1 texture
            // coordinates. Screen points without an image point get texture coordinate (0,0).
            PointF t = i < res.length && res[i] != null ? res[i] : new PointF();
            vertices.put(p.x / outputWidth * 2f - 1f).put(p.y / outputHeight * 2f - 1f);
            texCoords.put(t.x / resWidth).put(t.y / resHeight);
        }
        vertices.position(0);
        texCoords.position(0);
        // Indices are stored as 16-bit values and drawn as unsigned shorts, so they must stay
        // within 0..65535 and within the point count.
        ShortBuffer indices = ByteBuffer.allocateDirect(triangle.vertexIndexes.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        for (int index : triangle.vertexIndexes) {
            indices.put((short) index);
        }
        indices.position(0);

        // Source factor ONE means the makeup images are expected to be alpha-premultiplied.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glUseProgram(triangleProgram);
        GLES20.glVertexAttribPointer(trianglePosition, 2, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glEnableVertexAttribArray(trianglePosition);
        GLES20.glVertexAttribPointer(triangleTexCoord, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glEnableVertexAttribArray(triangleTexCoord);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        FrameBufferUtil.bindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(triangleTexture, 0);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, triangle.vertexIndexes.length, GLES20.GL_UNSIGNED_SHORT, indices);
        GLES20.glDisableVertexAttribArray(trianglePosition);
        GLES20.glDisableVertexAttribArray(triangleTexCoord);
        // The texture is unbound and blending is turned off so the state set here does not leak
        // into later filters.
        FrameBufferUtil.bindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The textures are deleted and the array is set to null, so onDrawFrame returns early
        // after destroy.
        if (frameTextures != null && frameTextures.length > 0) {
            GLES20.glDeleteTextures(frameTextures.length, frameTextures, 0);
        }
        frameTextures = null;
        if (triangleProgram > 0) {
            GLES20.glDeleteProgram(triangleProgram);
        }
        triangleProgram = 0;
    }

    /** Triangles (indices into the points), offsets for extra points and the image's points. */
    public static class TriangleBase {
        public int[] vertexIndexes;
        public FacePointOffset[] facePointOffsets;
        public PointF[] resFacePoints;
        public boolean inheritOffset;
    }

    /** One still image. */
    public static class TriangleResEntry extends TriangleBase {
        public String res;
    }

    /** An animation of name_000.png, name_001.png, ... */
    public static class TriangleFrameEntry extends TriangleBase {
        public int frames;
        public int frameDuration;
    }

    /** One still image placed with the full 248-point face model (advanced makeup). */
    public static class TriangleFaceEntry extends TriangleResEntry {
    }

    /** Extra point toIndex = fromWeight * p[fromIndex] + refWeight * p[refIndex]. */
    public static class FacePointOffset {
        public int fromIndex;
        public int toIndex;
        public float fromWeight;
        public int refIndex;
        public float refWeight;
    }
}
