// Example: logs one INFO and one ERROR message through SLF4J; example/logback.xml sends them to Transpriem.

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Example {

    private static final Logger logger = LoggerFactory.getLogger("Example");

    public static void main(String[] args) {
        // Each logged event becomes its own request to the logging service, as the test counts.
        logger.info("Example started");
        logger.error("Example failed to open its data file");
    }
}
