/*
 * Looks up the first bean annotated @SpringBootApplication and exposes its package's
 * implementation version, or "unknown" when there is no such bean or version.
 */
package io.torrarex.probe.util

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.context.ApplicationContext
import java.util.Optional

class VersionHolder(context: ApplicationContext?) {
    /**
     * Set once at construction; a null context throws there.
     */
    val version: String?

    init{
        // Implementation version from the package of the @SpringBootApplication bean
        version = context!!.getBeansWithAnnotation(SpringBootApplication::class.java).entries.stream().findFirst().flatMap<Any> { es ->
            Optional.ofNullable(
                es.value.javaClass.`package`.implementationVersion
            )
        }.orElse("unknown").toString()
    }
}
