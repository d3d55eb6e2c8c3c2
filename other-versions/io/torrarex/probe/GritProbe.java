/*
 * Starts the Spring application; @SpringBootApplication scans components from this package
 * downward.
 */
package io.torrarex.probe;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class GritProbe {

	public static void main(String[] args) {
		SpringApplication.run(GritProbe.class, args);
	}

}
