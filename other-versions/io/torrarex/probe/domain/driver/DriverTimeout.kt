/*
 * Throwable subclass that only passes its message to Throwable.
 */
package io.torrarex.probe.domain.driver

class DriverTimeout(message:String) : Throwable(message) {

}
