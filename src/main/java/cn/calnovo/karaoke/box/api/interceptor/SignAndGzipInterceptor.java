/*
 * Adds signed device headers to each request whose URL contains the OTT, DDNS or main server base
 * address and passes others through unchanged. A form POST is first rebuilt as a flat url-encoded
 * body, unpacking a JSON PARAMS field into separate fields, and every field is handed to
 * RequestParams so it enters the sign. Then Accept, Content-Type and the signed parameters are
 * added as headers, and a JSON body posted to a music/upload path is gzip-compressed on the way
 * out.
 */
package cn.calnovo.karaoke.box.api.interceptor;

import android.text.TextUtils;

import cn.calnovo.karaoke.box.api.ApiUrls;
import cn.calnovo.karaoke.box.api.RequestParams;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import com.orhanobut.logger.Logger;

public class SignAndGzipInterceptor implements Interceptor {

    @Override
    public Response intercept(final Chain chain) throws IOException {
        Request request = chain.request();
        // Created before the URL check, so every request builds one; its constructor stamps the
        // time used in the sign.
        RequestParams requestParams = new RequestParams(request.url().toString());
        // 对后台接口进行sign算法
        if (request.url().toString().contains(ApiUrls.ottBaseUrl)
                || request.url().toString().contains(ApiUrls.ddnsBaseUrl)
                || request.url().toString().contains(ApiUrls.serverBaseUrl)) {

            Logger.e("url:" + request.url().toString());
            // Only FormBody bodies are rewritten; other bodies keep their bytes and only the URL
            // query contributes to the sign.
            if ("POST".equals(request.method()) && request.body() instanceof FormBody) {
                MediaType mediaType = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
                StringBuffer buffer = new StringBuffer();
                FormBody oldBody = (FormBody) request.body();
                if (oldBody != null) {
                    for (int i = 0; i < oldBody.size(); i++) {
                        String name = oldBody.name(i);
                        String value = oldBody.value(i);
                        // A PARAMS field holding JSON is flattened: {"a":"1"} becomes 'a=1&' in
                        // the new body and a=1 in the sign, and PARAMS itself is dropped.
                        if (!TextUtils.isEmpty(name) && name.equals("PARAMS") && !TextUtils.isEmpty(value)) {
                            JSONObject object = JSON.parseObject(value);
                            for (Map.Entry<String, Object> entry : object.entrySet()) {
                                String jsonKey = entry.getKey();
                                String jsonValue = (String) entry.getValue();
                                requestParams.addJsonParam(jsonKey, jsonValue);
                                buffer.append(jsonKey + "=" + URLEncoder.encode(jsonValue, "utf-8") + "&");
                            }
                        } else {
                            // Each re-encoded pair ends with '&', so the new body carries a
                            // trailing separator.
                            buffer.append(name + "=" + URLEncoder.encode(value, "utf-8") + "&");
                            requestParams.addJsonParam(name, value);
                        }
                    }
                }
                // The rebuilt body uses a url-encoded UTF-8 media type whatever the old body
                // declared.
                RequestBody body = RequestBody.create(mediaType, buffer.toString());
                Request.Builder requestBuilder = request.newBuilder().post(body);
                request = requestBuilder.build();
            }
            Request.Builder builder = request.newBuilder();
            builder.addHeader("Accept", "application/json");
            builder.addHeader("Content-Type", "application/json");

            boolean shouldGzip = false;
            // contentLength() > 0 leaves out empty bodies and those of unknown length (-1).
            if (request.body() != null
                    && request.url().url().getPath().contains("music/upload")
                    && request.body().contentLength() > 0 && "json".equals(request.body().contentType().subtype())) {
                builder.addHeader("Content-Encoding", "gzip");
                shouldGzip = true;
            }

            // Signing runs after the form rewrite, so the sign covers the same fields as the new
            // body; a missing deviceId throws here and fails the call.
            Map<String, Object> headersParams = requestParams.buildSignedParams();
            for (String headersKey : headersParams.keySet()) {
                if (!TextUtils.isEmpty(headersKey) && headersParams.get(headersKey) != null) {
                    builder.addHeader(headersKey, String.valueOf(headersParams.get(headersKey)));
                }
            }

            if (shouldGzip) {
                // The gzip wrapper replaces the body only after all headers are set, keeping the
                // original method.
                builder.method(request.method(), gzipRequestBody(request.body()));
            }
            request = builder.build();
        }
        return chain.proceed(request);
    }

    private RequestBody gzipRequestBody(final RequestBody body) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() {
                // -1 marks the length as unknown, so OkHttp streams the compressed body instead of
                // declaring the uncompressed size.
                return -1;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                body.writeTo(gzipSink);
                // Closing the gzip sink is needed to write the gzip trailer after the body.
                gzipSink.close();
            }
        };
    }
}
