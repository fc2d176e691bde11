/*
 * The licence server's client. post sends a JSON body in UTF-8 to the base URL in the system
 * property "lic.server" followed by a path ("activate", "check") and returns the answer parsed as
 * a JSONObject. Every failure (no setting, no connection, an HTTP error, an answer that is not
 * JSON) is thrown to the caller: Lic reports it or ignores it.
 */
package ru.jaltario.pro;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Клиент сервера лицензий: один POST с JSON, без повторов. */
final class Net {
    private Net() {}

    /** POST тела в UTF-8 на адрес сервера + path; ответ — JSON-объект, любая ошибка уходит вызывающему. */
    static JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(System.getProperty("lic.server") + path).openConnection();
        try {
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = con.getOutputStream()) { out.write(body.toString().getBytes("UTF-8")); }
            try (InputStream in = con.getInputStream()) { return new JSONObject(read(in)); }
        } finally { con.disconnect(); }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }
}
