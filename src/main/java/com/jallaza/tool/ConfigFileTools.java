/*
 * Manages files kept under the app's external files directory plus "/vpn": a JSON template saved
 * from outside, the config generated from it, two log files, and data files copied once from the
 * APK assets. The template's "conf" string feeds both generators. copyConfigFile fills {{...}}
 * placeholders in it as text, while getComplateConfig parses it as JSON, sets its log paths and
 * overlays it on a built-in template. Both write to one config path whose extension comes from the
 * template's nodeInfo.type. So the template must be saved before either runs, and readConfig finds
 * the file only while that type is unchanged. Several path getters create missing log files or
 * copy missing assets as a side effect.
 */
package com.jallaza.tool;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.jallaza.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigFileTools {
    /**
     * Every path here is built on getRootPath, which ends in this folder.
     */
    private static final String VpnFolder = "/vpn";
    /**
     * JSON file whose "conf" string is the config source and whose "nodeInfo" gives the node's
     * title and type.
     */
    private static final String configTemplateFileName = "/configTemplate";
    /**
     * Error log path put into generated configs.
     */
    private static final String logFileName = "/log.txt";
    /**
     * Base name of the generated config; getConfigFileName appends "." and nodeInfo.type.
     */
    private static final String configFileName = "/config";
    private static final String TAG = "ToyVpnService";
    /**
     * Access log, which is the file readLog returns.
     */
    private static final String logAccessFileName = "/access.txt";

    /**
     * Overwrites the template with content unchanged. Nothing checks the JSON here, so a bad
     * template only shows up later in readTemplateFile and the generators.
     */
    public static boolean saveTemplateFile(Context context, String content){
        String configTemplateFilePath = ConfigFileTools.getConfigTemplatePath(context);
        return FileUtils.writeStr(configTemplateFilePath, content);
    }

    /**
     * Returns the template's "conf" string. It returns "" when readStr gives nothing, when the
     * content is not JSON, or when there is no "conf" key, since optString gives "" then.
     */
    public static String readTemplateFile(Context context){
        String content = "";
        String templateFile = ConfigFileTools.getConfigTemplatePath(context);
        String templateCon = FileUtils.readStr(templateFile);
        if (TextUtils.isEmpty(templateCon)) {
            FLog.v(context,TAG,"---temmplateCon is empty---");
        }else{
            try {
                JSONObject jsonObject = new JSONObject(templateCon);
                content = jsonObject.optString("conf");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return content;
    }

    /**
     * Creates the target and its parent directories first. Returns false if that fails, or if the
     * asset cannot be opened, in which case the empty target is deleted again. Returns true even
     * when the copy hits an IOException, because inputStreamToFile only logs it and deletes the
     * partial file.
     */
    public static boolean copyAssetFileToLocal(Context context,String assetName, String filePath){
        if(!ConfigFileTools.createNewFile(filePath)){
            return false;
        }
        InputStream is = null;
        try{
            is = ConfigFileTools.getInputStreamFromAsset(context,assetName);
            if(is == null){
                new File(filePath).delete();
                return false;
            }
            ConfigFileTools.inputStreamToFile(is, new File(filePath));
            return true;
        }catch (Exception e){
            return false;
        }
    }


    /**
     * The root path plus "/configTemplate", i.e. <external files dir>/vpn/configTemplate.
     */
    private static String getConfigTemplatePath(Context context){
        return new StringBuffer().append(getRootPath(context))
                .append(configTemplateFileName).toString();
    }


    /**
     * Concatenates root, folder and name with no separators added: folder "/" and name "site.dat"
     * give root + "/site.dat".
     */
    private static String getFilePath(Context context, String fileName, String folderName){
        return new StringBuffer().append(getRootPath(context))
                .append(folderName)
                .append(fileName).toString();
    }

    /**
     * Returns null when the asset cannot be opened; the IOException is dropped and callers check
     * for null.
     */
    private static InputStream getInputStreamFromAsset(Context context,String name) {
        InputStream is = null;
        try{
            is = context.getApplicationContext().getAssets().open(name);
        } catch (IOException e) {
        }
        return is;
    }

    /**
     * Creates missing parent folders and an empty file when the file does not exist. Returns false
     * for an empty path or when mkdirs or createNewFile reports failure, and true when the file
     * already exists. An IOException from createNewFile is only printed, and the method still
     * returns true.
     */
    private static boolean createNewFile(String filePath){
        if(TextUtils.isEmpty(filePath)){
            return false;
        }
        File file = new File(filePath);
        try {
            if (!file.exists()) {
                File fileDirs = file.getParentFile();
                if(!fileDirs.exists()){
                    if (!fileDirs.mkdirs()) {
                        return false;
                    }
                }
                if(!file.createNewFile()){
                    return false;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }


    /**
     * Closes both streams, including the input stream the caller passed in. A failed copy deletes
     * the file, so it is copied again next time.
     */
    private static void inputStreamToFile(InputStream ins, File file) {
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file);
            int bytesRead = 0;
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[8192];
            while ((bytesRead = ins.read(buffer, 0, 8192)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
        } finally {
            try {
                if(os != null){
                    os.close();
                }
                if(ins != null){
                    ins.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns "" for a null context, so paths derived from it are just the bare suffix, e.g.
     * "/log.txt".
     */
    public static String getRootPath(Context context) {
        String rootPath = "";
        if(context == null){
            return rootPath;
        }
        // getExternalFilesDir(null) is app-specific external storage. The /vpn folder is not made
        // here; createNewFile makes it when the first file is created.
        rootPath = context.getApplicationContext().getExternalFilesDir(null).getPath()+VpnFolder;
        return rootPath;
    }

    /**
     * Fills the template's "conf" text by string replacement and writes the result. Returns ""
     * when there is no conf or the write fails; otherwise returns the written path. Fetching the
     * three paths first also creates the error log and copies site.dat and geo.mmdb out of the
     * assets on first use.
     */
    public static String copyConfigFile(Context context, int tunFd) {
        Log.v(TAG,"FD:"+tunFd);
        String tunFdStr = String.valueOf(tunFd);
        String config = ConfigFileTools.readTemplateFile(context);
        String configPath = "";
        if (TextUtils.isEmpty(config)){
            return configPath;
        }
        String logPath = ConfigFileTools.getLogFilePath(context);
        String sitePath = ConfigFileTools.getSitePath(context);
        String mmdbPath = ConfigFileTools.getMmdbPath(context);

        String tempfileStr = config;
        // Each placeholder is replaced everywhere it occurs; for example, tunFd 42 turns {{tunFd}}
        // into 42. The log level is always debug, and placeholders other than these five stay in
        // the output.
        tempfileStr = tempfileStr.replace("{{logLevel}}", "debug");
        tempfileStr = tempfileStr.replace("{{leafLogFile}}", logPath);
        tempfileStr = tempfileStr.replace("{{dlcFile}}", sitePath);
        tempfileStr = tempfileStr.replace("{{geoFile}}", mmdbPath);
        tempfileStr = tempfileStr.replace("{{tunFd}}", tunFdStr);

        // The file name follows nodeInfo.type, e.g. type "json" gives root + "/config.json".
        // readConfig and getComplateConfig use the same rule.
        configPath = ConfigFileTools.getRootPath(context) + ConfigFileTools.getConfigFileName(context);
        boolean result = FileUtils.writeStr(configPath, tempfileStr);
        if(!result){
            configPath = "";
        }
        return configPath;
    }

    /**
     * Reads the bundled "config" asset fully as UTF-8 and returns "" if opening or reading fails.
     * Each stream is closed in its own try, so one failed close does not skip the other.
     */
    private static String loadConfig(Context context){
        String data = "";
        InputStream in = null;
        ByteArrayOutputStream baos = null;
        try{
            in = context.getAssets().open("config");
            baos = new ByteArrayOutputStream();
            int read = 0;
            byte[] buffer = new byte[1024];
            while ((read = in.read(buffer)) > 0){
                baos.write(buffer, 0, read);
            }
            data = baos.toString("UTF-8");
            baos.flush();
        } catch(Exception e){
            Log.e(TAG,e.getMessage());
        }
        try{
            if(in != null){
                in.close();
            }
        } catch(Exception e){
            Log.e(TAG,e.getMessage());
        }
        try{
            if(baos != null){
                baos.close();
            }
        } catch(Exception e){
            Log.e(TAG,e.getMessage());
        }
        return data;
    }


    /**
     * Reads the access log; getLogAccessFilePath first creates an empty one if it is missing.
     */
    public static String readLog(Context context ){
        return FileUtils.readStr(ConfigFileTools.getLogAccessFilePath(context));
    }

    /**
     * Creates the error log if it is missing. Returns "" when it cannot be created, and
     * copyConfigFile then writes that "" in place of {{leafLogFile}}.
     */
    public static String getLogFilePath(Context context){
        String path = ConfigFileTools.getRootPath(context) + logFileName;
        if(!ConfigFileTools.createNewFile(path)){
            return "";
        };
        return  path;
    }

    /**
     * Same create-if-missing rule; getComplateConfig writes this path into log.access.
     */
    public static String getLogAccessFilePath(Context context){
        String path =  ConfigFileTools.getRootPath(context) + logAccessFileName;
        if(!ConfigFileTools.createNewFile(path)){
            return "";
        };
        return path;
    }

    /**
     * Appends a minute-level timestamp in MM-dd_HH:mm form directly after "/log.txt", with no
     * separator.
     */
    private static String getLogFileName(){
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd_HH:mm", Locale.CHINA);
        String time = dateFormat.format(new Date(System.currentTimeMillis()));
        return logFileName+time;
    }

    /**
     * Finds the file only while the template's nodeInfo.type matches the one in effect when the
     * config was written.
     */
    public static String readConfig(Context context) {
        String configPath = ConfigFileTools.getRootPath(context) + getConfigFileName(context);
        return FileUtils.readStr(configPath);
    }

    /**
     * Copies site.dat out of the assets only when no local copy exists, so later calls reuse that
     * file. The path is returned even if the copy failed.
     */
    public static String getSitePath(Context context){
        String assetPath = "site.dat";
        String path = getFilePath(context,assetPath,"/");
        if(!FileUtils.isFileExists(path)){
            copyAssetFileToLocal(context,assetPath,path);
        }
        return path;
    }

    /**
     * Same copy-once rule, for geo.mmdb.
     */
    public static String getMmdbPath(Context context){
        String assetPath = "geo.mmdb";
        String path = getFilePath(context,assetPath,"/");
        if(!FileUtils.isFileExists(path)){
            copyAssetFileToLocal(context,assetPath,path);
        }
        return path;
    }

    /**
     * Same copy-once rule, for cacert.pem.
     */
    public static String getCertPath(Context context){
        String assetPath = "cacert.pem";
        String path = getFilePath(context,assetPath,"/");
        if(!FileUtils.isFileExists(path)){
            copyAssetFileToLocal(context,assetPath,path);
        }
        return path;
    }

    /**
     * Same copy-once rule, for vpn.zip.
     */
    public static String copyVpnZip(Context context){
        String assetPath = "vpn.zip";
        String localPath = getFilePath(context,assetPath,"/");
        if(!FileUtils.isFileExists(localPath)){
            copyAssetFileToLocal(context,assetPath,localPath);
        }
        return localPath;
    }

    /**
     * getLogFilePath creates the file when it is missing, so this removes the error log unless
     * that creation failed.
     */
    public static void deleteLogFile(Context context){
        String path = getLogFilePath(context);
        if(!TextUtils.isEmpty(path)){
            FileUtils.deleteFile(path);
        }
    }

    /**
     * Returns nodeInfo.title[lang] for the language AppConfig.getLang gives. For example,
     * {"nodeInfo":{"title":{"en":"A"}}} with lang "en" gives "A". Any missing level gives "".
     */
    public static String readNodeTitle(Context context) {
        String configTemplateFilePath = ConfigFileTools.getConfigTemplatePath(context);
        String templateCon = FileUtils.readStr(configTemplateFilePath);
        if (TextUtils.isEmpty(templateCon)) {
            return "";
        }else{
            try {
                JSONObject jsonObject = new JSONObject(templateCon);
                JSONObject nodeDetail = jsonObject.optJSONObject("nodeInfo");
                if(nodeDetail != null){
                    JSONObject titleObject = nodeDetail.optJSONObject("title");
                    if(titleObject != null){
                        return titleObject.optString(AppConfig.getLang());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Returns nodeInfo.type from the template, "" when it has no nodeInfo, or "conf" when the
     * template is not valid JSON.
     */
    private static String readExtension(Context context) {
        String configTemplateFilePath = ConfigFileTools.getConfigTemplatePath(context);
        String templateCon = FileUtils.readStr(configTemplateFilePath);
        if (TextUtils.isEmpty(templateCon)) {
            return "";
        }else{
            try {
                JSONObject jsonObject = new JSONObject(templateCon);
                JSONObject nodeInfo = jsonObject.optJSONObject("nodeInfo");
                return nodeInfo == null ? "" : nodeInfo.optString("type");
            } catch (JSONException e) {
                e.printStackTrace();
                return "conf";
            }
        }
    }

    /**
     * Appends "." and the type: "json" gives "/config.json", a template without nodeInfo gives
     * "/config.", and an unparsable one gives "/config.conf".
     */
    private static String getConfigFileName(Context context) {
        String name = readExtension(context);
        return new StringBuffer(configFileName).append(".").append(name).toString();
    }

    /**
     * Parses the template's conf as JSON and sets log.access and log.error to this app's log
     * paths. It then overlays the conf's top-level keys on the built-in template, writes the
     * result to the config path and returns it. A conf without a "log" object throws at
     * getJSONObject, so the log paths stay unset but the overlay still runs.
     */
    public static String getComplateConfig(Context context) {
        JSONObject config = null;
        try{
            String logAccess = "";
            String logError = "";
            String conf = readTemplateFile(context);
            config = new JSONObject(conf);
            JSONObject logConf = config.getJSONObject("log");

            logAccess = ConfigFileTools.getLogAccessFilePath(context);
            logError = ConfigFileTools.getLogFilePath(context);

            logConf.put("access",logAccess);
            logConf.put("error",logError);
            config.put("log", logConf);
        }catch (JSONException e){
            e.printStackTrace();
        }

        JSONObject confTemplateJSON = new JSONObject();
        String confTemplate = """
                    {
                      "inbounds": [
                        {
                          "port": 10808,
                          "listen": "127.0.0.1",
                          "protocol": "socks",
                          "settings": {
                            "udp": true,
                            "auth": "noauth"
                          },
                          "tag": "socks-in",
                          "sniffing": {
                            "routeOnly": false,
                            "enabled": true,
                            "excludedDomains": [
                              \s
                            ],
                            "metadataOnly": false,
                            "destOverride": [
                              "http",
                              "tls"
                            ]
                          }
                        },
                        {
                          "listen": "[::1]",
                          "settings": {
                            "address": "[::1]"
                          },
                          "protocol": "dokodemo-door",
                          "tag": "api",
                          "port": 11112
                        }
                      ],
                      "stats": {
                        \s
                      },
                      "api": {
                        "tag": "api",
                        "services": [
                          "StatsService"
                        ]
                      },
                      "policy": {
                        "system": {
                          "statsInboundUplink": true,
                          "statsOutboundUplink": true,
                          "statsOutboundDownlink": true,
                          "statsInboundDownlink": true
                        },
                        "levels": {
                          "0": {
                            "statsUserUplink": false,
                            "statsUserDownlink": false,
                            "connIdle": 30,
                            "bufferSize": 0,
                            "downlinkOnly": 1,
                            "handshake": 4,
                            "uplinkOnly": 1
                          }
                        }
                      }
                    }
                """;
        try{
            confTemplateJSON = new JSONObject(confTemplate);
            // The overlay is shallow: a key present in conf replaces the template's whole value,
            // so a conf with its own "inbounds" drops both inbounds above.
            Iterator<String> it = config.keys();
            while(it.hasNext()){
                String key= it.next();
                confTemplateJSON.put(key, config.get(key));
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        String str = confTemplateJSON.toString();
        Log.v("getComplateConfig",str);
        // Writes to the same path copyConfigFile uses, so whichever runs last decides the file's
        // content. The write result is not checked, and the string is returned either way.
        FileUtils.writeStr(ConfigFileTools.getRootPath(context)+ConfigFileTools.getConfigFileName(context),str);
        return str;
    }

}
