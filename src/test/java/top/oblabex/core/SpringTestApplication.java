package top.oblabex.core;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.PropertySource;

/**
 * An application using the library: its Spring Boot context scans top.oblabex.core.
 */
@SpringBootApplication
@PropertySource("classpath:oblabex-spring-test.properties")
public class SpringTestApplication {
}
