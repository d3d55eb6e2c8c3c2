/*
 * Holds three string attributes, with Lombok generating accessors and an all-field constructor.
 */
package io.torrarex.probe.domain.service.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class HaDiscoveryMetadata {

    String deviceClass;
    String unitOfMeasurement;
    String stateClass;

}
