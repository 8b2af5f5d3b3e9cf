/*
 * Resolves a catalog track to a playable stream URL and limits every URL it follows to an HTTPS
 * host allowlist. vibeTrack asks a resolver service for the track, reads a size-capped JSON reply,
 * checks its "stream" URL with safe, and tags the result. safeStream probes a URL one redirect hop
 * at a time, checking each hop with safe, and returns the first URL that answers 200 or 206. Both
 * build their requests through connect.
 */
package com.galvalor.music;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

final class Catalog {
    // Follows redirects by hand so every hop is checked against the allowed hosts.
    static String safeStream(String start) throws Exception {
        String current = start;
        // At most 8 hops are tried; a ninth redirect leaves the loop and throws.
        for (int i = 0; i < 8; i++) {
            if (!safe(current)) throw new IOException("Неподдерживаемый адрес");
            HttpURLConnection c = connect(current);
            // Asking for only the first byte lets a hop be probed without downloading the media;
            // servers that honor it reply 206.
            c.setRequestProperty("Range", "bytes=0-0");
            try {
                int code = c.getResponseCode();
                if (code >= 300 && code < 400) {
                    String l = c.getHeaderField("Location");
                    if (l == null) throw new IOException();
                    current = new URL(new URL(current), l).toString();
                } else if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
                    return current;
                } else {
                    throw new IOException("Запись недоступна");
                }
            } finally {
                c.disconnect();
            }
        }
        throw new IOException("Слишком много перенаправлений");
    }

    static boolean safe(String v) throws Exception {
        URL u = new URL(v);
        String h = u.getHost();
        // A port of -1 means none was written in the URL; the leading dot in endsWith admits
        // subdomains but not hosts like evilarchive.org.
        return "https".equals(u.getProtocol()) && u.getUserInfo() == null && (u.getPort() == -1 || u.getPort() == 443) && (
                h.equals("archive.org") || h.endsWith(".archive.org") || h.equals("upload.wikimedia.org") || h.equals("jamendo.com") || h.endsWith(".jamendo.com")
        );
    }

    static HttpURLConnection connect(String v) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(v).openConnection();
        c.setConnectTimeout(9000);
        c.setReadTimeout(12000);
        // Automatic redirects would skip the per-hop safe check in safeStream.
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("User-Agent", "SaturnMusic/2.0");
        return c;
    }

    static JSONObject vibeTrack(JSONObject track) throws Exception {
        // source and id are required, as getString throws when they are absent, while a missing
        // title or artist is sent as an empty string.
        HttpURLConnection c = connect("https://music-resolver.example/api/music/resolve?source=" + URLEncoder.encode(track.getString("source"), "UTF-8") + "&id=" + URLEncoder.encode(track.getString("id"), "UTF-8") + "&title=" + URLEncoder.encode(track.optString("title"), "UTF-8") + "&artist=" + URLEncoder.encode(track.optString("artist"), "UTF-8"));
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Источник временно недоступен");
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            try (InputStream i = c.getInputStream()) {
                byte[] b = new byte[4096];
                int n;
                while ((n = i.read(b)) != -1) {
                    // Caps the response body size.
                    if (o.size() + n > 200000) throw new IOException();
                    o.write(b, 0, n);
                }
            }
            JSONObject resolved = new JSONObject(o.toString("UTF-8"));
            if (!safe(resolved.getString("stream"))) throw new IOException("Неподдерживаемый источник");
            resolved.put("kind", "vibe");
            return resolved;
        } finally {
            c.disconnect();
        }
    }
}
