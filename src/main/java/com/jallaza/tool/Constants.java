/*
 * Shared integer request codes and string identifiers (intent actions and a preference key)
 * referenced by other classes; it holds constants only, with no logic.
 */
package com.jallaza.tool;

public class Constants {
    /**
     * The two request codes differ (101 and 102), so results can be told apart by code.
     */
    public static final int RequestCode = 101;
    public static final int RequestSavePicture = 102;
    public static final String AlarmIntentAction = "alarmIntentAction";
    public static final String JsVersionIntentAction = "jsVersionIntentAction";
    public static final String GetServiceStateAction = "getServiceStateAction";
    public static final String LeafConnected = "leaf_connected";
    public static final String LeafDisConnected = "leaf_disconnected";

    public static final String KeyBaseUrl = "base_url";
}
