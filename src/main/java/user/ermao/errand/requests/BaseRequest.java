/*
 * Sends one HTTP call for a request model and collects the outcome for a listener. The constructor
 * stores the model, defaults to POST and builds a response handler that passes the client's
 * success, failure and retry callbacks back to this object. setUrl must come before
 * executeRequest, which turns the model into a form-encoded body through addToJSONObject and sends
 * it. onSuccess and onFailure record the status and headers, turn the body into a string and, when
 * it parses, a JSONObject, then fireRequestFinished hands this request to the registered
 * RequestHandler, which reads the results through the getters. cancelRequest clears that handler
 * so a later completion is not delivered.
 */
package user.ermao.errand.requests;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

import user.ermao.errand.requests.model.BaseRequestModel;

public class BaseRequest {
    public static final int REQUEST_METHOD_GET = 1;
    public static final int REQUEST_METHOD_POST = 2;
    private static final String TAG = BaseRequest.class.getSimpleName();
    /**
     * Timeout in milliseconds, applied to each new client in executeRequest: 15000 means 15
     * seconds.
     */
    private static int TIMEOUT = 15000;
    public static boolean mNoConnection = false;
    /**
     * Lets the anonymous response handler call this class's onSuccess, onFailure and onRetry; a
     * bare call inside the handler would resolve to the handler's own method of the same name.
     */
    private final BaseRequest mRequest = this;
    AsyncHttpClient mClient;
    RequestHandler mRequestHandler;
    AsyncHttpResponseHandler mResponseHandler;
    private int mErrorStatusCode;
    private String mErrorStatusMessage;
    private String mErrorResponseString;
    private JSONObject mErrorResponseObject;
    private int mHTTPStatusCode;
    private String mHTTPStatusMessage;
    private Header[] mHeaders;
    private int mResponseStatusCode;
    private String mResponseStatusMessage;
    private String mResponseString;
    private JSONObject mResponseObject;
    private BaseRequestModel mModel;
    private String mUrl;
    private int mMethod;
    private String mOriginalURL;
    private boolean mUseEncryption;

    private String requestBody;

    /**
     * The response handler is built once here, so every executeRequest on this instance reports
     * through the same handler and the same fields.
     */
    public BaseRequest(BaseRequestModel model) {
        mModel = model;
        mMethod = REQUEST_METHOD_POST;
        setupResponseHandler();
    }

    public JSONObject getResponseObject() {
        return mResponseObject;
    }

    public JSONObject getMethodResponseObject() {
        return null;
    }

    public int getHTTPStatusCode() {
        return mHTTPStatusCode;
    }

    public void setHTTPStatusCode(int HTTPStatusCode) {
        mHTTPStatusCode = HTTPStatusCode;
    }

    public String getHTTPStatusMessage() {
        return mHTTPStatusMessage;
    }

    public void setHTTPStatusMessage(String HTTPStatusMessage) {
        mHTTPStatusMessage = HTTPStatusMessage;
    }

    public int getResponseStatusCode() {
        return mResponseStatusCode;
    }

    public void setResponseStatusCode(int responseStatusCode) {
        mResponseStatusCode = responseStatusCode;
    }

    /**
     * An HTTP status of 500 or above overwrites the stored message with a fixed server-error text,
     * so a 503 returns that text whatever setResponseStatusMessage stored; below 500 the last
     * value set is returned, or null if none was set.
     */
    public String getResponseStatusMessage() {
        if (mHTTPStatusCode >= 500) {
            mResponseStatusMessage = "服务器异常，请稍后再试";
        }
        return mResponseStatusMessage;
    }

    public void setResponseStatusMessage(String responseStatusMessage) {
        mResponseStatusMessage = responseStatusMessage;
    }

    public Header[] getHeaders(){
        return mHeaders;
    }

    public String getResponseString() {
        return mResponseString;
    }

    public String getErrorResponseString() {
        return mErrorResponseString;
    }

    public void setRequestHandler(RequestHandler requestHandler) {
        mRequestHandler = requestHandler;
    }

    /**
     * A new client is made on each call and replaces mClient, so cancelRequest reaches only the
     * latest one; with no URL set nothing is sent and the handler is never called.
     */
    public void executeRequest(Context context) {

        mClient = new AsyncHttpClient();
        mClient.setTimeout(TIMEOUT);

        if (mUrl != null) {

            // The body is whatever the model's addToJSONObject returns, for example "token=abc"
            // from CommonRequestModel.
            requestBody = processDataModel();

            mOriginalURL = mUrl;

            StringEntity se = null;

            try {
                // If the entity cannot be built, the method returns without sending and without
                // calling fireRequestFinished, so the listener hears nothing.
                se = new StringEntity(requestBody, ContentType.APPLICATION_FORM_URLENCODED);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            se.setContentType(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));

            // Any method value other than REQUEST_METHOD_POST takes the GET branch, including an
            // unset value such as 0.
            if (mMethod == REQUEST_METHOD_POST) {
                mClient.post(context.getApplicationContext(), mUrl, se, "application/x-www-form-urlencoded", mResponseHandler);
            } else {
                mClient.get(context.getApplicationContext(), mUrl, se, "application/x-www-form-urlencoded", mResponseHandler);
            }
        }
    }

    public String processDataModel() {
        String param = mModel.addToJSONObject();
        return param;
    }

    private void setupResponseHandler() {
        mResponseHandler = new AsyncHttpResponseHandler() {


            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                mRequest.onSuccess(statusCode, headers, responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mRequest.onFailure(statusCode, headers, responseBody, error);

            }

            @Override
            public void onRetry(int retryNo) {
                mRequest.onRetry(retryNo);
            }
        };
    }

    /**
     * Clears the status code so a code from an earlier attempt is not kept while the call is
     * retried.
     */
    public void onRetry(int retryNo) {
        mHTTPStatusCode = 0;
    }

    /**
     * Stores the status and headers, decodes the body, parses it as JSON and copies its status
     * fields, then notifies the handler.
     */
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

        mHTTPStatusCode = statusCode;
        mHeaders = headers;

        if (responseBody != null) {
            try {
                mResponseString = new String(responseBody, "UTF-8");
                //先转义 % 和 +，使其在解码后保持原样
                mResponseString = mResponseString.replace("%", "%25");
                mResponseString = mResponseString.replace("+", "%2B");
                mResponseString = URLDecoder.decode(mResponseString, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        // A null body leaves mResponseString as any earlier call on this instance set it, and that
        // value is what gets parsed here.
        if (mResponseString != null) {
            try {
                // A body that is not a JSON object throws here, so mResponseObject keeps its old
                // value and loadDetailsFromJSONResponse is skipped, but the handler is still
                // notified.
                mResponseObject = new JSONObject(mResponseString);
                loadDetailsFromJSONResponse();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        fireRequestFinished();
    }

    /**
     * Handles failures like onSuccess, but into the error fields, and without
     * loadDetailsFromJSONResponse, so the error status code and message keep their earlier values.
     */
    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

        mHTTPStatusCode = statusCode;
        mHeaders = headers;

        if (errorResponse != null) {
            try {
                mErrorResponseString = new String(errorResponse, "UTF-8");
                //与 onSuccess 一样先转义 % 和 +，使其在解码后保持原样
                mErrorResponseString = mErrorResponseString.replace("%", "%25");
                mErrorResponseString = mErrorResponseString.replace("+", "%2B");
                mErrorResponseString = URLDecoder.decode(mErrorResponseString, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            } catch (IllegalArgumentException e1) {
                e1.printStackTrace();
            }
        }

        if (mErrorResponseString != null) {
            try {
                mErrorResponseObject = new JSONObject(mErrorResponseString);
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
        fireRequestFinished();
    }

    /**
     * Does nothing when no handler is set or cancelRequest has cleared it; a JSONException thrown
     * by the handler is caught and printed here.
     */
    public void fireRequestFinished() {
        if (mRequestHandler != null) {
            try {
                mRequestHandler.requestFinished(this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The handler is cleared before cancelling, so a callback that still arrives finds no
     * listener; passing true lets running requests be interrupted.
     */
    public void cancelRequest() {
        mRequestHandler = null;
        if (mClient != null) mClient.cancelAllRequests(true);
    }

    public void cancelRequest(Context context) {
        mRequestHandler = null;
        // executeRequest registers its calls under the application context, so passing any context
        // here matches them through getApplicationContext.
        if (mClient != null) mClient.cancelRequests(context.getApplicationContext(), true);
    }

    /**
     * Reads "status" (default 0) and "msg" (default a fixed network-check text), so {"status":1}
     * gives code 1 together with that default message.
     */
    public void loadDetailsFromJSONResponse() {

        if (mResponseObject != null) {

            setErrorStatusCode(getResponseObject().optInt("status", 0));
            setErrorStatusMessage(getResponseObject().optString("msg", "请检查网络"));

        }

    }

    /**
     * Must be called before executeRequest; executeRequest also copies this value into
     * mOriginalURL.
     */
    public void setUrl(String url) {
        mUrl = url;

    }

    public int getMethod() {
        return mMethod;
    }

    public void setMethod(int method) {
        this.mMethod = method;
    }

    public String getOriginalURL() {
        return mOriginalURL;
    }

    public void setOriginalURL(String originalURL) {
        mOriginalURL = originalURL;
    }

    public int getErrorStatusCode() {
        return mErrorStatusCode;
    }

    public void setErrorStatusCode(int errorStatusCode) {
        this.mErrorStatusCode = errorStatusCode;
    }

    public String getErrorStatusMessage() {
        return mErrorStatusMessage;
    }

    public void setErrorStatusMessage(String errorStatusMessage) {
        this.mErrorStatusMessage = errorStatusMessage;
    }

    public boolean isUseEncryption() {
        return mUseEncryption;
    }

    public void setUseEncryption(boolean useEncryption) {
        this.mUseEncryption = useEncryption;
    }

    public JSONObject getErrorResponseObject() {
        return mErrorResponseObject;
    }

    /**
     * Called once for each finished call, on success and on failure alike; a JSONException it
     * throws is caught in fireRequestFinished.
     */
    public interface RequestHandler {
        public void requestFinished(BaseRequest request) throws JSONException;
    }
}
