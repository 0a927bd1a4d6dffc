/*
 * Builds the body "refresh_token=<value>"; a null token gives the text refresh_token=null.
 */
package user.ermao.errand.requests;

import user.ermao.errand.requests.model.BaseRequestModel;

/**
 *
 * 刷新令牌
 * */
public class RefreshTokenRequestModel extends BaseRequestModel{

    public String refresh_token;

    @Override
    public String addToJSONObject() {

        String param = "refresh_token="+refresh_token;

        return param;
    }
}
