/*
 * Factory that makes a new Endpoint for the given base URL on every call.
 */
package com.lanviza.core.network;

public class ServerConfig {
    public Endpoint createEndpoint(String url) {
        return new Endpoint(url);
    }
}
