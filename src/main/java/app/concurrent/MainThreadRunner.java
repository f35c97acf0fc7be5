/*
 * Runs a task on the Android main thread by posting it to a Handler bound to the main Looper, or
 * runs it at once on the calling thread when android.os.Build cannot be loaded; getInstance lazily
 * creates one shared runner, and the Handler is also created on first use.
 */
package app.concurrent;

import android.os.Handler;
import android.os.Looper;

public class MainThreadRunner {

    public interface Task {

        void execute();
    }

    enum Platform {
        ANDROID, OTHER
    }

    private Handler handler;
    private static MainThreadRunner instance = null;

    public static MainThreadRunner getInstance() {
        if (instance == null) {
            instance = new MainThreadRunner();
        }
        return instance;
    }

    private Platform detectPlatform() {

        try {
            Class.forName("android.os.Build");
        } catch (ClassNotFoundException e) {
            return Platform.OTHER;
        }
        return Platform.ANDROID;
    }

    public void runOnMainThread(final Task task) {
        // The platform check repeats on every call, and off Android the task finishes before this
        // method returns, whereas on Android it only runs later on the main thread.
        if (!Platform.ANDROID.equals(detectPlatform())) {
            task.execute();
        } else {
            if (handler == null)
                handler = new Handler(Looper.getMainLooper());

            handler.post(task::execute);
        }
    }

}
