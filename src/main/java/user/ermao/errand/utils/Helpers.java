/*
 * Small static helpers: a null-or-empty check over several strings, a check that a request holds a
 * parsed response object, MD5 hex digests, stripping the directory and extension from a path, and
 * encoding a bitmap as PNG bytes.
 */
package user.ermao.errand.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import user.ermao.errand.requests.BaseRequest;

/**
 * 通用工具方法
 */
public class Helpers {

    /**
     * 判断字符串是否为空：任意一个参数为 null 或 "" 即返回 true（不做 trim，调用方自行处理）
     */
    public static boolean isEmpty(String... strings) {
        // Calling isEmpty() with no arguments counts as empty and returns true.
        if (strings == null || strings.length == 0) {
            return true;
        }
        for (String str : strings) {
            if (str == null || str.length() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断请求是否拿到了可解析的应答（HTTP 应答已解析为 JSON 对象）
     */
    public static boolean isRequestValid(BaseRequest request) {
        return request != null && request.getResponseObject() != null;
    }

    /**
     * MD5 加密，返回 32 位小写十六进制字符串
     */
    public static String getMD5(String str) {
        if (str == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff stops sign extension, so byte -1 prints as ff rather than
                // ffffffff. Sixteen digest bytes give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support MD5 and UTF-8, so these checked exceptions are
            // rethrown unchecked.
            throw new IllegalStateException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 从文件路径中取文件名（不含目录和扩展名），如 /a/b/head.jpg → head
     */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // Since dot must be greater than 0, a name such as .profile stays whole. For a.tar.gz only
        // the last dot counts, giving a.tar.
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        return name;
    }

    /**
     * Bitmap 转 byte[]（PNG），用于微信分享缩略图
     */
    public static byte[] bitmap2byte(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        return output.toByteArray();
    }
}
