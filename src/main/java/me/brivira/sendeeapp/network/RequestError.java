/*
 * Declares the two reactions to server error codes: an API version mismatch and an invalid session
 * token.
 */
package me.brivira.sendeeapp.network;

public interface RequestError {
    void onApiVersionMismatch();
    void onTokenInvalid();
}
