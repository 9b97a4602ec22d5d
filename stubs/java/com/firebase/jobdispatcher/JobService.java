/*
 * Stand-in for JobDispatcher's JobService: started by the driver, it runs onStartJob on the main
 * thread and stops when the job says no work is left.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {
    public static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
    static final String EXTRA_TAG = "tag";

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_EXECUTE.equals(intent.getAction())) {
            final String tag = intent.getStringExtra(EXTRA_TAG);
            boolean moreWork = onStartJob(new JobParameters() {
                @Override
                public String getTag() {
                    return tag;
                }
            });
            if (!moreWork)
                stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
