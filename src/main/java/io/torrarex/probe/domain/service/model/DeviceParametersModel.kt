/*
 * Insertion-ordered map from parameter names to values of any type.
 */
package io.torrarex.probe.domain.service.model

@Suppress("UNUSED")
class DeviceParametersModel : LinkedHashMap<String, Any>()
