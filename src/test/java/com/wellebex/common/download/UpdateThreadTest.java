package com.wellebex.common.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateThreadTest {

    @Test
    public void versionsCompareByNumberPartByPart() {
        assertTrue(UpdateThread.compareVersion("1.10", "1.9") > 0);
        assertTrue(UpdateThread.compareVersion("3.00.09.03", "3.00.10") < 0);
        assertEquals(0, UpdateThread.compareVersion("1.0", "1"));
        assertTrue(UpdateThread.compareVersion("", "0.1") < 0);
    }
}
