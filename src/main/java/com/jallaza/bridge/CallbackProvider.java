package com.jallaza.bridge;

/**
 * WebViewClient 可调用的回调接口。
 */
public interface CallbackProvider {

    /**
     * 隧道启动失败回调
     *
     * @param error 错误信息
     */
    void onVpnStartFailed(String error);
}
