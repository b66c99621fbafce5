package com.belvetec.ang.util;

import com.alibaba.fastjson.JSON;
import com.belvetec.ang.dto.ServerConfig;
import com.tencent.mmkv.MMKV;

public class MmkvManager {
    private static final String ID_SERVER_CONFIG = "SERVER_CONFIG";

    /**
     * Stores the config as JSON under its guid, replacing what that guid held.
     */
    public static void encodeServerConfig(String guid, ServerConfig config) {
        MMKV.mmkvWithID(ID_SERVER_CONFIG).encode(guid, JSON.toJSONString(config));
    }
}
