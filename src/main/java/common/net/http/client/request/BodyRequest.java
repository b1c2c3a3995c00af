/*
 * Collects text parameters and files for one request, then picks the body shape when the body is
 * created, so every params and addFileParams call must come before createBody. Progress listeners
 * from all addFileParams calls share one list, so each one hears the progress of the whole body,
 * not just of its own files.
 */
package common.net.http.client.request;

import com.zhouyou.http.body.ProgressResponseCallBack;
import com.zhouyou.http.request.BaseRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * A request with a body. Without files the parameters go as a form; with files the parameters and
 * the files go as multipart form data, and each file part's listener hears how much of the whole
 * body has been written.
 */
public class BodyRequest extends BaseRequest {
    /**
     * Keys keep the order they were first added in, and a repeated key gets its files appended,
     * which fixes the order of the file parts.
     */
    private final Map<String, List<File>> fileParams = new LinkedHashMap<>();
    private final List<ProgressResponseCallBack> progressCallBacks = new ArrayList<>();

    public BodyRequest(String url, String method) {
        super(url, method);
    }

    public BodyRequest params(String key, String value) {
        params.put(key, value);
        return this;
    }

    public BodyRequest addFileParams(String key, List<File> files, ProgressResponseCallBack callBack) {
        fileParams.computeIfAbsent(key, k -> new ArrayList<>()).addAll(files);
        if (callBack != null) {
            progressCallBacks.add(callBack);
        }
        return this;
    }

    @Override
    protected RequestBody createBody() {
        if (fileParams.isEmpty()) {
            return super.createBody();
        }
        MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // Text fields go before all file parts. A key added with an empty file list adds no part
        // but still makes the body multipart.
        for (Map.Entry<String, String> entry : params.urlParamsMap.entrySet()) {
            multipart.addFormDataPart(entry.getKey(), entry.getValue());
        }
        MediaType octetStream = MediaType.parse("application/octet-stream");
        for (Map.Entry<String, List<File>> entry : fileParams.entrySet()) {
            for (File file : entry.getValue()) {
                multipart.addFormDataPart(entry.getKey(), file.getName(), RequestBody.create(octetStream, file));
            }
        }
        RequestBody body = multipart.build();
        // With no listeners the plain multipart body is sent; otherwise it is wrapped so that the
        // bytes written can be counted.
        return progressCallBacks.isEmpty() ? body : new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                long total = contentLength();
                BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                    private long written;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        // The count grows only after the write succeeds. Each listener then gets
                        // the running count, for example 4096 of 10000 with done false.
                        written += byteCount;
                        for (ProgressResponseCallBack callBack : progressCallBacks) {
                            callBack.onResponseProgress(written, total, written == total);
                        }
                    }
                });
                body.writeTo(counting);
                // The buffered wrapper holds bytes until it is flushed. Without this the tail
                // would never reach sink or the count, and no call would report done.
                counting.flush();
            }
        };
    }
}
