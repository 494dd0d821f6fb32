/*
 * Contract for locating the token provider, supplying default credentials and fetching a Token for
 * a logger entity.
 */
package interfaces;

import java.net.MalformedURLException;
import java.net.URL;

import models.Credentials;
import models.Logger;
import models.Token;

public interface ITokenProviderManager {

    URL getTokenProviderURL() throws MalformedURLException;
    Credentials getDefaultCredentials();
    Token getToken(Logger logger, Credentials credentials);
    Token getTokenWithDefaultCredentials(Logger logger);
}
