/*
 * Sends each logback event to a remote log service as a JSON PUT. addLog builds the body from the
 * event's level, logger name and formatted message. It sends the body through a fresh HTTP client
 * that has this object registered as a request interceptor, so process fetches a token with the
 * default credentials and adds it as the Authorization header before the request leaves. A failed
 * token fetch leaves the request without that header rather than stopping it.
 */
package implementations;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import interfaces.ITokenProviderManager;
import interfaces.ITranspriemLogger;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import models.Logger;
import models.Token;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;

public class TranspriemLogger implements ITranspriemLogger, HttpRequestInterceptor {

    private final String loggerType = "services";
    private Map<Level, String> logTypeMapping;
    private Logger logger;
    private ITokenProviderManager tokenProviderManager;

    public TranspriemLogger(Logger logger) {
        logTypeMapping = new HashMap<>();
        this.logger = logger;
        mappingLogTypes();
        tokenProviderManager = new TokenProviderManager();
    }

    /**
     * Every level but ERROR collapses to INFO, so the service sees only two log types.
     */
    private void mappingLogTypes() {
        logTypeMapping.put(Level.INFO, "INFO");
        logTypeMapping.put(Level.TRACE, "INFO");
        logTypeMapping.put(Level.DEBUG, "INFO");
        logTypeMapping.put(Level.WARN, "INFO");
        logTypeMapping.put(Level.ERROR, "ERROR");
    }

    private String getEventRequestBody(ILoggingEvent loggingEvent) throws JsonProcessingException {
        Map<String, String> body = new HashMap<>();
        body.put("logger_type", loggerType);
        body.put("log_type", getLogType(loggingEvent));
        body.put("module", loggingEvent.getLoggerName());
        body.put("data", loggingEvent.getFormattedMessage());

        ObjectMapper objectMapper = new ObjectMapper();
        // The keys are logger_type, log_type, module and data, all strings; HashMap fixes no key
        // order in the output.
        return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(body);
    }

    private String getLogType(ILoggingEvent loggingEvent) {
        // Levels absent from the map, such as OFF or ALL, also fall back to INFO.
        return logTypeMapping
                .getOrDefault(loggingEvent.getLevel(), "INFO");
    }

    @Override
    public void process(HttpRequest httpRequest, HttpContext httpContext) throws HttpException, IOException {
        // Runs for each request the client sends, so every log entry costs a separate token GET to
        // the provider before its PUT.
        Token token = tokenProviderManager.getTokenWithDefaultCredentials(logger);
        if (token != null)
            httpRequest.addHeader(new BasicHeader("Authorization", token.toString()));
    }

    @Override
    public void addLog(ILoggingEvent event) {
        try {
            HttpPut httpPut = new HttpPut(logger.getURL().toURI());
            httpPut.setEntity(new StringEntity(getEventRequestBody(event), StandardCharsets.UTF_8));

            // A new client is built and closed for each event; addInterceptorFirst places this
            // object at the head of the request interceptors, so the header is set before sending.
            try (CloseableHttpClient httpClient = HttpClientBuilder
                    .create()
                    .addInterceptorFirst(this)
                    .setDefaultHeaders(Collections.singletonList(
                            new BasicHeader("Content-Type", "application/json")
                    )).build()) {

                try (CloseableHttpResponse response = httpClient.execute(httpPut)) {
                    // Only the status reason phrase is printed; a non-success status is not
                    // treated as an error.
                    System.out.println(String.format("Transpriem Logger - log status: %s", response.getStatusLine().getReasonPhrase()));
                }
            }

        } catch (URISyntaxException | IOException e) {
            System.err.println(String.format("Error: Transpriem logger error adding log: %s", e.getMessage()));
        }
    }
}
