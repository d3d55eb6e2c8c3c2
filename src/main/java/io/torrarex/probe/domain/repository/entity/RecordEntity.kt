package io.torrarex.probe.domain.repository.entity

import java.time.ZonedDateTime

import javax.persistence.Entity
import javax.persistence.Id
import javax.persistence.Lob

/**
 * A telemetry record kept in the buffer database until it has been sent again.
 */
@Entity(name = "RECORDS")
class RecordEntity(
    @Id
    val id: String,

    val created: ZonedDateTime,
    val updated: ZonedDateTime,
    val deleted: ZonedDateTime?,

    @Lob
    val telemetry: String
)
