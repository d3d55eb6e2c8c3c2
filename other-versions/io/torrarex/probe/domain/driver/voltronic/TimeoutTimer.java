package io.torrarex.probe.domain.driver.voltronic;

import java.util.TimerTask;

public class TimeoutTimer extends TimerTask {

    String name;
    String port;
    Long timeout;
    // An exception thrown in run() would only end the Timer's thread: the waiting thread is interrupted.
    Thread reader = Thread.currentThread();

    @Override
    public void run() {
        reader.interrupt();
    }
}
