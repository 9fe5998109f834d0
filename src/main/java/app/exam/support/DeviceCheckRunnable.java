package app.exam.support;

import com.ellenia.examapp.MainActivity;

/**
 * Keeps the notification shade shut during the exam: collapses the status bar's panels and posts
 * itself again on the task's handler.
 */
public class DeviceCheckRunnable implements Runnable {

    public static final long DELAY = 100;
    public MainActivity.DeviceCheckTask task;

    public DeviceCheckRunnable(MainActivity.DeviceCheckTask task) {
        this.task = task;
    }

    public void run() {
        try {
            // The collapsePanels method is looked up once and kept on the task, so later runs
            // reuse it.
            Object statusBar = task.context.getSystemService("statusbar");
            if (task.method == null) {
                task.method = statusBar.getClass().getMethod("collapsePanels");
            }
            task.method.invoke(statusBar);
        } catch (Exception ignored) {
        }
        // This reposts even when the call throws, so the shade is collapsed again every DELAY ms
        // (100) for as long as the handler runs.
        task.handler.postDelayed(this, DELAY);
    }
}
