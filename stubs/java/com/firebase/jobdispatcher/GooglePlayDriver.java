/*
 * Stand-in for JobDispatcher's Google Play driver: a job runs at once, as the system runs a job
 * whose constraints are met, by starting its JobService with the job's tag.
 */
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;

public class GooglePlayDriver {
    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    int schedule(Job job) {
        Intent intent = new Intent(JobService.ACTION_EXECUTE);
        intent.setClass(context, job.getService());
        intent.putExtra(JobService.EXTRA_TAG, job.getTag());
        context.startService(intent);
        return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
    }
}
