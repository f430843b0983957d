/*
 * Loads the optional ark.config JSON file from the SD-card storage location once, at construction,
 * and exposes the parsed object through data(), which returns null when the file is absent,
 * unreadable or not valid JSON.
 */
package com.dalvenix.core;

import com.dalvenix.core.file.FileStorage;
import com.dalvenix.core.util.IOUtils;
import com.dalvenix.core.util.Utils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 产品线的特别配置文件
 * 配置文件位于 SD 卡存储目录下的 ark.config, 该类负责解析此文件
 */
public final class CoreExtConfig {

    private JSONObject mData = null;

    public CoreExtConfig() {
        init();
    }

    public JSONObject data() {
        return mData;
    }

    private void init() {
        File cfg = FileStorage.getInstance().getFile(FileStorage.Location.SDCard, "ark.config");
        if (cfg == null || !cfg.canRead()) {
            return;
        }

        String data = IOUtils.readString(cfg);
        try {
            mData = new JSONObject(data);
        } catch (JSONException e) {
            Utils.dwAssert(false);
        }
    }
}
