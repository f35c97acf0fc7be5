package com.brideto.devicedriverlib.softwareupdates;

/**
 * Callbacks of an update run started by {@link SoftwareUpdater#checkAndInstall}.
 */
public abstract class SoftwareUpdateEvents {

    public interface UpdateListener {
        /**
         * Nothing (more) to install; the caller goes on.
         */
        void onUpdateFinished();

        /**
         * The update package could not be downloaded.
         */
        void onUpdateFailed();
    }
}
