package sdk.core.lib.http.request;

import com.zhouyou.http.request.BaseRequest;

/**
 * Stand-in for the sdk.core.lib GET request (a library not served by a registry): the parameters
 * go into the query.
 */
public class GetRequest extends BaseRequest {
    public GetRequest(String url) {
        super(url, "GET");
    }
}
