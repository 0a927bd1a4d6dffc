/*
 * Pulls the status, the auth code and the result code out of an Alipay authV2 result map. The
 * "result" string is split on '&' and the text after each piece's first '=' is taken. That text
 * optionally loses one leading and one trailing double quote, and is stored by its key prefix.
 * Other keys are ignored. A null map leaves every field null.
 */
package user.ermao.errand.utils.alipay;

import java.util.Map;

/**
 * 支付宝授权结果（AuthTask.authV2 返回的 Map）
 * resultStatus 为 9000 且 resultCode 为 200 表示授权成功
 */
public class AuthResult {

    private String resultStatus;
    private String resultCode;
    private String authCode;

    /**
     * @param rawResult      authV2 的返回值
     * @param removeBrackets 是否去掉各值两端的双引号
     */
    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        String result = rawResult.get("result");
        //result 形如 success=true&auth_code=xxx&result_code=200
        if (result != null) {
            for (String value : result.split("&")) {
                // A piece with no '=' gives indexOf -1, so the whole piece becomes the value.
                String v = value.substring(value.indexOf('=') + 1);
                if (removeBrackets) {
                    // The regex removes at most one quote at the start and one at the end, so
                    // "abc" becomes abc.
                    v = v.replaceAll("^\"|\"$", "");
                }
                if (value.startsWith("auth_code=")) {
                    authCode = v;
                } else if (value.startsWith("result_code=")) {
                    resultCode = v;
                }
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getAuthCode() {
        return authCode;
    }
}
