/*
 * Drives SxcActivity through Robolectric lifecycles and checks what it sets up and tears down: the
 * manager singletons, the deep links CustomScheme collects from launch and new intents, and a
 * shader-cache file that is removed at startup when a saved preference is 1.
 */
package com.calvotor.sxc.sxccommon;

import static com.calvotor.pnote.PnoteUtilTest.runAsScript;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calvotor.sxc.sxcnotification.NotificationManager;
import com.calvotor.sxc.sxcpurchase.PurchaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SxcActivityTest {
    /**
     * The intent's data URI is the deep link that CustomScheme should report.
     */
    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    /** Scans the queued intents from a script's thread and waits for the scan to end. */
    private static String analyze() throws InterruptedException {
        CustomScheme customScheme = CustomScheme.getInstance();
        // A one-element array lets the lambda, which can capture only effectively final locals,
        // hand the link list back.
        String[] list = new String[1];
        runAsScript(() -> {
            customScheme.analyzeCustomScheme();
            // Spinning until isReady is true keeps the read below from seeing a partial list.
            while (!customScheme.isReady()) {
                Thread.yield();
            }
            list[0] = customScheme.getSchemeListString();
        });
        return list[0];
    }

    @Test
    public void theModulesFollowTheActivitysLifecycle() throws Exception {
        // setup runs create, start and resume, after which all three managers must exist.
        ActivityController<SxcActivity> controller = Robolectric.buildActivity(SxcActivity.class, view("app://a")).setup();
        assertNotNull(CustomScheme.getInstance());
        assertNotNull(NotificationManager.getInstance());
        PurchaseManager purchases = PurchaseManager.getInstance();
        assertNotNull(purchases);
        assertEquals("app://a", analyze());
        assertTrue(CustomScheme.getInstance().isReady());

        // Pause alone clears isReady; destroy then drops the scheme and notification singletons
        // and the activity, but PurchaseManager keeps the same instance.
        controller.pause();
        assertFalse(CustomScheme.getInstance().isReady());
        controller.stop().destroy();
        assertNull(CustomScheme.getInstance());
        assertNull(NotificationManager.getInstance());
        assertSame(purchases, PurchaseManager.getInstance());
        assertNull(SxcActivity.getActivity());
    }

    /** An app built without the module_names array: looked up under another package, it is not found. */
    public static class WithoutModules extends SxcActivity {
        @Override
        public String getPackageName() {
            return "com.example.nomodules";
        }
    }

    @Test
    public void anAppWithoutModuleNamesStillRunsItsLifecycle() {
        ActivityController<WithoutModules> controller = Robolectric.buildActivity(WithoutModules.class, view("app://a")).setup();
        // Passes as long as no step from the new intent through destroy throws, and the activity
        // reference is still cleared at the end.
        controller.newIntent(view("app://b")).configurationChange().pause().stop().destroy();
        assertNull(SxcActivity.getActivity());
    }

    @Test
    public void deepLinksAreCollectedOnceEach() throws Exception {
        ActivityController<SxcActivity> controller = Robolectric.buildActivity(SxcActivity.class, view("app://a")).setup();
        assertEquals("app://a", analyze());

        controller.pause().newIntent(view("app://b")).resume();
        assertEquals("app://a;app://b", analyze());
        controller.pause().newIntent(view("app://b")).resume();
        assertEquals("app://a;app://b", analyze());

        CustomScheme.getInstance().setSchemeListString("");
        assertEquals("", CustomScheme.getInstance().getSchemeListString());
    }

    /**
     * Plants vulkan_pso_cache.bin, sets up one activity and reports whether the file survived;
     * null leaves the preference unset, and any other value is committed first.
     */
    private static boolean shaderCacheKeptWith(Integer enable) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        if (enable != null) {
            context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE)
                    .edit().putInt("AndroidDeleteShaderCacheEnable", enable).commit();
        }
        File cache = new File(context.getExternalCacheDir(), "vulkan_pso_cache.bin");
        // createNewFile fails if the file already exists, so the helper deletes it again before
        // returning.
        assertTrue(cache.createNewFile());
        Robolectric.buildActivity(SxcActivity.class).setup();
        boolean kept = cache.exists();
        cache.delete();
        return kept;
    }

    @Test
    public void theShaderCacheIsDeletedOnlyWhenEnabled() throws Exception {
        // null must run first: once 0 or 1 is committed, the preference stays set for the rest of
        // this test.
        assertTrue(shaderCacheKeptWith(null));
        assertTrue(shaderCacheKeptWith(0));
        assertFalse(shaderCacheKeptWith(1));
    }
}
