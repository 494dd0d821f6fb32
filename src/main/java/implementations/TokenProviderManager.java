/*
 * Fetches an authentication token for a logger entity from a token provider over HTTP. The
 * provider URL and the default user and password come from transpriem-logger.properties through
 * Configurations, where environment variables or system properties can override them. getToken
 * builds a client with basic credentials, sends a GET and reads the JSON reply into a Token. Any
 * failure ends as a null token rather than an exception.
 */
package implementations;

import com.fasterxml.jackson.databind.ObjectMapper;

import interfaces.IApacheTokenProviderManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Map;

import models.Configurations;
import models.Credentials;
import models.Logger;
import models.Token;

import org.apache.http.HttpEntity;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class TokenProviderManager implements IApacheTokenProviderManager {

    @Override
    public CloseableHttpClient getHttpClient(Credentials credentials) {
        return HttpClientBuilder
                .create()
                .setDefaultCredentialsProvider(getDefaultCredentialsProvider(credentials))
                .build();
    }

    @Override
    public CredentialsProvider getDefaultCredentialsProvider(Credentials credentials) {
        CredentialsProvider provider = new BasicCredentialsProvider();
        // AuthScope.ANY offers these credentials to any host and realm that challenges the client,
        // not only the provider.
        provider.setCredentials(
                AuthScope.ANY,
                new UsernamePasswordCredentials(credentials.getUser(), credentials.getPassword())
        );
        return provider;
    }

    @Override
    public URL getTokenProviderURL() throws MalformedURLException {
        String url = Configurations.buildFrom("transpriem-logger.properties").getProperty("TOKENS_PROVIDER_URL");
        // An unset property arrives as an empty string, so new URL throws MalformedURLException,
        // which getToken catches as an IOException and turns into null.
        return new URL(url);
    }

    @Override
    public Credentials getDefaultCredentials() {
        String user = Configurations.buildFrom("transpriem-logger.properties").getProperty("TOKENS_USER_NAME");
        String password = Configurations.buildFrom("transpriem-logger.properties").getProperty("TOKENS_PASSWORD");
        return new Credentials(user, password);
    }

    @Override
    public Token getToken(Logger logger, Credentials credentials) {
        try {
            // The entity is appended with no separator, so a provider URL ending in /tokens/ and
            // the entity svc give /tokens/svc; the configured URL has to carry its own trailing
            // slash.
            URI uri = URI.create(String.format("%s%s", getTokenProviderURL().toString(), logger.getEntity()));
            HttpGet get = new HttpGet(uri);

            try (CloseableHttpClient httpClient = getHttpClient(credentials)) {
                try (CloseableHttpResponse response = httpClient.execute(get)) {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        ObjectMapper objectMapper = new ObjectMapper();
                        // The body must be a JSON object; its type and token fields become the
                        // Token, and a missing field arrives as null.
                        Map map = objectMapper.readValue(EntityUtils.toString(entity), Map.class);
                        return new Token((String) map.get("type"), (String) map.get("token"));
                    }
                }
            }

        } catch (IOException e) {
            System.err.println(String.format("Error: Transpriem logger error with token: %s", e.getMessage()));
        }
        // Reached when the response has no entity, or when any I/O or JSON parse error occurred.
        return null;
    }

    @Override
    public Token getTokenWithDefaultCredentials(Logger logger) {
        return getToken(logger, getDefaultCredentials());
    }
}
