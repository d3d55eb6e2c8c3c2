/*
 * JPA entity holding a named amp-hours and state-of-charge reading with creation, update and
 * optional deletion times.
 */
package io.torrarex.probe.domain.driver.voltronic.entity

import java.time.ZonedDateTime
import java.util.UUID

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.Id

/**
 * Defaults give each new instance a random UUID string id and construction-time stamps.
 */
@Entity(name="VOLTRONIC_COULOMBS")
class CoulombEntity(
    @Id
    val id: String = UUID.randomUUID().toString(),

    val created: ZonedDateTime = ZonedDateTime.now(),
    var updated: ZonedDateTime = ZonedDateTime.now(),
    val deleted: ZonedDateTime? = null,

    @Column(unique = true)
    val name: String? = null,

    var ampHours: Double = 0.0,
    var soc: Double = 0.0
)
