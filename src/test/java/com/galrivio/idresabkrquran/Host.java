/*
 * Registers binders so that a screen's bindService connects to real service objects. The
 * AudioService binder answers any bind to its component, while the AudioCacheService binder
 * answers only an intent with the START action and that component. The AudioService is returned so
 * a test can drive it and deliver its start intents.
 */
package com.galrivio.idresabkrquran;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part in tests: bindService hands the screens the binders of a created AudioService
 * and AudioCacheService, as Android would.
 */
final class Host {
    private Host() {
    }

    static AudioService bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(null));
        ComponentName cache = new ComponentName(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.galrivio.idresabkrquran.AudioCache.action.START").setComponent(cache),
                cache, Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        return audio;
    }
}
