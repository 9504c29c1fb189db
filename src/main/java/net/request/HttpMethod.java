package net.request;

/**
 * The request method of a {@link Request}. NetConnection sends POST as POST and anything else as
 * GET; a PUT goes as POST with an X-HTTP-Method-Override header.
 */
public enum HttpMethod {
    GET,
    POST
}
