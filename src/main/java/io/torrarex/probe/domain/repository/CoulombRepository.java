/*
 * Spring Data repository for CoulombEntity rows keyed by String, with paging, sorting and an
 * Optional lookup by name.
 */
package io.torrarex.probe.domain.repository;

import io.torrarex.probe.domain.driver.voltronic.entity.CoulombEntity;

import java.util.Optional;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface CoulombRepository extends PagingAndSortingRepository<CoulombEntity, String> {
    public Optional<CoulombEntity> findByName(String name);
}
