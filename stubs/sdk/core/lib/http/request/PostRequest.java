package sdk.core.lib.http.request;

import common.net.http.client.request.BodyRequest;

/**
 * Stand-in for the sdk.core.lib POST request (a library not served by a registry): the parameters,
 * and any files, go into the body.
 */
public class PostRequest extends BodyRequest {
    public PostRequest(String url) {
        super(url, "POST");
    }
}
