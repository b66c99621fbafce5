/*
 * Mutable static fields that SubTools.sendConnectData reads and broadcasts; nothing here
 * synchronizes access to them.
 */
package com.jallaza.subprocess;

public class ServiceConfig {
    public static boolean vpnState = false;
    public static long vpnConnetTime = 0;
    public static int FD = -1;
    public static  int leafId;
}
