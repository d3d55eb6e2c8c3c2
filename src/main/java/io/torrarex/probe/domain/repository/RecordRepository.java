/*
 * Spring Data repository for RecordEntity rows keyed by String, adding a pageable query that
 * returns records ordered newest first by created.
 */
package io.torrarex.probe.domain.repository;

import io.torrarex.probe.domain.repository.entity.RecordEntity;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.PagingAndSortingRepository;

public interface RecordRepository extends PagingAndSortingRepository<RecordEntity, String> {
    public List<RecordEntity> findAllByOrderByCreatedDesc(Pageable pageable);
}
