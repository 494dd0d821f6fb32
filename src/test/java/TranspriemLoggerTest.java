/*
 * Tests the Transpriem SLF4J appender, token manager and configuration against an in-process HTTP
 * server that mimics the token and log endpoints and records what it receives. Before each test
 * the server starts on a free port and its address is written into system properties; after each
 * test they are cleared. configuredLogger builds an isolated logback context that holds only the
 * appender, so only logs sent by that appender reach the recorded list.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.status.Status;
import ch.qos.logback.core.status.StatusUtil;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;

import implementations.TokenProviderManager;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import models.Configurations;
import models.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TranspriemLoggerTest {

    private static final Map<String, String> SETTINGS = Map.of("TRANSPRIEM_LOGGER_URL", "URL/logs",
            "TOKENS_PROVIDER_URL", "URL/tokens/", "TOKENS_LOGGER_ENTITY", "billing",
            "TOKENS_USER_NAME", "user", "TOKENS_PASSWORD", "secret");

    private HttpServer server;
    private String url;
    /**
     * Copy-on-write lists because the server's handlers add to them on its own threads while the
     * test thread reads them.
     */
    private final List<String> issuedTokens = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> logs = new CopyOnWriteArrayList<>();

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so tests do not depend on 8090 being available.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/tokens/", exchange -> {
            // The token is the requested entity plus a random suffix, so /tokens/billing gives
            // billing-<uuid> and a test can check which entity a token was issued for.
            String token = exchange.getRequestURI().getPath().replace("/tokens/", "") + "-" + UUID.randomUUID();
            issuedTokens.add(token);
            byte[] body = String.format("{\"type\":\"Bearer\",\"token\":\"%s\"}", token).getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        }).setAuthenticator(new BasicAuthenticator("transpriem") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return user.equals("user") && password.equals("secret");
            }
        });
        server.createContext("/logs", exchange -> {
            @SuppressWarnings("unchecked")
            Map<String, String> log = new ObjectMapper().readValue(exchange.getRequestBody(), Map.class);
            log.put("method", exchange.getRequestMethod());
            log.put("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
            // getFirst gives null when the header is absent, which the token failure test checks.
            log.put("Authorization", exchange.getRequestHeaders().getFirst("Authorization"));
            logs.add(log);
            // A length of -1 sends the 201 with no response body.
            exchange.sendResponseHeaders(201, -1);
            exchange.close();
        });
        server.start();
        // Built after start from the port actually bound, then used to fill the settings.
        url = String.format("http://localhost:%d", server.getAddress().getPort());
        SETTINGS.forEach((key, value) -> System.setProperty(key, value.replace("URL", url)));
    }

    @AfterEach
    void stopServer() {
        // Clearing keeps per-test overrides such as a bad URL or password from leaking into later
        // tests.
        SETTINGS.keySet().forEach(System::clearProperty);
        server.stop(0);
    }

    /**
     * A fresh LoggerContext configured from inline XML, independent of any global logback setup,
     * whose root sends every DEBUG or higher event to the appender.
     */
    private org.slf4j.Logger configuredLogger() throws Exception {
        LoggerContext context = new LoggerContext();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        configurator.doConfigure(new ByteArrayInputStream(("<configuration>"
                + "<appender name=\"T\" class=\"loggers.appenders.TranspriemLoggerAppender\"/>"
                + "<root level=\"DEBUG\"><appender-ref ref=\"T\"/></root></configuration>").getBytes()));
        return context.getLogger("payments");
    }

    @Test
    void appenderSendsEachEventAsJsonWithAnIssuedToken() throws Exception {
        org.slf4j.Logger logger = configuredLogger();
        logger.error("card refused");
        logger.warn("slow answer");
        // Checks placeholder formatting and that non-ASCII text survives the JSON round trip.
        logger.info("order {} paid in {}", 42, "\u6771\u4eac");

        // The expected log_type for the warn call is INFO.
        String[][] expected = {{"ERROR", "card refused"}, {"INFO", "slow answer"}, {"INFO", "order 42 paid in \u6771\u4eac"}};
        // There is no waiting, so each PUT must be complete before its logging call returns.
        assertEquals(expected.length, logs.size());
        for (int i = 0; i < expected.length; i++) {
            Map<String, String> log = logs.get(i);
            assertEquals("PUT", log.get("method"));
            assertEquals("application/json", log.get("Content-Type"));
            // The i-th log must carry the i-th issued token, so one token is fetched per event, in
            // order.
            assertEquals("Bearer " + issuedTokens.get(i), log.get("Authorization"));
            assertEquals("services", log.get("logger_type"));
            assertEquals("payments", log.get("module"));
            assertEquals(expected[i][0], log.get("log_type"));
            assertEquals(expected[i][1], log.get("data"));
        }
    }

    @Test
    void appenderWithMalformedUrlSendsNothing() throws Exception {
        // A value with no protocol, so no token request and no log may reach the server.
        System.setProperty("TRANSPRIEM_LOGGER_URL", "not-a-url");
        configuredLogger().error("lost");

        assertTrue(logs.isEmpty());
        assertTrue(issuedTokens.isEmpty());
    }

    @Test
    void tokenIsIssuedForTheEntityOnlyWithTheRightCredentials() throws Exception {
        Logger logger = new Logger("billing", url + "/logs");
        TokenProviderManager manager = new TokenProviderManager();

        // valueOf turns a null result into "null", so a failure shows as a mismatch instead of an
        // exception.
        String token = String.valueOf(manager.getTokenWithDefaultCredentials(logger));
        assertEquals("Bearer " + issuedTokens.get(0), token);
        assertTrue(issuedTokens.get(0).startsWith("billing-"));

        System.setProperty("TOKENS_PASSWORD", "wrong");
        // The second call must return null, so the manager has to read the password on each call
        // rather than keep the first one.
        assertNull(manager.getTokenWithDefaultCredentials(logger));
        assertEquals(1, issuedTokens.size());

        // With the wrong password still set, the appender must send the log without an
        // Authorization header.
        org.slf4j.Logger appenderLogger = configuredLogger();
        appenderLogger.error("sent without a token");
        assertNull(logs.get(0).get("Authorization"));
        LoggerContext context = ((ch.qos.logback.classic.Logger) appenderLogger).getLoggerContext();
        // Time 0 covers every status since creation; the failed token fetch must not be recorded
        // at ERROR level.
        assertTrue(new StatusUtil(context).getHighestLevel(0) < Status.ERROR);
    }

    @Test
    void systemPropertyOverridesTheFileWhichOverridesTheEmptyDefault() {
        // The property set in startServer must win over the file's value.
        Configurations configurations = Configurations.buildFrom("transpriem-logger.properties");
        assertEquals(url + "/logs", configurations.getProperty("TRANSPRIEM_LOGGER_URL"));

        System.clearProperty("TRANSPRIEM_LOGGER_URL");
        assertEquals("http://localhost:8090/logs", configurations.getProperty("TRANSPRIEM_LOGGER_URL"));
        // A key found in neither place gives an empty string, not null.
        assertEquals("", configurations.getProperty("NOT_A_KEY"));
    }
}
