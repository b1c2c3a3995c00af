package sdk.core.lib.http.request;

import common.net.http.client.request.BodyRequest;

/**
 * Stand-in for the sdk.core.lib PUT request (a library not served by a registry): the parameters,
 * and any files, go into the body.
 */
public class PutRequest extends BodyRequest {
    public PutRequest(String url) {
        super(url, "PUT");
    }
}
