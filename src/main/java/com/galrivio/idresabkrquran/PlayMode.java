/*
 * Names the two ways an episode reaches playback: streamed or downloaded first.
 */
package com.galrivio.idresabkrquran;

/**
 * How an episode is played: streamed from its address, or downloaded first and played from the file.
 * The names are the values of the default play mode preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
