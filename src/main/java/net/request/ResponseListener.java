package net.request;

/**
 * Receives the response of a request sent through NetConnection.executeWithCallback.
 */
public interface ResponseListener {

    void onResponse(Response response);
}
