/*
 * Checks the process-wide key-value store through one pass of calls: single set, replace and
 * delete, then batch set, batch get, key listing, count and batch delete, ending with clearAll.
 * Each assertion depends on the state left by the steps before it.
 */
package com.wellebex.gmubase.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MultiProcessDataHelperTest {

    @Test
    public void storesReplacesAndDeletesSingleAndBatchEntries() throws Exception {
        MultiProcessDataHelper store = MultiProcessDataHelper.getInstance();
        // The store is a singleton that outlives each test, so it is emptied first and the counts
        // below start from zero.
        store.clearAll();

        store.set("token", "a1");
        store.set("token", "a2");
        store.set("empty", "");
        assertEquals("a2", store.get("token"));
        // The value stored as an empty string reads back as null.
        assertNull(store.get("empty"));
        store.delete("token");
        assertNull(store.get("token"));

        Map<String, String> batch = new LinkedHashMap<>();
        batch.put("k1", "v1");
        batch.put("k2", "v2");
        batch.put("k3", "");
        // Only two of the three entries count, because k3 has an empty value and is not counted as
        // stored.
        assertEquals(2, store.setBatch(batch));
        // The missing key k3 and the empty key are left out of the returned map rather than mapped
        // to null.
        assertEquals(Map.of("k1", "v1", "k2", "v2"), store.getBatch(Arrays.asList("k1", "k2", "k3", "")));
        assertEquals(new HashSet<>(Arrays.asList("k1", "k2")), new HashSet<>(store.getAllKeys()));
        assertEquals(2, store.getDataCount());
        // The repeated k1 and the absent key count once in total: only the first k1 is actually
        // removed.
        assertEquals(1, store.deleteBatch(Arrays.asList("k1", "k1", "missing")));
        assertEquals(1, store.getDataCount());
        assertTrue(store.clearAll());
        assertEquals(0, store.getDataCount());
    }
}
