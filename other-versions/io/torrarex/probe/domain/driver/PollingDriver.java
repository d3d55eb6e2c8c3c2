/*
 * Base for polled device drivers: each holds its device model and a telemetry record seeded with
 * the device's instance id, name and a zeroed measurement. Callers claim a driver with acquire and
 * must free it with release, because the single semaphore permit is shared by every caller of one
 * driver. setStatus keeps the driver's status string and the telemetry status in step.
 */
package io.torrarex.probe.domain.driver;

import io.torrarex.probe.domain.service.dto.MeasurementDto;
import io.torrarex.probe.domain.service.dto.TelemetryDto;
import io.torrarex.probe.domain.service.model.DeviceModel;

import java.time.ZonedDateTime;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Data;
import lombok.SneakyThrows;

@Data
public abstract class PollingDriver {

    protected TelemetryDto telemetry;

    protected DeviceModel device;

    /**
     * One permit, so at most one caller holds the driver at a time.
     */
    Semaphore semaphore = new Semaphore(1);

    AtomicLong semaphoreExhaustionCount = new AtomicLong(0L);

    String status = Status.STARTED.toString();

    ZonedDateTime updated;

    public PollingDriver(DeviceModel device) {
        this.device = device;
        telemetry = new TelemetryDto(device.getInstanceId(), device.getName(), new MeasurementDto(0L, 0L));
    }

    public abstract void process() throws Throwable;

    public abstract void init();

    public abstract void destroy();

    public abstract void validate();

    @SneakyThrows
    public Boolean acquire() {
        // Returns false if the permit is still taken after ten seconds; an interrupt while waiting
        // escapes unchecked through SneakyThrows.
        return semaphore.tryAcquire(1, 10L, TimeUnit.SECONDS);
    }

    public void release () {
        semaphore.release();
    }

    public void setStatus (Status status) {
        this.status = status.toString();
        telemetry.status = status.toString();
    }
}
