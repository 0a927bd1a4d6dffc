/*
 * Sends one multipart/form-data POST. Each map entry becomes a text part, and the optional file
 * becomes a part named "file" declared as image/jpeg. A closing boundary line ends the body. After
 * writing, it reads and discards the response body, returns the status code, and disconnects in
 * every case. Timeouts and I/O errors propagate as IOException, with no retry.
 */
package user.ermao.errand.utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * HttpURLConnection 上传工具
 */
public class HttpConnectionUtil {

    /**
     * Used for both the connect and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT = 15000;
    private static final String LINE_END = "\r\n";
    private static final String PREFIX = "--";

    /**
     * multipart/form-data 方式上传图片（阻塞，需在子线程调用）
     *
     * @param url    上传地址
     * @param params 普通表单字段（如 token）
     * @param file   图片文件，字段名 "file"
     * @return HTTP 状态码
     */
    public static int doPostPicture(String url, Map<String, Object> params, File file) throws IOException {
        // A random UUID with its dashes removed gives a 32-character boundary, which is unlikely
        // to occur in the field values or the image bytes.
        String boundary = UUID.randomUUID().toString().replace("-", "");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            // Asks the server not to keep the socket open, in line with the disconnect in finally.
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            //普通字段
            if (params != null) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    StringBuilder sb = new StringBuilder();
                    // Each part starts with "--" plus the boundary on its own CRLF-terminated
                    // line. Its headers follow, then a blank line, then the value.
                    sb.append(PREFIX).append(boundary).append(LINE_END);
                    sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"").append(LINE_END);
                    sb.append("Content-Type: text/plain; charset=UTF-8").append(LINE_END);
                    sb.append(LINE_END);
                    // A null value is sent as an empty string. Other values go through
                    // String.valueOf, so the number 5 is sent as the text 5.
                    sb.append(entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
                    sb.append(LINE_END);
                    out.write(sb.toString().getBytes("UTF-8"));
                }
            }
            //文件字段
            if (file != null) {
                StringBuilder sb = new StringBuilder();
                sb.append(PREFIX).append(boundary).append(LINE_END);
                sb.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(file.getName()).append("\"").append(LINE_END);
                sb.append("Content-Type: image/jpeg").append(LINE_END);
                sb.append(LINE_END);
                out.write(sb.toString().getBytes("UTF-8"));
                // The file is streamed in 8 KB chunks, so a large image is never held in memory at
                // once. The input stream is closed even if a write fails.
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    in.close();
                }
                // The CRLF after the raw bytes separates the file data from the next boundary
                // line.
                out.write(LINE_END.getBytes("UTF-8"));
            }
            //结束标记
            out.write((PREFIX + boundary + PREFIX + LINE_END).getBytes("UTF-8"));
            out.flush();
            out.close();

            int code = conn.getResponseCode();
            //读完应答，便于连接释放
            InputStream response = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (response != null) {
                byte[] buffer = new byte[1024];
                while (response.read(buffer) != -1) {
                    // 忽略应答内容
                }
                response.close();
            }
            return code;
        } finally {
            // Runs after a normal return and after any exception, so the connection is released on
            // every path.
            conn.disconnect();
        }
    }
}
