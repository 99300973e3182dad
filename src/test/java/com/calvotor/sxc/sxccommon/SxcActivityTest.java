package com.calvotor.sxc.sxccommon;

import static org.junit.Assert.assertNotNull;

import com.calvotor.sxc.sxcnotification.NotificationManager;
import com.calvotor.sxc.sxcpurchase.PurchaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SxcActivityTest {
    @Test
    public void startsTheModulesNamedInModuleNames() {
        Robolectric.buildActivity(SxcActivity.class).setup();

        assertNotNull(CustomScheme.getInstance());
        assertNotNull(NotificationManager.getInstance());
        assertNotNull(PurchaseManager.getInstance());
    }
}
