/*
 * Completion callback with two onDone overloads, one without and one with a string response.
 */
package io.raindrop.raindropio.helpers;

public interface SimpleCallback {
    void onDone();
    void onDone(String response);
}
