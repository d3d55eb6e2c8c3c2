package io.torrarex.probe.domain.service.model;

import java.util.LinkedHashMap;

/**
 * Parameters of a device, kept as named values in insertion order.
 */
public class DeviceParametersModel extends LinkedHashMap<String, Object> {}
