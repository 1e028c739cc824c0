package io.github.belnorex.monitor.host;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * A host application that gets the monitor back end only from the starter's auto-configuration.
 */
@SpringBootApplication
public class TestHostApplication {
}
