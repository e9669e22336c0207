/*
 * Groups two callbacks that a list screen calls with the row's position: one for a tap, one to
 * fill the context menu on a long-press.
 */
package com.galrivio.idresabkrquran;

import android.view.ContextMenu;

/**
 * What a screen does when a row of its track list is tapped or long-pressed.
 */
public final class EpisodeListeners {
    private EpisodeListeners() {
    }

    public interface EpisodeListener {
        void onEpisodeSelected(int position);
    }

    public interface ContextMenuListener {
        void onCreateEpisodeContextMenu(ContextMenu contextMenu, int position);
    }
}
