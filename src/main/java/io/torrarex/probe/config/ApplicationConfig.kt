/*
 * Registers application-wide beans and turns on Spring's scheduled-task support. It adjusts the
 * Jackson mapper that Spring Boot builds, creates a VersionHolder from the application context,
 * and supplies a default RestTemplate that other beans can inject.
 */
package io.torrarex.probe.config

import com.fasterxml.jackson.datatype.jsr310.ser.ZonedDateTimeSerializer
import io.torrarex.probe.util.VersionHolder
import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer
import org.springframework.context.ApplicationContext
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder
import org.springframework.scheduling.annotation.EnableScheduling
import org.springframework.web.client.RestTemplate
import java.time.format.DateTimeFormatter

@Configuration
@EnableScheduling
class ApplicationConfig {

    /**
     * This pattern applies to java.util.Date values through simpleDateFormat, while ZonedDateTime
     * values use the serializer registered below.
     */
    private val dateTimeFormat = "yyyy-MM-dd HH:mm:ss";

    @Bean
    fun jsonCustomizer(): Jackson2ObjectMapperBuilderCustomizer {
        return object : Jackson2ObjectMapperBuilderCustomizer {
            override fun customize(builder: Jackson2ObjectMapperBuilder) {
                builder.simpleDateFormat(dateTimeFormat);
                // Writes ZonedDateTime as ISO-8601 with its offset and zone, instead of the simple
                // pattern above.
                builder.serializers(ZonedDateTimeSerializer(DateTimeFormatter.ISO_DATE_TIME))
            }
        }
    }

    @Bean
    fun getVersionHolder(context: ApplicationContext?): VersionHolder? {
        return VersionHolder(context);
    }

    @Bean
    fun restTemplate(): RestTemplate {
        // This is a plain RestTemplate: it sets no timeouts, interceptors or custom converters.
        return RestTemplate()
    }


}
