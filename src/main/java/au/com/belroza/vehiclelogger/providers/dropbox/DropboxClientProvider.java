package au.com.belroza.vehiclelogger.providers.dropbox;

import au.com.belroza.vehiclelogger.providers.AnalyticsProvider;

import com.dropbox.core.v2.DbxClientV2;

/**
 * Holds the one Dropbox client, built from the user's access token by init().
 */
public class DropboxClientProvider {

    private static DbxClientV2 client;
    private static String clientToken;

    /**
     * Builds the client for the token; a client for the same token is kept.
     */
    public static void init(String accessToken) {
        if (client == null || !accessToken.equals(clientToken)) {
            client = new DbxClientV2(AnalyticsProvider.context.getApplicationContext(), accessToken);
            clientToken = accessToken;
        }
    }

    public static DbxClientV2 getClient() {
        if (client == null) {
            throw new IllegalStateException("Dropbox client not initialized.");
        }
        return client;
    }
}
