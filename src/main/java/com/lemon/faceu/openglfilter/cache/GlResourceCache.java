/*
 * Collects texture and framebuffer ids from any thread under one lock, and deletes them all in two
 * batched calls in releaseAll.
 */
package com.lemon.faceu.openglfilter.cache;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;

/**
 * GL textures and framebuffers kept across effect switches; released together when the GL thread
 * that created them goes away.
 */
public final class GlResourceCache {
    private static final GlResourceCache INSTANCE = new GlResourceCache();

    private final List<Integer> textures = new ArrayList<>();
    private final List<Integer> framebuffers = new ArrayList<>();

    public static GlResourceCache getInstance() {
        return INSTANCE;
    }

    /**
     * Despite its name, this records a texture id; a duplicate id is stored twice.
     */
    public synchronized void addImagePath(int texture) {
        textures.add(texture);
    }

    public synchronized void addFramebuffer(int framebuffer) {
        framebuffers.add(framebuffer);
    }

    /**
     * The GLES20 delete calls act on the context current on the calling thread, so this needs the
     * thread that owns the ids. Clearing the lists means a second call deletes nothing.
     */
    public synchronized void releaseAll() {
        if (!textures.isEmpty()) {
            int[] ids = new int[textures.size()];
            for (int i = 0; i < ids.length; i++) {
                // The boxed list is copied into an int[] because the delete calls take a plain
                // array.
                ids[i] = textures.get(i);
            }
            GLES20.glDeleteTextures(ids.length, ids, 0);
            textures.clear();
        }
        if (!framebuffers.isEmpty()) {
            int[] ids = new int[framebuffers.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = framebuffers.get(i);
            }
            GLES20.glDeleteFramebuffers(ids.length, ids, 0);
            framebuffers.clear();
        }
    }
}
