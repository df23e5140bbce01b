/*
 * On each poll-timer tick, posts an ActivationCheckRunnable to the activity's handler rather than
 * checking on the timer's own thread.
 */
package co.mz.inovatis.edcdemo;

import java.util.TimerTask;

class ActivationPollTask extends TimerTask {
    final MainActivity activity;

    ActivationPollTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.handler.post(new ActivationCheckRunnable(this));
    }

}
