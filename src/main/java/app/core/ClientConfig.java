/*
 * Resolves the address on every call, so a changed setting applies to the next request without
 * rebuilding this object.
 */
package app.core;

import android.content.Context;

import api.ApiClient;

/**
 * Where the game server is: the setting "gameServerUrl" when it is set, otherwise the address the
 * puzzle catalogue names (ApiClient.baseUrl).
 */
public class ClientConfig {

    private final Context context;

    public ClientConfig(Context context) {
        this.context = context;
    }

    public String getServerUrl() {
        String url = SettingManager.getInstance(context).getString("gameServerUrl", "");
        // A null or empty setting both fall back to the catalogue address.
        return url != null && url.length() > 0 ? url : ApiClient.baseUrl;
    }
}
