package io.dcloud.ads;

/**
 * Told by AdLoaderBase when loading moves on to another traffic level.
 */
public interface AdLevelListener {
    void onLevelChanged(int level);
}
