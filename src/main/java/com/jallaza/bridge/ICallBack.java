/*
 * Receives one bridge action's JSON result to return to the page.
 */
package com.jallaza.bridge;

import org.json.JSONObject;

public interface ICallBack {
    void onResult(JSONObject jsonResult);
}
