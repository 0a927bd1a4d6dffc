/*
 * Part of the backend stand-in (see ErrandServer): reads a multipart/form-data body, as
 * HttpConnectionUtil.doPostPicture sends it.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

class Multipart {

    /**
     * The parts by name. A text part gives its UTF-8 text; a file part (one with a filename) gives
     * its bytes in Base64, and its filename under name + ".filename".
     */
    static Map<String, String> parse(byte[] body, String contentType) throws ErrandServer.Fail {
        String boundary = null;
        for (String param : contentType.split(";")) {
            param = param.trim();
            if (param.startsWith("boundary=")) boundary = unquote(param.substring(9));
        }
        if (boundary == null || boundary.isEmpty()) throw new ErrandServer.Fail(1, "上传格式不正确");

        // ISO-8859-1 maps each byte to one char and back, so offsets and bytes survive.
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        Map<String, String> p = new LinkedHashMap<>();
        int at = all.indexOf(delimiter);
        while (at >= 0) {
            int start = at + delimiter.length();
            if (all.startsWith("--", start)) break; // closing delimiter
            int next = all.indexOf("\r\n" + delimiter, start);
            if (next < 0) break;
            String part = all.substring(start, next);
            if (part.startsWith("\r\n")) part = part.substring(2);
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd >= 0) {
                String head = new String(part.substring(0, headEnd).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                byte[] content = part.substring(headEnd + 4).getBytes(StandardCharsets.ISO_8859_1);
                String name = attribute(head, "name");
                String filename = attribute(head, "filename");
                if (name != null) {
                    if (filename != null) {
                        p.put(name, Base64.getEncoder().encodeToString(content));
                        p.put(name + ".filename", filename);
                    } else {
                        p.put(name, new String(content, StandardCharsets.UTF_8));
                    }
                }
            }
            at = next + 2;
        }
        return p;
    }

    /** name="value" from a part's Content-Disposition header. */
    private static String attribute(String head, String key) {
        for (String line : head.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) continue;
            for (String item : line.substring(line.indexOf(':') + 1).split(";")) {
                item = item.trim();
                if (item.startsWith(key + "=")) return unquote(item.substring(key.length() + 1));
            }
        }
        return null;
    }

    private static String unquote(String v) {
        v = v.trim();
        if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
        return v;
    }
}
