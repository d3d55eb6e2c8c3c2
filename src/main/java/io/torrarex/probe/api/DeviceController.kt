/*
 * Declares the endpoint contract that returns device status records as a linked list.
 */
package io.torrarex.probe.api

import io.torrarex.probe.api.dto.DeviceStatusDto
import org.springframework.http.ResponseEntity
import java.util.LinkedList

interface DeviceController {

    fun getStatus(): ResponseEntity<LinkedList<DeviceStatusDto>>

}
