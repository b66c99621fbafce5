/*
 * Static helpers for ping latency, JSON reply envelopes, saving a base64 image to the gallery,
 * clipboard access, forwarding requests to NetCore, and a SHA-256 device id. The Handler overload
 * of ping is the only method here that starts a thread: it runs the blocking overload on that
 * thread and posts the result back to the caller's Handler. All three public reply helpers go
 * through one private builder, so replies share the {code, message, data} shape. The class keeps
 * no fields of its own.
 */
package com.jallaza.tool;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jallaza.bridge.ExplorerActivity;
import com.jallaza.net.NetCore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BridgeTools {

    /**
     * Returns at once. The handler, which must be non-null, later gets one Message whose obj is
     * {"host": ip, "result": the array from ping(ip, timeout)}.
     */
    public static void ping(String ip,int timeout,Handler handler){
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject backData = new JSONObject();
                JSONArray jsonArray = BridgeTools.ping(ip,timeout);
                try {
                    backData.put("host", ip);
                    backData.put("result", jsonArray);
                } catch (JSONException e) {
                }
                // Sending through the Handler hands the result from this worker thread to the
                // handler's looper thread.
                Message message =new Message();
                message.obj = backData;
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Returns one {"delay"} object per reply line, an empty array when no line matches, or a
     * single {"error"} object if starting or reading the process throws. Reading stops only at end
     * of output, so this blocks until ping exits; the process is then destroyed to free its streams.
     */
    public static JSONArray ping(String ip,int timeout) {
        JSONArray jsonArray = new JSONArray();
        try {
            //-w <Double>：ping命令执行的时限。如果指定此参数，达到指定时限后，ping命令自动退出。
            //-c <Double>：发送ICMP数据的数量。若没有此参数，则ping命令会一直发送ICMP数据。
            Process process = Runtime.getRuntime().exec(new String[]{"ping", "-c", "2", "-w", String.valueOf(timeout), ip}); // ip是ping的地址
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                Log.v("BridgeTools",line);
                // Only reply lines carry "time="; the index must be above 0, so a line that starts
                // with it is skipped.
                if(line.length() > 0 && line.indexOf("time=") > 0) {
                    JSONObject jsonObject = new JSONObject();
                    // parseTime gives -1 for a value it cannot read, and that -1 is stored as the
                    // delay.
                    float time = BridgeTools.parseTime(line);
                    jsonObject.put("delay", time);
                    jsonArray.put(jsonObject);
                }
            }
            process.destroy();
        } catch (Exception e) {
            Log.v("BridgeTools","ex:"+e.getMessage());
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("error", e.getMessage());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }

    /**
     * For "64 bytes from h: icmp_seq=1 ttl=57 time=23.4 ms", start points just past "time=" and
     * end at the next space. "23.4" parses and 0.0234 is returned, turning milliseconds into
     * seconds. A missing space after the value or a non-numeric value gives -1.
     */
    private static float parseTime(String str) {
        float time = -1;
        int start = str.indexOf("time=") + 5;
        int end = str.indexOf(" ",start);
        if(end>start){
            String sTime = str.substring(start,end);
            try{
                time = Float.parseFloat(sTime);
            }catch (Exception e){
                return -1;
            }
            return time / 1000;
        }
        return time;
    }

    /**
     * Error envelope {"code": -1, "message": message, "data": {}}. A null message leaves the
     * "message" key out, because JSONObject.put with a null value removes the key.
     */
    public static JSONObject failCallBackData(String message){
        return callBackData(-1,message,new JSONObject());
    }

    /**
     * Success envelope with code 0, message "ok" and an empty data object.
     */
    public static JSONObject succCallBackData(){
        return callBackData(0,"ok",new JSONObject());
    }

    /**
     * Success envelope carrying the caller's data object under "data".
     */
    public static JSONObject callBackData(JSONObject data){
        return callBackData(0,"ok",data);
    }

    /**
     * Single builder behind the three public helpers, so the envelope keys are defined in one
     * place.
     */
    private static JSONObject callBackData(int code, String message, JSONObject data){
        JSONObject backData = new JSONObject();
        try {
            backData.put("code", code);
            backData.put("message", message);
            backData.put("data", data);
        } catch (JSONException e) {
        }
        return backData;
    }

    /**
     * Delegates to ConfigFileTools.saveTemplateFile, which writes the configTemplate file under
     * the app's /vpn folder. That call's boolean is not passed on; this method always returns
     * true.
     */
    public static boolean setConfigTemplateFile(ExplorerActivity explorerActivity, String template) {
        ConfigFileTools.saveTemplateFile(explorerActivity, template);
        return true;
    }

    public static Bitmap base64ToBitmap(String base64Data) {
        // Base64.decode throws IllegalArgumentException on malformed input. decodeByteArray
        // returns null when the bytes are not an image format Android can decode.
        byte[] bytes = Base64.decode(base64Data, Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * The result reflects only whether the PNG was written. MediaStore and media-scan problems are
     * logged or ignored and do not change it. Returns false without writing when external storage
     * is not mounted.
     */
    public static boolean saveBitmap2Gallery(Context context, Bitmap photo){
        File appDir = getQrCodeDir();
        if(null == appDir){
            return false;
        }
        // The mkdirs result is not checked; if the folder is still missing, the FileOutputStream
        // constructor throws and bResult stays false.
        if(!appDir.exists()){
            appDir.mkdirs();
        }
        boolean bResult = false;
        FileOutputStream fos = null;
        // The name is always "save11.png", so each call overwrites the previously saved image.
        // sPathName and instanceFile name the same file.
        String sPathName = appDir.getAbsolutePath() + "/" + "save" + 11 + ".png";
        File instanceFile = new File(appDir, "save" + 11 + ".png");

        try {
            fos = new FileOutputStream(instanceFile);
            // PNG is lossless, so the quality argument of 100 has no effect.
            bResult = photo.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(null != fos){
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Registers the written file with MediaStore by its DATA path, first as pending. After
        // values.clear(), only IS_PENDING false is written back so the row becomes visible. A null
        // uri from insert makes update throw, which is caught here.
        try{
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, sPathName);
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
            values.put(MediaStore.Images.Media.IS_PENDING, true);
            Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING,false);
            context.getContentResolver().update(uri, values, null, null);
        }catch (Exception e){
            e.printStackTrace();
        }

        // Also asks the media scanner to index the file; the empty listener means this method does
        // not wait for the scan.
        MediaScannerConnection.scanFile(context, new String[]{instanceFile.getAbsolutePath()}, new String[]{"image/png"}, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {

            }
        });
        return bResult;
    }

    /**
     * DCIM under the external storage root, or null when storage is not mounted, which makes
     * saveBitmap2Gallery return false.
     */
    private static File getQrCodeDir(){
        File appDir = null;
        if(checkSDCardStatus()) {
            File baseDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
            appDir = new File(baseDir, Environment.DIRECTORY_DCIM);
        }
        return appDir;
    }

    private static boolean checkSDCardStatus(){
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns true if write permission is already granted. Otherwise it starts the system
     * permission request and returns false at once. The outcome arrives in the activity's
     * onRequestPermissionsResult with request code Constants.RequestSavePicture, so the save has
     * to be retried from there.
     */
    public static boolean checkSDCardPermission(Activity base){
        String sPermission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int iPer = ContextCompat.checkSelfPermission(base,sPermission);
        if(iPer == PackageManager.PERMISSION_GRANTED){
            return true;
        }
        ActivityCompat.requestPermissions(base, new String[]{sPermission}, Constants.RequestSavePicture);
        return false;
    }


    /**
     * Null or empty text returns false without touching the clipboard. Otherwise the primary clip
     * is replaced with a plain-text clip labelled "text".
     */
    public static boolean setClipboard(Context context, final String sText) {
        if(TextUtils.isEmpty(sText)){
            return false;
        }
        ClipboardManager clipboard = (ClipboardManager)
                context.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", sText);
        clipboard.setPrimaryClip(clip);
        return true;
    }

    /**
     * Reads only the first item of the primary clip. Returns null when there is no clipboard
     * service, no clip, or the first item has no text.
     */
    public static String getClipboardBody(Context context) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if(manager != null){
            ClipData clipData = manager.getPrimaryClip();
            if(clipData != null){
                ClipData.Item firstItem = clipData.getItemAt(0);
                if(firstItem != null && firstItem.getText() != null){
                    return firstItem.getText().toString();
                }
            }
        }
        return null;
    }

    public static void request(Context context,String path,long timeout ,Handler callback){
        path = path.replace("\\", "");
        path = path.replace("http:", "https:");
        // A new NetCore is made for each call, and timeout and callback go straight to getAsyncUI.
        new NetCore(context).getAsyncUI(path,timeout,callback);
    }

    /**
     * Hashes the device-info string with SHA-256 and returns 64 lowercase hex characters, or null
     * if hashing fails. The same build properties give the same id on every call; only the UUID
     * fallback in creatDeviceInfo makes it vary.
     */
    public static String creatDeviceId(Context context){
        return encryptCommon(creatDeviceInfo(context));
    }

    /**
     * Joins sixteen Build values with "-" in a fixed order. Changing the order or the set of
     * fields changes every device id.
     */
    private static String creatDeviceInfo(Context context){
        StringBuffer sbDeviceInfo = new StringBuffer();
        try{
            String BRAND = Build.BRAND;
            String MODEL = Build.MODEL;
            String RELEASE = Build.VERSION.RELEASE;
            String SDK_INT = String.valueOf(Build.VERSION.SDK_INT);
            String BOOTLOADER = Build.BOOTLOADER;
            String BOARD = Build.BOARD;
            String ABI = "unknown";
            // SUPPORTED_ABIS can be empty, in which case "unknown" is used instead of indexing
            // [0].
            if(Build.SUPPORTED_ABIS.length > 0){
                ABI = Build.SUPPORTED_ABIS[0];
            }
            String DEVICE = Build.DEVICE;
            String DISPLAY = Build.DISPLAY;
            String HARDWARE = Build.HARDWARE;
            String HOST = Build.HOST;
            String ID = Build.ID;
            String MANUFACTURER = Build.MANUFACTURER;
            String PRODUCT = Build.PRODUCT;
            String RADIOVERSION = Build.getRadioVersion();
            // getRadioVersion can return null; substituting "unknown" keeps the string
            // well-formed.
            if(RADIOVERSION == null){
                RADIOVERSION = "unknown";
            }
            String TIME = String.valueOf(Build.TIME);
            sbDeviceInfo.append(BRAND);
            sbDeviceInfo.append("-");
            sbDeviceInfo.append(MODEL);
            sbDeviceInfo.append("-");
            sbDeviceInfo.append(RELEASE);
            sbDeviceInfo.append("-");
            sbDeviceInfo.append(SDK_INT);
            sbDeviceInfo.append("-");
            sbDeviceInfo.append(BOOTLOADER);
            sbDeviceInfo.append("-");
            sbDeviceInfo.append(BOARD);
            sbDeviceInfo.append("-");
            sbDeviceInfo.append(ABI);
            sbDeviceInfo.append("-");
            sbDeviceInfo.append(DEVICE);
            sbDeviceInfo.append("-");
            sbDeviceInfo.append(DISPLAY);
            sbDeviceInfo.append("-");
            sbDeviceInfo.append(HARDWARE);
            sbDeviceInfo.append("-");
            sbDeviceInfo.append(HOST);
            sbDeviceInfo.append("-");
            sbDeviceInfo.append(ID);
            sbDeviceInfo.append("-");
            sbDeviceInfo.append(MANUFACTURER);
            sbDeviceInfo.append("-");
            sbDeviceInfo.append(PRODUCT);
            sbDeviceInfo.append("-");
            sbDeviceInfo.append(RADIOVERSION);
            sbDeviceInfo.append("-");
            sbDeviceInfo.append(TIME);
            Log.v("deviceId","1--"+sbDeviceInfo);
        }catch (Exception e){
            // On any exception a random UUID is appended after whatever was already appended, so
            // the id then differs on each call.
            sbDeviceInfo.append(UUID.randomUUID().toString());
            Log.v("deviceId","2--"+sbDeviceInfo);
        }
        return sbDeviceInfo.toString();
    }

    /**
     * The catch covers a UTF-8 encoding failure. digest returns null on its own failures, so the
     * result is null in either case.
     */
    private static String encryptCommon(String strDeviceInfo){
        String ret = null;
        try{
            ret = digest(strDeviceInfo.getBytes("UTF-8"), "SHA-256");
        }catch (Exception e){
            e.printStackTrace();
        }
        return  ret;
    }

    private static String digest(byte[] data, String algorithm) {
        String ret = null;
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(data);
            byte[] bytes =  md.digest();
            ret = bytes2Hex(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    private static String bytes2Hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        String tmp;
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns the signed byte into 0..255: byte -1 becomes 255, giving
            // "ff". Byte 10 becomes "a", which the next check pads to "0a" so every byte takes two
            // characters.
            tmp = Integer.toHexString(bytes[i] & 0XFF);
            if (tmp.length() == 1) {
                sb.append("0");
            }
            sb.append(tmp);
        }
        return sb.toString();
    }
}
