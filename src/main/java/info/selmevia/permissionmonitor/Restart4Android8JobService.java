/*
 * When the scheduled job runs and BGService reports it is not running, RestartReceiver.restart
 * relaunches it. Returning false from onStartJob marks the work finished, and false from onStopJob
 * asks for no reschedule.
 */
package info.selmevia.permissionmonitor;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

public class Restart4Android8JobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {

        if (BGService.isServiceRunning() == false) {
            Log.d("permission", "*** Restart4Android8JobService: onStartJob: restartLogic...");

            RestartReceiver.restart(this);
        }

        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
