package models;

import java.net.MalformedURLException;
import java.net.URL;

public class Logger {

    private final String entity;
    private final URL url;

    /**
     * The URL is parsed here, so a string without a known protocol, such as "not-a-url", fails
     * with MalformedURLException.
     */
    public Logger(String entity, String url) throws MalformedURLException {
        this.entity = entity;
        this.url = new URL(url);
    }

    public String getEntity() {
        return entity;
    }

    public URL getURL() {
        return url;
    }
}
