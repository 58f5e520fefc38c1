/*
 * Exercises HinaLibManager, the store under the uploads, through a host started by PluginExample.
 * It inserts events, reads a batch, damages a stored row through the app's content provider and
 * reads again. It also writes typed key-values, reads them back and removes one.
 */
package com.zennotec.analytics.common.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;

import com.zennotec.analytics.common.install.HinaLibManager;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import examples.PluginExample;

/** The event cache under the uploads. */
@RunWith(RobolectricTestRunner.class)
public class StoreLibTest {
    private final PluginExample host = new PluginExample();

    @After
    public void stop() {
        host.stopServer();
    }

    @Test
    public void aBatchStaysValidJsonWhenItsLastRowIsDamaged() throws Exception {
        // The host brings up the SDK, so the store has its provider and database.
        host.startHost(PluginExample.options());
        HinaLibManager store = HinaLibManager.getInstance();
        assertTrue(store.insertEventData("{\"event\":\"a\"}", 0, Long.MAX_VALUE));
        assertTrue(store.insertEventData("{\"event\":\"b\"}", 0, Long.MAX_VALUE));
        // The batch is an array: element 0 is a JSON array of row ids, and element 1 is the events
        // as a JSON array.
        String[] batch = store.queryEventData(false, 50);
        JSONArray ids = new JSONArray(batch[0]);
        ContentValues damaged = new ContentValues();
        // The second row's data is replaced by its JSON followed by a tab and 0, so it no longer
        // reads as one JSON object.
        damaged.put("data", "{\"event\":\"b\"}\t0");
        Uri events = Uri.parse("content://" + host.app.getPackageName() + ".EventContentProvider/events");
        // The update goes straight to the events table through the provider, addressed by the
        // second row's id.
        host.app.getContentResolver().update(events, damaged, "_id = ?", new String[]{ids.getString(1)});

        batch = store.queryEventData(false, 50);
        JSONArray sent = new JSONArray(batch[1]);
        // The damaged row is left out, so the sent array holds only event a and still parses.
        assertEquals(1, sent.length());
        assertEquals("a", sent.getJSONObject(0).getString("event"));
        // The damaged row's id is still listed, so it is deleted together with the sent one and
        // does not stay behind.
        assertEquals("both rows go once the batch is sent", 2, new JSONArray(batch[0]).length());
    }

    @Test
    public void keyValuesReadBackAsWritten() throws Exception {
        host.startHost(PluginExample.options());
        HinaLibManager store = HinaLibManager.getInstance();
        store.putKv("flag", true);
        store.putKv("count", 7);
        store.putKv("since", 1234567890123L);
        assertTrue(store.getKv("flag", false));
        assertEquals(7, (int) store.getKv("count", 0));
        assertEquals(1234567890123L, (long) store.getKv("since", 0L));
        store.removeKv("flag");
        // After removeKv the default given to getKv, here true, comes back, which shows the key is
        // gone.
        assertEquals(Boolean.TRUE, store.getKv("flag", true));
    }
}
