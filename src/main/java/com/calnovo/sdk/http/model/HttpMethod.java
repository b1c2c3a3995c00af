package com.calnovo.sdk.http.model;

/**
 * The HTTP methods a RequestTaskWrapper can build a request for.
 */
public enum HttpMethod {
    GET, POST, DELETE, PUT
}
