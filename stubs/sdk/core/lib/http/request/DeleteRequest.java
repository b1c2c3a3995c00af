package sdk.core.lib.http.request;

import com.zhouyou.http.request.BaseRequest;

/**
 * Stand-in for the sdk.core.lib DELETE request (a library not served by a registry): the parameters
 * go into the query.
 */
public class DeleteRequest extends BaseRequest {
    public DeleteRequest(String url) {
        super(url, "DELETE");
    }
}
