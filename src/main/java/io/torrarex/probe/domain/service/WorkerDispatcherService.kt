/*
 * Marker interface under which the polling dispatcher is registered.
 */
package io.torrarex.probe.domain.service

interface WorkerDispatcherService
