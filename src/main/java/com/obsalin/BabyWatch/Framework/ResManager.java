/*
 * Turns a ResRequest into an Observable that does its work on each subscribe: it marks the request
 * Getting, copies the parameters and adds the user's token, then runs the HTTP exchange on a pool
 * thread. The reply text or the failure is written back into the same ResRequest on the main
 * thread, followed by a second StateChanged and completion, so callers read the outcome from rr
 * rather than from the event. Parameters travel in the query string for GET and as a form body for
 * POST.
 */
package com.obsalin.BabyWatch.Framework;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rx.Observable;
import rx.Subscriber;

/**
 * Performs the HTTP requests of the models. The HTTP call runs on a pool thread, the outcome is
 * delivered on the main thread.
 */
public class ResManager {

    public enum Event { StateChanged }

    /**
     * A cached pool starts a thread for each concurrent request and reuses idle ones, so requests
     * do not queue behind each other.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * When the system property babywatch.server is set (e.g. http://127.0.0.1:18080), it
     * replaces the scheme and host of url; path and query are kept.
     */
    public static String applyServerSetting(String url) {
        String server = System.getProperty("babywatch.server");
        if (server == null || server.isEmpty() || url == null) {
            return url;
        }
        int pathStart = url.indexOf('/', url.indexOf("://") + 3);
        return server + (pathStart < 0 ? "" : url.substring(pathStart));
    }

    public Observable<Event> request(final ResRequest rr) {
        return Observable.create(new Observable.OnSubscribe<Event>() {
            @Override
            public void call(final Subscriber<? super Event> subscriber) {
                // Runs again on every subscribe, on the subscribing thread, so each subscription
                // sends its own HTTP call and the first StateChanged arrives before subscribe()
                // returns.
                rr.state = ResRequest.ResRequestState.Getting;
                subscriber.onNext(Event.StateChanged);

                // Copied so that the token is never written into rr.requestParams.
                final Map<String, String> params = new HashMap<>();
                if (rr.requestParams != null) {
                    params.putAll(rr.requestParams);
                }
                // Read at subscription time, not when the request was built; UserInfo's empty
                // default means no token parameter is sent before login.
                String token = AppManager.getInstance().getUserModel().getCurrentUserInfo().getToken();
                if (token != null && !token.isEmpty()) {
                    params.put("token", token);
                }

                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        String data = null;
                        boolean success = false;
                        try {
                            data = doHttp(rr, params);
                            success = true;
                        } catch (Exception e) {
                            // An IOException or a status other than 200 ends in GettingFail.
                        }
                        final String respData = data;
                        final boolean isSuccess = success;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Written before the unsubscribe check, so rr holds the outcome
                                // even when nobody is listening any more.
                                rr.respData = respData;
                                rr.state = isSuccess ? ResRequest.ResRequestState.GettingSuccess
                                        : ResRequest.ResRequestState.GettingFail;
                                // Nothing is delivered to a subscriber that has gone away.
                                if (subscriber.isUnsubscribed()) {
                                    return;
                                }
                                subscriber.onNext(Event.StateChanged);
                                // onError is never used: a failure shows up as the GettingFail
                                // state followed by normal completion.
                                subscriber.onCompleted();
                            }
                        });
                    }
                });
            }
        });
    }

    private static String doHttp(ResRequest rr, Map<String, String> params) throws IOException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            // A null value becomes an empty string; entries follow HashMap order, so parameter
            // order is not fixed.
            query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        boolean isPost = rr.requestMethod == ResRequest.ResRequestMethod.Post;
        String url = applyServerSetting(rr.requestUrl);
        if (!isPost && query.length() > 0) {
            url += (url.contains("?") ? "&" : "?") + query;
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The same millisecond value bounds the connection and each read; 0 means no limit for
            // HttpURLConnection.
            conn.setConnectTimeout((int) rr.requestTimeout);
            conn.setReadTimeout((int) rr.requestTimeout);
            if (isPost) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(query.toString().getBytes("UTF-8"));
                os.close();
            }
            int status = conn.getResponseCode();
            // Only 200 counts as success; any other code, 204 included, becomes GettingFail
            // through the catch in request().
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // The whole body is buffered in memory and decoded as UTF-8, whatever charset the
            // server declares.
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            is.close();
            return new String(bos.toByteArray(), "UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
