/*
 * JSON field names for the server and upload endpoints, kept in one place.
 */
package com.lanviza.util;

public class JsonKeys {
    public static final String SERVER_ENDPOINT = "serverEndpoint";
    public static final String UPLOAD_ENDPOINT = "uploadEndpoint";
}
