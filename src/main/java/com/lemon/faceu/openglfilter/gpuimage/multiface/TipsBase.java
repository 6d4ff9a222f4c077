/*
 * Overlays a tip image whenever the number of detected faces differs from what the subclass
 * expects. Subclasses register asset names with addTipsImage before init, and onInit loads each
 * one from the app's assets into a texture in the order it was added. Before every draw,
 * currentTipsIndex maps the face count through getIndexOrder. A valid index binds that texture on
 * unit 3 and turns showTips on; otherwise the shader passes the frame through.
 */
package com.lemon.faceu.openglfilter.gpuimage.multiface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.lemon.faceu.openglfilter.base.FilterInitializer;
import com.lemon.faceu.openglfilter.gpuimage.config.BaseFaceFilter;
import com.lemon.faceu.openglfilter.gpuimage.util.FrameBufferUtil;
import com.lemon.faceu.sdk.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a tip image (from the app's assets) over the picture while the number of detected faces
 * differs from the number the effect expects. The tip shown for n faces is
 * getIndexOrder()[n].
 */
public abstract class TipsBase extends BaseFaceFilter {
    private static final String TAG = "TipsBase";
    /**
     * With tips on, the output is tips.rgb + base.rgb × (1 − tips.a), which is premultiplied
     * "over" compositing, and alpha is forced to 1.
     */
    private static final String FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D inputImageTexture2;\n" +
            "uniform lowp int showTips;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    if (showTips == 0) {\n" +
            "        gl_FragColor = base;\n" +
            "        return;\n" +
            "    }\n" +
            "    lowp vec4 tips = texture2D(inputImageTexture2, textureCoordinate);\n" +
            "    gl_FragColor = vec4(tips.rgb + base.rgb * (1.0 - tips.a), 1.0);\n" +
            "}";

    /**
     * A tip index is a position in this list, so the order of addTipsImage calls decides which
     * image each index shows.
     */
    private final List<String> tipsAssets = new ArrayList<>();
    private int[] tipsTextures;
    private int tipsLocation = -1;
    private int showTipsLocation = -1;

    public TipsBase() {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
    }

    /**
     * Names added after onInit get no texture, because the texture array is sized and filled only
     * there.
     */
    protected void addTipsImage(String assetName) {
        tipsAssets.add(assetName);
    }

    protected abstract int getTipsCount();

    protected abstract int getExpectedFaceCount();

    protected abstract int[] getIndexOrder();

    /** Index of the tip to show for the current faces, or -1 for none. */
    public int currentTipsIndex() {
        // Example: expected 1 face with order {0, -1, 1}. Zero faces gives tip 0, one face gives
        // no tip, two faces gives tip 1, and three faces is out of range and gives no tip.
        int faces = faceResult.faceCount;
        if (faces == getExpectedFaceCount()) {
            return -1;
        }
        int[] order = getIndexOrder();
        if (order == null || faces < 0 || faces >= order.length) {
            return -1;
        }
        int index = order[faces];
        // The index must also be below both getTipsCount() and the number of registered names.
        return index >= 0 && index < Math.min(getTipsCount(), tipsAssets.size()) ? index : -1;
    }

    @Override
    public void onInit() {
        super.onInit();
        tipsLocation = GLES20.glGetUniformLocation(programId, "inputImageTexture2");
        showTipsLocation = GLES20.glGetUniformLocation(programId, "showTips");
        tipsTextures = new int[tipsAssets.size()];
        // Without a context, or when an asset fails to open, the bitmap stays null and is passed
        // to loadTexture as is.
        Context context = FilterInitializer.getContext();
        for (int i = 0; i < tipsAssets.size(); i++) {
            Bitmap bitmap = null;
            if (context != null) {
                try (InputStream in = context.getAssets().open(tipsAssets.get(i))) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    Logger.e(TAG, "load tips %s failed", tipsAssets.get(i));
                }
            }
            tipsTextures[i] = FrameBufferUtil.loadTexture(bitmap, FrameBufferUtil.NO_TEXTURE, true);
        }
    }

    @Override
    protected void onDrawArraysPre(int textureId) {
        super.onDrawArraysPre(textureId);
        int index = currentTipsIndex();
        // A tip whose texture failed to load is treated as no tip.
        if (index >= 0 && tipsTextures != null && tipsTextures[index] != FrameBufferUtil.NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            FrameBufferUtil.bindTexture(GLES20.GL_TEXTURE_2D, tipsTextures[index]);
            // The sampler is pointed at unit 3, the unit made active just above.
            setInteger(tipsLocation, 3);
            setInteger(showTipsLocation, 1);
        } else {
            // Turning showTips off makes the shader return the base colour unchanged.
            setInteger(showTipsLocation, 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Texture ids are deleted and the array is set to null, so later draws take the no-tip
        // branch.
        if (tipsTextures != null && tipsTextures.length > 0) {
            GLES20.glDeleteTextures(tipsTextures.length, tipsTextures, 0);
        }
        tipsTextures = null;
    }
}
