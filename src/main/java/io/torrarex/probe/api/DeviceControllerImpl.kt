/*
 * Serves GET /device/status as JSON by putting the list built by DeviceService straight into a 200
 * response. The controller adds no filtering, mapping or error handling of its own.
 */
package io.torrarex.probe.api

import io.torrarex.probe.api.dto.DeviceStatusDto
import io.torrarex.probe.domain.service.DeviceService
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RestController
import java.util.LinkedList

@RestController
class DeviceControllerImpl(
    @Autowired val deviceService: DeviceService
) : DeviceController{


    /**
     * The route and the JSON media type are declared on this override, not on the interface.
     */
    override @GetMapping(value = ["/device/status"], produces = [MediaType.APPLICATION_JSON_VALUE]) fun getStatus(): ResponseEntity<LinkedList<DeviceStatusDto>> {
        return  ResponseEntity.ok(deviceService.getDeviceStatus());
    }

}
