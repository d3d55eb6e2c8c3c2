/*
 * Spring Data repository that stores, pages and sorts CoulombEntity rows keyed by their String id.
 */
package io.torrarex.probe.domain.driver.voltronic.repository

import io.torrarex.probe.domain.driver.voltronic.entity.CoulombEntity

import java.util.Optional

import org.springframework.data.repository.PagingAndSortingRepository

interface VoltronicCoulombRepository
    : PagingAndSortingRepository<CoulombEntity, String> {

    // Derived query that returns an empty Optional when no row has this name.
    fun findByName(name: String): Optional<CoulombEntity>
}
