/*
 * Adds Apache HttpClient construction, with basic-auth credentials, to the token provider
 * contract.
 */
package interfaces;

import models.Credentials;

import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;

public interface IApacheTokenProviderManager extends ITokenProviderManager {

    CloseableHttpClient getHttpClient(Credentials credentials);
    CredentialsProvider getDefaultCredentialsProvider(Credentials credentials);
}
