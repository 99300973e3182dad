/*
 * Tests PnoteUtil's calls to the push API against a PushApiServer started for each test on the
 * port from the pnote.base_url system property, sharing the signing secret with it. The calls
 * finish in the background, so tests poll with await, which idles the main looper, until the
 * server has recorded a request on a path or the Unity-tagged log holds the expected messages;
 * server fields are then compared. Most tests first go through register(), which also waits for
 * the registering flag to clear. The static helpers await, runAsScript and unity are imported by
 * the other test classes.
 */
package com.calvotor.pnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.calvotor.sxc.sxccommon.SxcActivity;
import com.google.firebase.installations.FirebaseInstallations;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import pushapi.PushApiServer;

@RunWith(RobolectricTestRunner.class)
public class PnoteUtilTest {
    /**
     * The server checks signatures with this secret; registDevice with any other one, such as
     * "wrong", is answered with an error.
     */
    private static final String SECRET = "app-secret";
    private PushApiServer server;

    @Before
    public void startServer() throws Exception {
        // new URL fails with MalformedURLException when the property is unset or not a URL, so a
        // missing setting fails every test here at once.
        server = new PushApiServer(new URL(System.getProperty("pnote.base_url")).getPort(), SECRET);
    }

    @After
    public void stopServer() {
        // Stopped after each test, so the next test's server can listen on the same port again.
        server.stop();
    }

    /** Idles the main looper, where the installation id's listener runs, until done. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Ten-second deadline; when it passes, the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idles the main looper on each round so its listeners and posted work run while the
            // test thread waits, and sleeps 5 ms so background threads can progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Runs call on a thread of its own, as the game's scripts do, while the main looper runs. */
    public static void runAsScript(Runnable call) throws InterruptedException {
        Thread script = new Thread(call);
        script.start();
        // Waits for the script thread to end, then idles once more so work it posted to the main
        // looper runs before the caller's assertions.
        await(() -> !script.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static List<String> unity(String method) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith("Pnote." + method + ": ")) {
                // Strips the prefix "Pnote." plus the method plus ": ", which is method.length() +
                // 8 characters: "Pnote." is 6 and ": " is 2, e.g. for
                // "Pnote.OnDeviceTokenReceived: abc" the cut is at 21 + 8 = 29, which leaves
                // "abc".
                messages.add(item.msg.substring(method.length() + 8));
            }
        }
        return messages;
    }

    /**
     * Matches the path exactly and keeps the server's recording order, so index 1 is the second
     * call to that path.
     */
    private List<PushApiServer.Request> requests(String path) {
        List<PushApiServer.Request> found = new ArrayList<>();
        for (PushApiServer.Request request : server.requests()) {
            if (request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    private Map<String, String> awaitRequest(String path) throws InterruptedException {
        return awaitRequest(path, 0);
    }

    /**
     * Waits until more than index requests on the path are recorded, then returns the fields of
     * that one.
     */
    private Map<String, String> awaitRequest(String path, int index) throws InterruptedException {
        await(() -> requests(path).size() > index);
        return requests(path).get(index).fields;
    }

    private void register() throws InterruptedException {
        Robolectric.buildActivity(SxcActivity.class).setup();
        PnoteUtil.registDevice("token-1", "app-1", SECRET, "guid-1", "noah-1");
        awaitRequest("device/regist");
        // Waiting for the registering flag keeps a test's next call from overlapping this
        // registration, since a second registDevice while one runs is dropped, as the test at 458
        // shows.
        await(() -> !PnoteUtil.getRegisting());
    }

    @Test
    public void registDeviceSendsTheDeviceFactsSignedAndGivesUnityTheAnswer() throws Exception {
        register();

        Map<String, String> fields = requests("device/regist").get(0).fields;
        // device_id is the Firebase installation id, the same value getDeviceId gives in
        // DeviceTest.
        assertEquals(FirebaseInstallations.getInstance().getId().getResult(), fields.get("device_id"));
        assertEquals("token-1", fields.get("device_token"));
        assertEquals("1.0.0", fields.get("app_version"));
        assertEquals("2", fields.get("os"));
        assertEquals(Build.VERSION.RELEASE, fields.get("os_version"));
        // A sign and four digits, like the "+0900" DeviceTest gets for Tokyo.
        assertTrue(fields.get("timezone").matches("[+-]\\d{4}"));
        assertEquals("en", fields.get("language"));
        assertEquals("guid-1", fields.get("guid"));
        assertEquals("noah-1", fields.get("noah_id"));
        assertEquals("app-1", fields.get("app_id"));
        assertEquals(1, unity("OnDeviceTokenRegistered").size());
        // Unity gets the server's JSON answer, in which the slash of the path is escaped as \/.
        assertTrue(unity("OnDeviceTokenRegistered").get(0).contains("\"path\":\"device\\/regist\""));
    }

    @Test
    public void registDeviceWithAWrongSecretGivesUnityOnlyTheError() throws Exception {
        Robolectric.buildActivity(SxcActivity.class).setup();
        PnoteUtil.registDevice("token-1", "app-1", "wrong", null, null);
        // Waits for both the error message and the cleared flag, so the assertions below see the
        // finished call.
        await(() -> !unity("OnPnoteDebugMessage").isEmpty() && !PnoteUtil.getRegisting());

        List<String> debug = unity("OnPnoteDebugMessage");
        assertEquals("{\"error\":\"invalid signature\"}", debug.get(debug.size() - 1));
        assertTrue(unity("OnDeviceTokenRegistered").isEmpty());
        // The rejected request was not recorded by the server, so the list stays empty.
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void aSecondRegistDeviceWhileOneRunsIsDropped() throws Exception {
        Robolectric.buildActivity(SxcActivity.class).setup();
        PnoteUtil.registDevice("token-1", "app-1", SECRET, null, null);
        // Issued while the first is still running, so it is dropped and token-1 is the only token
        // the server sees.
        PnoteUtil.registDevice("token-2", "app-1", SECRET, null, null);
        await(() -> !unity("OnDeviceTokenRegistered").isEmpty());

        assertEquals(1, requests("device/regist").size());
        assertEquals("token-1", requests("device/regist").get(0).fields.get("device_token"));
    }

    @Test
    public void aTappedNotificationsMidReachesTheCounterAfterRegistration() throws Exception {
        // The mid from a tapped notification is held until registration; once registDevice runs,
        // it is posted to message/counter.
        Intent tap = new Intent(Intent.ACTION_MAIN).putExtra("com.calvotor.pnote.mid", "mid-7");
        Robolectric.buildActivity(SxcActivity.class, tap).setup();
        PnoteUtil.registDevice("token-1", "app-1", SECRET, null, null);

        Map<String, String> counter = awaitRequest("message/counter");
        assertEquals("mid-7", counter.get("mid"));
        assertEquals("2", counter.get("os"));
    }

    @Test
    public void unregistDevicePostsTheDeviceId() throws Exception {
        register();
        PnoteUtil.unregistDevice();

        assertEquals(FirebaseInstallations.getInstance().getId().getResult(), awaitRequest("device/unregist").get("device_id"));
    }

    @Test
    public void registSingleTagSendsANegativeValueAsEmpty() throws Exception {
        register();
        // The value -1 is sent as an empty string, under a key built from the tag number 3.
        PnoteUtil.registSingleTag(-1, 3, "guid-1");

        Map<String, String> fields = awaitRequest("tag/regist");
        assertEquals("", fields.get("tag3"));
        assertEquals("guid-1", fields.get("guid"));
    }

    @Test
    public void registTagsNumbersTheTagsFromOne() throws Exception {
        register();
        // Tags are numbered from one, so {5, -1} gives tag1 = "5" and tag2 = ""; a null guid
        // leaves the guid key out.
        PnoteUtil.registTags("a,b", new int[] {5, -1}, null);

        Map<String, String> fields = awaitRequest("tag/regist");
        assertEquals("a,b", fields.get("tags"));
        assertEquals("5", fields.get("tag1"));
        assertEquals("", fields.get("tag2"));
        assertFalse(fields.containsKey("guid"));
    }

    @Test
    public void sendMessagesEncodeTheMessageTwice() throws Exception {
        register();
        PnoteUtil.sendMessage("guid-1", "guid-2,guid-3", "hello world", "shop");
        Map<String, String> toGuids = awaitRequest("message/regist");
        PnoteUtil.sendMessageToNoahIds("guid-1", "noah-2", "hi there", "home");
        Map<String, String> toNoahIds = awaitRequest("message/regist", 1);

        // After the server decodes the form the message still reads hello%20world, so it was
        // percent-encoded once before the form encoding; the receiver list keeps its commas.
        assertEquals("hello%20world", toGuids.get("message"));
        assertEquals("guid-2,guid-3", toGuids.get("receiver_guids"));
        assertEquals("shop", toGuids.get("launch"));
        assertEquals("hi%20there", toNoahIds.get("message"));
        assertEquals("noah-2", toNoahIds.get("receiver_noahids"));
    }

    @Test
    public void listNotificationCopiesOnlyStartEndAndPage() throws Exception {
        register();
        Map<String, String> params = new HashMap<>();
        params.put("start", "1");
        params.put("end", "9");
        params.put("page", "2");
        params.put("other", "x");
        // Only start, end and page are copied from params, so "other" is never sent; by and status
        // come from the first two arguments.
        PnoteUtil.listNotification("guid", "open", params);

        Map<String, String> fields = awaitRequest("notification/list");
        assertEquals("guid", fields.get("by"));
        assertEquals("open", fields.get("status"));
        assertEquals("1", fields.get("start"));
        assertEquals("9", fields.get("end"));
        assertEquals("2", fields.get("page"));
        assertFalse(fields.containsKey("other"));
    }

    @Test
    public void registNotificationSendsTheOptionsFieldsWhenTheyAreJson() throws Exception {
        register();
        // The options JSON's fields are sent as fields of their own, the badge number 2 as the
        // string "2"; options that do not parse as JSON are left out, leaving only the four base
        // fields.
        PnoteUtil.registNotification("hi", "1", "{\"title\":\"T\",\"badge\":2}");
        Map<String, String> withOptions = awaitRequest("notification/regist");
        PnoteUtil.registNotification("hi", "2", "not json");
        Map<String, String> withoutOptions = awaitRequest("notification/regist", 1);

        assertEquals("T", withOptions.get("title"));
        assertEquals("2", withOptions.get("badge"));
        assertEquals("1", withOptions.get("send_os"));
        assertEquals("hi", withOptions.get("message"));
        assertEquals("[api_version, app_id, message, send_os]", withoutOptions.keySet().toString());
    }

    @Test
    public void paramsAreEncodedAsTheSignatureRulesSay() throws Exception {
        // The TreeMap keeps the keys sorted, so the expected string is in a fixed order.
        Map<String, String> params = new TreeMap<>();
        params.put("b", null);
        params.put("a", "x y+z");
        // A null value becomes an empty value, a space becomes %20 and a plus %2B, so "x y+z"
        // becomes x%20y%2Bz.
        assertEquals("a=x%20y%2Bz&b=", PnoteUtil.retrieveParams(params));
        assertEquals("a%20b%2Bc%26", PnoteUtil.urlEncode("a b+c&"));

        // The base string is private and reached through reflection: it joins the method, the
        // encoded URL and the parameter string encoded once more, so each % of the parameters
        // becomes %25, each = becomes %3D and each & becomes %26.
        Method base = PnoteUtil.class.getDeclaredMethod("createSignatureBaseString", String.class, String.class, Map.class);
        base.setAccessible(true);
        assertEquals("POST&http%3A%2F%2Fh%2Fp&a%3Dx%2520y%252Bz%26b%3D",
                base.invoke(null, "POST", "http://h/p", params));
    }
}
