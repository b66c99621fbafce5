package com.belvetec.ang.dto;

/**
 * A stored server entry; its public fields are what MmkvManager writes as JSON.
 */
public class ServerConfig {
    public final EConfigType configType;
    public String remarks = "";

    private ServerConfig(EConfigType configType) {
        this.configType = configType;
    }

    public static ServerConfig create(EConfigType configType) {
        return new ServerConfig(configType);
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
