package com.draletro.beauty.decorate;

/**
 * Music choice on the decorate page.
 */
public interface MusicCallback {
    /** A piece was chosen; id -1 with an empty path means "no music". */
    void onMusicSelected(int id, String path, String name);

    /** The music preview stopped. */
    void onMusicStop();
}
