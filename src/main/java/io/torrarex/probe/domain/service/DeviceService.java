/*
 * Service contract for devices: one DeviceModel found by its name, all devices, the
 * enabled subset, and a linked list of status DTOs.
 */
package io.torrarex.probe.domain.service;

import io.torrarex.probe.api.dto.DeviceStatusDto;
import io.torrarex.probe.domain.service.model.DeviceModel;

import java.util.LinkedList;
import java.util.List;

public interface DeviceService {
    public DeviceModel getDevice(String name);
    public LinkedList<DeviceStatusDto> getDeviceStatus();
    public List<DeviceModel> getDevices();
    public List<DeviceModel> getEnabledDevices();
}
