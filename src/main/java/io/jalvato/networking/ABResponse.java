/*
 * Immutable status and body pair that ABRequest.call builds; body is null only with status 0.
 */
package io.jalvato.networking;

/**
 * The server's answer: its status code (0 when no answer came) and body.
 */
public class ABResponse {

    public final int statusCode;
    public final String body;

    public ABResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
