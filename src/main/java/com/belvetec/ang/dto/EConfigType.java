/*
 * Lists the server configuration kinds the app stores, which here are VMESS only.
 */
package com.belvetec.ang.dto;

public enum EConfigType {
    VMESS
}
