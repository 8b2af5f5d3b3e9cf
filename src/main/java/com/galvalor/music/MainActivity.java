/*
 * Lets the user pick one or more audio documents and hands them to PlaybackService as a JSON queue
 * that starts at index 0, then closes. Each entry uses the URI string as its id and a display name
 * as its title.
 */
package com.galvalor.music;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    // Opens the system picker; the picked files become PlaybackService's queue.
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // This runs only on a fresh start, so an activity recreated with saved state does not open
        // the picker a second time.
        if (state == null) startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("audio/*").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), 1);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        if (result == RESULT_OK && data != null) {
            try {
                JSONArray queue = new JSONArray();
                ClipData clip = data.getClipData();
                // A multi-select result carries ClipData, but a single pick may carry only
                // getData, so with clip null the loop runs once.
                for (int i = 0; i < (clip == null ? 1 : clip.getItemCount()); i++) {
                    Uri uri = clip == null ? data.getData() : clip.getItemAt(i).getUri();
                    queue.put(new JSONObject().put("id", uri.toString()).put("title", title(uri)));
                }
                startForegroundService(new Intent(this, PlaybackService.class).setAction("play").putExtra("queue", queue.toString()).putExtra("index", 0));
            } catch (Exception ignored) {
            }
        }
        // The activity finishes in every case, including a cancelled pick or a queue that failed
        // to build, since any exception above is swallowed.
        finish();
    }

    private String title(Uri uri) {
        try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
        } catch (Exception ignored) {
        }
        // This fallback is used when the provider gives no cursor, no row or a null name, or when
        // the query throws.
        return uri.getLastPathSegment();
    }
}
