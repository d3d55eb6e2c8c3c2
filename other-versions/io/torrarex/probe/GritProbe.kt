/*
 * Starts the Spring Boot application with the command-line arguments.
 */
package io.torrarex.probe

import org.springframework.boot.SpringApplication

fun main(args: Array<String>) {
    SpringApplication.run(GritProbe::class.java, *args)
}
