/*
 * Sends form or file POSTs on a new thread per call and parses the JSON envelope into code, msg
 * and data. post wraps request and turns any thrown error into a CODE_NETWORK_ERROR result. It
 * then switches to the main thread, broadcasts a login-elsewhere event when needed, and calls
 * onSuccess for code 0 or onFailure otherwise. ResultObject and ResultList convert data into
 * entity types with Gson.
 */
package ckxt.tomorrow.publiclibrary.webInterface;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import ckxt.tomorrow.publiclibrary.common.CKApplication;
import ckxt.tomorrow.publiclibrary.common.DataDictionary;
import ckxt.tomorrow.publiclibrary.entity.AccountEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 网络接口的返回 {"code":0,"msg":"","data":...}。code 0 成功；CODE_LOGIN_ELSEWHERE 表示同一用户在别处登录，本会话已结束
 */
public class WebInterfaceResult {

    public static final int CODE_NETWORK_ERROR = -1;
    public static final int CODE_LOGIN_ELSEWHERE = 3;

    public int code;
    public String msg;
    public JsonElement data;

    public <T> T ResultObject(Class<T> cls) {
        return new Gson().fromJson(data, cls);
    }

    public <T> List<T> ResultList(Class<T> cls) {
        // Builds the runtime type ArrayList<cls> so that Gson knows the element class. Missing or
        // null data gives an empty list.
        List<T> list = new Gson().fromJson(data, TypeToken.getParameterized(ArrayList.class, cls).getType());
        return list != null ? list : new ArrayList<T>();
    }

    /**
     * 在后台线程发送请求：fields 为表单字段（名、值交替）；file 不为空时上传该文件内容，字段放在网址参数中
     */
    static void post(final String url, final String[] fields, final File file, final WebInterfaceGetResult callback) {
        // Created on the calling thread but bound to the main looper, so callbacks reach the UI
        // thread whichever thread called post.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                WebInterfaceResult r;
                try {
                    r = request(url, fields, file);
                } catch (Exception e) {
                    // A status other than 200, I/O errors and malformed replies all end up here.
                    // For example, status 500 gives a msg that ends with "HTTP 500".
                    r = new WebInterfaceResult();
                    r.code = CODE_NETWORK_ERROR;
                    r.msg = "请求失败：" + e.getMessage();
                }
                final WebInterfaceResult result = r;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A login-elsewhere result is broadcast before the callback runs, and its
                        // data must be an object with a userid string.
                        if (result.code == CODE_LOGIN_ELSEWHERE) {
                            Intent i = new Intent(CKApplication.BROADCAST_LOGIN);
                            i.putExtra("userid", result.data.getAsJsonObject().get("userid").getAsString());
                            CKApplication.singleton.sendBroadcast(i);
                        }
                        if (callback == null) return;
                        // Any non-zero code, including -1 for network errors, goes to onFailure.
                        if (result.code == 0) callback.onSuccess(result);
                        else callback.onFailure(result.code, result.msg);
                    }
                });
            }
        }).start();
    }

    private static WebInterfaceResult request(String url, String[] fields, File file) throws Exception {
        StringBuilder form = new StringBuilder();
        // Pairs are read two at a time: an odd trailing name is dropped and a null value is
        // encoded as empty. For example, {"type","1","keyword",null} gives "type=1&keyword=".
        for (int i = 0; i + 1 < fields.length; i += 2) {
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(fields[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(fields[i + 1] == null ? "" : fields[i + 1], "UTF-8"));
        }
        byte[] body;
        if (file == null) {
            body = form.toString().getBytes("UTF-8");
        } else {
            body = readAll(new FileInputStream(file));
            // For uploads the form moves to the query string, because the body now holds the raw
            // file bytes.
            url = url + "?" + form;
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", file == null ? "application/x-www-form-urlencoded; charset=UTF-8" : "application/octet-stream");
        AccountEntity account = DataDictionary.singleton.getAccount();
        // Attaches the saved session id as a header when there is an account that has one.
        if (account != null && account.sessionid != null) conn.setRequestProperty("sessionid", account.sessionid);
        OutputStream out = conn.getOutputStream();
        out.write(body);
        out.close();

        int status = conn.getResponseCode();
        // Any status other than 200 is thrown, and post turns it into a network error.
        if (status != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new Exception("HTTP " + status);
        }
        String text = new String(readAll(conn.getInputStream()), "UTF-8");
        conn.disconnect();

        JsonObject json = JsonParser.parseString(text).getAsJsonObject();
        WebInterfaceResult r = new WebInterfaceResult();
        // A reply without an integer code throws, which also becomes a network error.
        r.code = json.get("code").getAsInt();
        // A missing or null msg becomes an empty string.
        r.msg = json.has("msg") && !json.get("msg").isJsonNull() ? json.get("msg").getAsString() : "";
        r.data = json.get("data");
        return r;
    }

    /**
     * Reads in 8 KB chunks until read stops returning bytes, then closes the stream. Used for both
     * the upload file and the response body.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) buf.write(b, 0, n);
        in.close();
        return buf.toByteArray();
    }
}
