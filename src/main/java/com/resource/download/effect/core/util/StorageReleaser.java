package com.resource.download.effect.core.util;

import com.lemon.faceu.common.storage.BaseStorage;

/**
 * Drops the in-memory copies a store holds, after a bulk write went around its cache.
 */
public class StorageReleaser {
    public static void release(BaseStorage storage) {
        // A null store is ignored, so callers need not check first.
        if (storage != null) {
            storage.releaseCache();
        }
    }
}
