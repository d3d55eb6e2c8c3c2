package io.torrarex.probe.domain.driver.voltronic;

import io.torrarex.probe.domain.driver.DriverTimeout;

import java.util.TimerTask;

public class TimeoutTimer extends TimerTask {

    String name;
    String port;
    Long timeout;

    @Override
    public void run() {
        throw new DriverTimeout(this.name + " Timeout [" + port + "] [" + this.timeout + "ms]");
    }
}
