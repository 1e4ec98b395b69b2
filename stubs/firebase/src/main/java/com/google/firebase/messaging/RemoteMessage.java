// Stand-in for Firebase Cloud Messaging's client (com.google.firebase.messaging): the served SDK
// needs Google Play services and Google's push servers to deliver messages.
package com.google.firebase.messaging;

import java.util.Map;

/** A data push: the key/value pairs the sender attached. */
public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
