/*
 * Only a FileResult has an effect: REJECTED and FAILED outcomes are dropped without a trace, and
 * nothing reports back to whoever scheduled the task.
 */
package unnamed;

import android.content.Intent;

import com.syleza.sondafrik.MainActivity;

/**
 * Copies the file of an intent off the main thread, then hands its path to
 * the activity on the main thread.
 */
public final class IntentTask implements Runnable {
    private final MainActivity activity;
    private final Intent intent;

    // The int is 1 for the start intent and 0 for a later one; nothing reads it.
    public IntentTask(MainActivity activity, Intent intent, int startKind) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        // The copy happens here, on the thread running the task, before anything is posted.
        ShareResult result = activity.resolveSharedFile(intent);
        if (result instanceof FileResult) {
            String path = ((FileResult) result).path;
            // The lambda captures the local path, so only the String crosses to the main thread.
            activity.mainHandler.post(() -> activity.lastSource = path);
        }
    }
}
