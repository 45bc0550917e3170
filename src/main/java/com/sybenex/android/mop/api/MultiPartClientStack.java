/*
 * Sends a MultiPartRequest itself over HttpURLConnection as a multipart POST and hands any other
 * request to HurlStack unchanged. For a multipart request it sets the request's headers, then the
 * additional headers, then forces the body content type. It writes every string part, then every
 * file part, then the closing boundary. It then reads the status, headers and body back into a
 * Volley HttpResponse, and disconnects whether this succeeds or throws.
 */
package com.sybenex.android.mop.api;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;
import com.sybenex.android.mop.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Summary - MultiPartRequest 의 문자열과 파일 파트를 multipart/form-data 로 보내는 스택.
 * 다른 요청은 HurlStack 이 그대로 보낸다.
 */
public class MultiPartClientStack extends HurlStack {

    /**
     * Multipart header lines and part ends use CRLF, so every line written below ends with this.
     */
    private static final String LINE_END = "\r\n";

    @Override
    public com.android.volley.toolbox.HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        if (!(request instanceof MultiPartRequest)) {
            return super.executeRequest(request, additionalHeaders);
        }
        MultiPartRequest multiPartRequest = (MultiPartRequest) request;

        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        connection.setConnectTimeout(request.getTimeoutMs());
        connection.setReadTimeout(request.getTimeoutMs());
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        // Additional headers are set after the request's own, so a name present in both takes the
        // additional value. Content-Type is set last and overrides both.
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        connection.setRequestProperty("Content-Type", multiPartRequest.getBodyContentType());

        try {
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            for (Map.Entry<String, String> part : multiPartRequest.getStringUploads().entrySet()) {
                // Each part opens with "--" plus the boundary, and a blank line (two LINE_END)
                // separates the part's headers from its value.
                out.writeBytes("--" + MultiPartRequest.BOUNDARY + LINE_END);
                out.writeBytes("Content-Disposition: form-data; name=\"" + part.getKey() + "\"" + LINE_END);
                out.writeBytes("Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END);
                // Values are written as UTF-8 bytes, because writeBytes keeps only the low byte of
                // each char and would corrupt non-ASCII text.
                out.write(part.getValue().getBytes("UTF-8"));
                out.writeBytes(LINE_END);
            }
            for (Map.Entry<String, File> part : multiPartRequest.getFileUploads().entrySet()) {
                File file = part.getValue();
                String mimeType = Utils.getMimeType(file.getName());
                out.writeBytes("--" + MultiPartRequest.BOUNDARY + LINE_END);
                // The header line carrying the file name is UTF-8 encoded for the same reason,
                // while the fixed ASCII lines use writeBytes.
                out.write(("Content-Disposition: form-data; name=\"" + part.getKey() + "\"; filename=\""
                        + file.getName() + "\"" + LINE_END).getBytes("UTF-8"));
                // A file whose name gives no MIME type is sent as application/octet-stream.
                out.writeBytes("Content-Type: " + (mimeType == null ? "application/octet-stream" : mimeType) + LINE_END + LINE_END);
                // The file is copied in 8192-byte chunks rather than loaded whole, and the finally
                // block closes it even if a read or write throws.
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    in.close();
                }
                out.writeBytes(LINE_END);
            }
            // The closing delimiter is the boundary followed by "--". When there are no parts at
            // all, this is the only line sent.
            out.writeBytes("--" + MultiPartRequest.BOUNDARY + "--" + LINE_END);
            out.flush();
            out.close();

            // getResponseCode completes the exchange. A null header key, which HttpURLConnection
            // uses for the status line, is skipped.
            int statusCode = connection.getResponseCode();
            List<Header> headers = new ArrayList<>();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    for (String value : header.getValue()) {
                        headers.add(new Header(header.getKey(), value));
                    }
                }
            }
            // Status 400 and above reads the error stream, for example 404. Lower codes, such as
            // 200, read the normal stream. A null error stream yields an empty body.
            InputStream body = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            if (body != null) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = body.read(buffer)) != -1) {
                    content.write(buffer, 0, read);
                }
                body.close();
            }
            return new com.android.volley.toolbox.HttpResponse(statusCode, headers, content.toByteArray());
        } finally {
            connection.disconnect();
        }
    }
}
