/*
 * Keeps one lazily created instance that holds a ToneGenerator per sound. Each signal call rereads
 * its volume setting and rebuilds that generator only when none exists or the volume changed,
 * releasing the old one first. shutdownServices releases both, and the next signal builds them
 * again. All methods synchronize on the instance, so a rebuild and a play never interleave.
 */
package services;

import android.media.AudioManager;
import android.media.ToneGenerator;

import app.model.Setting;

/**
 * Holds the app-wide feedback services: the success and error sounds played after scans, lookups
 * and payments, at the volumes set in the misc settings.
 */
public class AppServiceLocator {
    private static AppServiceLocator instance;

    private ToneGenerator successTone;
    private ToneGenerator errorTone;
    /**
     * The volume each generator was built with; -1 until the first build.
     */
    private int successVolume = -1;
    private int errorVolume = -1;

    public static synchronized AppServiceLocator getInstance() {
        if (instance == null) {
            instance = new AppServiceLocator();
        }
        return instance;
    }

    public synchronized void signalSuccess() {
        int volume = Setting.AUDIO_VOLUME_SUCCESS_SOUND.getIntValue();
        if (successTone == null || volume != successVolume) {
            successTone = createTone(successTone, volume);
            successVolume = volume;
        }
        successTone.startTone(ToneGenerator.TONE_PROP_ACK, 150);
    }

    public synchronized void signalError() {
        int volume = Setting.AUDIO_VOLUME_ERROR_SOUND.getIntValue();
        if (errorTone == null || volume != errorVolume) {
            errorTone = createTone(errorTone, volume);
            errorVolume = volume;
        }
        errorTone.startTone(ToneGenerator.TONE_PROP_NACK, 400);
    }

    public synchronized void shutdownServices() {
        if (successTone != null) {
            successTone.release();
            successTone = null;
        }
        if (errorTone != null) {
            errorTone.release();
            errorTone = null;
        }
    }

    private static ToneGenerator createTone(ToneGenerator old, int volume) {
        if (old != null) {
            old.release();
        }
        // The volume is capped at ToneGenerator.MAX_VOLUME, so a setting of 150 builds the tone at
        // 100.
        return new ToneGenerator(AudioManager.STREAM_NOTIFICATION, Math.min(volume, ToneGenerator.MAX_VOLUME));
    }
}
