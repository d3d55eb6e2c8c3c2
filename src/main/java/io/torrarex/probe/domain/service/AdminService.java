/*
 * Service contract exposing the identifier of the running instance.
 */
package io.torrarex.probe.domain.service;

public interface AdminService {
    public String getInstanceId();
}
