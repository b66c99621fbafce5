/*
 * Wraps OkHttp to run asynchronous GET requests and file downloads, reporting each outcome to an
 * Android Handler as a Message: what 0 with a string result on success, what -1 with a JSON string
 * holding code and message on failure. Every call builds a request through newRequestBuilder and a
 * fresh client through initHttpsClient, whose TLS setup comes from buildOKHttpClient and the
 * platform's default trust managers. OkHttp callbacks run on its worker threads, so the Handler
 * supplied by the caller decides which thread sees the result.
 */
package com.jallaza.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jallaza.tool.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public  class  NetCore {
    private static final String TAG = "YDNet";

    /**
     * Seconds, applied separately to connect, read and write by the header-based GET and by
     * download.
     */
    private long commonTimeout = 120;
    public static final String UTF_8 = "utf-8";
    private Context mContext;

    public NetCore(Context context) {
        this.mContext = context;

    }

    /**
     * Any HTTP response counts as success and the body is never read: a 404 arrives as what 0 with
     * the text 404, and only transport errors send what -1.
     */
    public void getAsyncUI(final String url, long timeout, final Handler handler) {
        Request.Builder builder = newRequestBuilder();
        builder.url(url);
        builder.get();

        OkHttpClient client = initHttpsClient(timeout);
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                failCallBack(handler);
            }

            @Override
            public void onResponse(Call call, Response response) {
                succCallBack(handler,String.valueOf(response.code()));
                response.close();
            }
        });
    }

    public void getAsyncUI(final String url,final Map<String, String> headerMap, final Handler netCallback) {
        Request.Builder builder = newRequestBuilder();
        builder.url(url);
        builder.get();

        // header replaces any value already set under the same name, so callers can override the
        // default User-Agent or Connection headers.
        if (headerMap != null && !headerMap.isEmpty()) {
            for (String key : headerMap.keySet()) {
                builder.header(key, headerMap.get(key));
            }
        }
        OkHttpClient client = initHttpsClient(commonTimeout);

        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                failCallBack(netCallback);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Success needs both HTTP 200 and a JSON code of 200; a body without a code reads
                // as 0 through optInt and is reported as failure code 0 with the body's message.
                if (response.code() == 200) {
                    try {
                        String body = new String(response.body().bytes(), UTF_8);
                        JSONObject jsonObject = new JSONObject(body);
                        int code = jsonObject.optInt("code");
                        if (code == 200) {
                            succCallBack(netCallback, body);
                        } else {
                            String message = jsonObject.optString("message");
                            failCallBack(code, message, netCallback);
                        }

                        // Returning here once either callback has fired keeps the generic failure
                        // below from being sent as well.
                        return;
                    } catch (Exception e) {
                        Log.v(TAG, e.getMessage());
                    }
                }
                response.close();
                // Reached for non-200 status codes and for unreadable or non-JSON bodies, giving
                // code -1 with an empty message.
                failCallBack(netCallback);
            }
        });
    }

    public void download(final String url, final String targetPath, final Handler netCallback) {
        Request.Builder builder = newRequestBuilder();
        builder.url(url);
        builder.get();
        // Asking for identity encoding stops OkHttp from adding gzip and decompressing
        // transparently, so the file holds the bytes exactly as the server sent them.
        builder.header("Accept-Encoding", "identity");

        OkHttpClient client = initHttpsClient(commonTimeout);
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                failCallBack(netCallback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                boolean isFail = true;

                File file = new File(targetPath);
                // The target is deleted and recreated before the status is checked, so even a
                // failed response leaves an empty file at the path.
                FileUtils.deleteFile(targetPath);
                FileUtils.createNewFile(targetPath);

                try {
                    // 206 partial content is accepted as well as 200; any other status leaves
                    // isFail true.
                    if (response.code() == 200 || response.code() == 206 ) {
                        InputStream inputStream = null;
                        RandomAccessFile randomAccessFile = null;

                        try {
                            inputStream = response.body().byteStream();
                            randomAccessFile = new RandomAccessFile(file, "rw");
                            byte[] bytes = new byte[4096];
                            int len = 0;

                            // Copies in 4096-byte chunks until read returns -1 at end of stream,
                            // writing only the len bytes actually read each time.
                            while ((len = inputStream.read(bytes)) != -1) {
                                randomAccessFile.write(bytes, 0, len);
                            }

                            // Cleared only after the whole body was written; an IOException
                            // mid-copy skips this and ends in a failure message once the response
                            // is closed.
                            isFail = false;

                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("code", 0);
                            // The success payload is only a JSON object with code 0; callers
                            // already know the file location from the path they passed in.
                            succCallBack(netCallback, jsonObject.toString());

                        }  catch (IOException e) {
                            Log.e(TAG, e.getMessage());
                        } finally {
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            if(randomAccessFile != null) {
                                try {
                                    randomAccessFile.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                        }


                    }
                } catch (RuntimeException re) {
                    re.printStackTrace();
                } catch (Exception er) {
                    Log.e(TAG, er.getMessage());
                }

                response.close();
                // The failure paths all end here, so a download sends one failure message unless
                // isFail was cleared.
                if (isFail) {
                    failCallBack(netCallback);
                }
            }
        });
    }

    private Request.Builder newRequestBuilder() {
        Request.Builder builder = new Request.Builder();
        // The User-Agent is the platform's http.agent system property.
        builder.addHeader("User-Agent", System.getProperty("http.agent"));
        builder.addHeader("Connection", "keep-alive");
        return builder;

    }

    private OkHttpClient initHttpsClient(long timeout) {

        OkHttpClient.Builder builder = buildOKHttpClient();
        builder.connectTimeout(timeout, TimeUnit.SECONDS);
        builder.readTimeout(timeout, TimeUnit.SECONDS);
        builder.writeTimeout(timeout, TimeUnit.SECONDS);
        // Retries on connection failure are off, so a dropped connection goes straight to
        // onFailure and a -1 message.
        builder.retryOnConnectionFailure(false);
        builder.cache(null);
        OkHttpClient client = builder.build();
        // Each call builds its own client, so this limit and the dispatcher it belongs to cover
        // only that one client's requests.
        client.dispatcher().setMaxRequestsPerHost(20);

        return client;
    }

    private void succCallBack(Handler handler, String netResponse) {
        // what 0 marks success; the Handler delivers the message on its own looper's thread.
        Message message = new Message();
        message.what = 0;
        message.obj = netResponse;
        handler.sendMessage(message);
    }

    private void failCallBack( final Handler handler) {
        // Transport and parse failures carry code -1 and an empty message, which callers can tell
        // apart from codes reported by the server.
        failCallBack(-1, "",  handler);
    }

    private void failCallBack(int code, String message, final Handler handler) {
        // Builds a payload such as code 500 with its server message, serialized to a string for
        // msg.obj.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
            jsonObject.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message msg = new Message();
        msg.what = -1;
        msg.obj = jsonObject.toString();
        handler.sendMessage(msg);
    }

    public static OkHttpClient.Builder buildOKHttpClient() {
        try {
            final X509TrustManager[] trustManagers = buildTrustManagers();
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // A null key manager array means no client certificate is offered; the trust managers
            // decide which server certificates are accepted.
            sslContext.init(null, trustManagers, new SecureRandom());

            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // The same trust manager that backs the socket factory is passed so OkHttp verifies
            // certificate chains with it.
            builder.sslSocketFactory(sslSocketFactory, trustManagers[0]);


            return builder;
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            e.printStackTrace();
            // On any setup error a plain builder is returned, which uses OkHttp's own default TLS
            // configuration.
            return new OkHttpClient.Builder();
        }
    }


    // Platform default trust managers, so server certificates are actually verified
    private static X509TrustManager[] buildTrustManagers() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the system's default certificate authorities.
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                // Only the first X509 trust manager is used; if none exists, the KeyStoreException
                // below is caught by buildOKHttpClient.
                return new X509TrustManager[]{(X509TrustManager) manager};
            }
        }
        throw new KeyStoreException("No X509TrustManager available");
    }
}
