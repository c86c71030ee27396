/*
 * Login result callback: a user id and token on success, otherwise an error code and message.
 */
package com.solnevik.callbcak;

public interface LoginCallBack {

    public void success(String userId,String token);

    public void failed(String errorCode,String errorStr);

}
