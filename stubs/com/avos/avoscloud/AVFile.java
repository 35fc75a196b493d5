// Stand-in for the LeanCloud SDK and its server (none can be had here): a file stored by its url; its bytes
// are read from that url (file: or http: on this machine) off the main thread.
package com.avos.avoscloud;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AVFile {
    private final String name;
    private final String url;

    public AVFile(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, Object> getMetaData() {
        Map<String, Object> meta = new HashMap<>();
        meta.put("_name", name);
        return meta;
    }

    public void getDataInBackground(final GetDataCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                byte[] data = null;
                AVException error = null;
                try (InputStream in = new URL(url).openStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                    data = out.toByteArray();
                } catch (IOException e) {
                    error = new AVException(AVException.OBJECT_NOT_FOUND, e.toString());
                }
                final byte[] d = data;
                final AVException e = error;
                AVObject.deliver(new Runnable() {
                    public void run() {
                        callback.done(d, e);
                    }
                });
            }
        }).start();
    }
}
