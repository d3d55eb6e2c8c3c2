/*
 * Starts the Spring Boot application, with GritProbe as the configuration and component-scan root.
 */
package io.torrarex.probe

import org.springframework.boot.SpringApplication
import org.springframework.boot.autoconfigure.SpringBootApplication

@SpringBootApplication
class GritProbe

fun main(args: Array<String>) {
    SpringApplication.run(GritProbe::class.java, *args)

}
