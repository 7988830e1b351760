/*
 * Exercises FirmwareBridge end to end against a simulated LE robot, a local firmware server and a
 * recording UnityPlayer, checking the messages delivered to Unity. Each test starts from fresh
 * singletons: start clears the static instance fields by reflection, enables the Bluetooth
 * adapter, points the bridge at the server and starts LE discovery with a ConnectByNameStrategy
 * given the robot's name. Tests let time pass by polling with waitFor and compare deliveries as
 * strings of the form FirmwareBridge.method(id,code).
 */
package com.valvitra.firmware;

import static com.valvitra.stubs.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.unity3d.player.UnityPlayer;
import com.valvitra.classic.DiscoveryAgentClassic;
import com.valvitra.command.VersioningResponse;
import com.valvitra.common.Robot;
import com.valvitra.firmware.unity.FirmwareBridge;
import com.valvitra.le.DiscoveryAgentLE;
import com.valvitra.le.connectstrategy.ConnectByNameStrategy;
import com.valvitra.stubs.FirmwareServer;
import com.valvitra.stubs.RobotDevice;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FirmwareBridgeTest {
    /**
     * The 2B- name prefix is one the default radio descriptor accepts; id repeats the address and
     * is the key the bridge is called with.
     */
    private final RobotDevice robot = RobotDevice.le("2B-0009", "AA:00:00:00:00:09");
    private final String id = "AA:00:00:00:00:09";
    private FirmwareServer server;
    private FirmwareBridge bridge;
    private Activity game;

    @Before
    public void start() throws Exception {
        for (Class<?> type : new Class<?>[]{FirmwareBridge.class, DiscoveryAgentLE.class, DiscoveryAgentClassic.class}) {
            // Takes each class's first field whose type is the class itself as its singleton and
            // nulls it, so getInstance builds a new one and no state carries over from an earlier
            // test.
            java.lang.reflect.Field field = Arrays.stream(type.getDeclaredFields()).filter(f -> f.getType() == type).findFirst().get();
            field.setAccessible(true);
            field.set(null, null);
        }
        // Deliveries are static and shared, so they are emptied before each test.
        UnityPlayer.deliveries.clear();
        server = new FirmwareServer();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        bridge = FirmwareBridge.getInstance();
        bridge.setFirmwareServerRootUrl(server.getRoot());
        DiscoveryAgentLE.getInstance().setConnectStrategy(new ConnectByNameStrategy(robot.device.getName()));
        DiscoveryAgentLE.getInstance().startDiscovery(game);
    }

    @After
    public void stop() {
        server.stop();
    }

    private void connect() throws Exception {
        // One advertisement at -40 dBm, then a 100 ms wait on a condition that is never true,
        // giving the connection time to come up.
        robot.advertise(-40);
        waitFor(() -> false, 100);
    }

    /**
     * Polls for up to 5 s for one exact delivery string.
     */
    private static boolean received(String method, String message) throws InterruptedException {
        return waitFor(() -> UnityPlayer.deliveries.contains("FirmwareBridge." + method + "(" + message + ")"), 5000);
    }

    @Test
    public void robotsGetAManagerWhileConnectedAndOnlyWithAContext() throws Exception {
        connect();
        // Without a manager each call is refused: checks and flashes report the robot as gone.
        bridge.setAccessCode(id, "c");
        // No check has run, so there is no update version.
        assertNull(bridge.getUpdateVersion(id));
        bridge.checkForUpdate(id, true);
        assertTrue(received("deliverFirmwareError", id + ",4"));
        bridge.setContext(game);
        // Setting and then clearing the context leaves the bridge without one again.
        bridge.setContext(null);
        DiscoveryAgentLE.getInstance().setConnectStrategy(new ConnectByNameStrategy());
        waitFor(() -> false, 50);
        robotByAddress().disconnect();
        waitFor(() -> false, 100);
        DiscoveryAgentLE.getInstance().setConnectStrategy(new ConnectByNameStrategy(robot.device.getName()));
        connect();
        // Even after reconnecting, the bridge without a context still has no update version.
        assertNull(bridge.getUpdateVersion(id));
        robotByAddress().disconnect();
        waitFor(() -> false, 100);
        // Cleared so the assertion below can only match the error from this flash, not the one
        // from the earlier check.
        UnityPlayer.deliveries.clear();
        bridge.flashLatestImage(id, true);
        assertTrue(received("deliverFirmwareError", id + ",4"));
    }

    /**
     * Returns the first robot of the report caused by this advertisement; the one-element array
     * lets the lambda store it, and the result is null unless the report arrives before advertise
     * returns.
     */
    private Robot robotByAddress() {
        Robot[] found = new Robot[1];
        DiscoveryAgentLE.getInstance().addDiscoveryListener(robots -> found[0] = robots.get(0));
        robot.advertise(-40);
        return found[0];
    }

    @Test
    public void checkForUpdateRemoteAndLocal() throws Exception {
        bridge.setContext(game);
        connect();
        bridge.setAccessCode(id, "code-1");
        // Another listener of the robot, as UnityBridge is, does not take the answer from the manager.
        robotByAddress().addResponseListener(new com.valvitra.common.ResponseListener() {
            public void handleResponse(com.valvitra.common.internal.DeviceResponse response, Robot robot) { }
            public void handleStringResponse(String response, Robot robot) { }
            public void handleAsyncMessage(com.valvitra.common.internal.AsyncMessage message, Robot robot) { }
        });
        bridge.checkForUpdate(id, true);
        // Code 0 after a remote check; the server's version is then kept as the update version.
        assertTrue(received("deliverFirmwareNotification", id + ",0"));
        assertEquals("3.71", bridge.getUpdateVersion(id));

        // The robot now reports 3.71, the version the server offered, before the local checks.
        robot.setVersions(2, 3, 71);
        UnityPlayer.deliveries.clear();
        bridge.setLocalFirmwareVersioningUsingFilename(id, "firmware/main.properties");
        bridge.checkForUpdate(id, false);
        assertTrue(received("deliverFirmwareNotification", id + ",1"));
        // A properties file that cannot be found yields error 1.
        bridge.setLocalFirmwareVersioningUsingFilename(id, "firmware/missing.properties");
        bridge.checkForUpdate(id, false);
        assertTrue(received("deliverFirmwareError", id + ",1"));

        // A server answering with a version that is not major.minor fails the check.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every path with a body whose version is not numeric.
        other.createContext("/", exchange -> {
            byte[] body = "version=latest\nimage=x\n".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        // Port 0 above let the system pick a free port, read back here.
        bridge.setFirmwareServerRootUrl("http://127.0.0.1:" + other.getAddress().getPort());
        bridge.checkForUpdate(id, true);
        assertTrue(received("deliverFirmwareError", id + ",2"));
        other.stop(0);
    }

    @Test
    public void flashSendsEveryPageAndReportsProgress() throws Exception {
        bridge.setContext(game);
        connect();
        bridge.checkForUpdate(id, true);
        assertTrue(received("deliverFirmwareNotification", id + ",0"));
        bridge.flashLatestImage(id, true);
        assertTrue(received("deliverFirmwareNotification", id + ",2"));
        // Keeps the text after the first comma without the closing parenthesis: a delivery ending
        // in ",33.3)" gives "33.3".
        List<String> progress = UnityPlayer.deliveries.stream().filter(d -> d.contains("Progress"))
                .map(d -> d.substring(d.indexOf(',') + 1, d.length() - 1)).collect(Collectors.toList());
        // Three pages give 1/3, 2/3 and 3/3 as percentages with one decimal.
        assertEquals(List.of("33.3", "66.7", "100.0"), progress);
        byte[] image = FirmwareServer.image("3.71");
        // Page packets are picked out by bytes 2 and 3 being 1 and 3.
        List<byte[]> pages = robot.commands().stream().filter(c -> c[2] == 1 && c[3] == 3).collect(Collectors.toList());
        assertEquals(3, pages.size());
        // The second page carries image bytes 256 to 511 from packet offset 7, so each page holds
        // 256 bytes.
        assertTrue(Arrays.equals(Arrays.copyOfRange(image, 256, 512), Arrays.copyOfRange(pages.get(1), 7, 263)));
        // Byte 700 of the image falls at offset 188 of the third page's data, and is expected to
        // be 0xFF, the filler after the image.
        assertEquals((byte) 0xFF, pages.get(2)[7 + 700 - 512]);

        // With the robot answering 7, the flash is expected to end in error 3.
        robot.answerWith(7);
        bridge.flashLatestImage(id, true);
        assertTrue(received("deliverFirmwareError", id + ",3"));
        robot.answerWith(0);
        // Nothing is expected to listen on port 1 of loopback, so the check fails with error 2.
        bridge.setFirmwareServerRootUrl("http://127.0.0.1:1");
        bridge.checkForUpdate(id, true);
        assertTrue(received("deliverFirmwareError", id + ",2"));
        // The failed check forgot the image of the one before.
        bridge.flashLatestImage(id, true);
        assertTrue(received("deliverFirmwareError", id + ",1"));
    }

    /**
     * Builds an update URL for a stub robot at a fixed address; the versioning bytes are fixed
     * except the model byte, so only the model changes between the expected URLs, and a null root
     * uses the default root.
     */
    private static String url(int model, String root) {
        VersioningResponse response = new VersioningResponse(new byte[]{-1, -1, 0, 0, 9, 1, (byte) model, 7, 3, 70, 4, 2, 5, 0}, null) { };
        Robot robot = new Robot(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:00:00:00:00:0A"), null) {
            public void disconnect() { }
            protected void connect(Context context) { }
            protected void write(byte[] packet) { }
        };
        java.net.URL url = root == null ? FirmwareUpdateUrl.buildUrl(robot, response, "c") : FirmwareUpdateUrl.buildUrl(robot, response, "c", root);
        return url == null ? null : url.toString();
    }

    @Test
    public void updateUrlsFollowTheModel() {
        String query = "/versions.php?mac=AA:00:00:00:00:0A&mainApp=3.70&overlayManager=5&bootloader=4&hardware=7&record=1&orbBasic=2&model=";
        // Model 1 with the default root uses the ollie path.
        assertEquals("https://update.firmware.example/ollie/current" + query + "1&platform=android&accesscode=c", url(1, null));
        // Models 1 and 10 map to ollie, 2 and 3 to sphero, and other known models to model-N.
        assertEquals("http://h/ollie/current" + query + "10&platform=android&accesscode=c", url(10, "http://h"));
        assertEquals("http://h/sphero/current" + query + "2&platform=android&accesscode=c", url(2, "http://h"));
        assertEquals("http://h/sphero/current" + query + "3&platform=android&accesscode=c", url(3, "http://h"));
        assertEquals("http://h/model-30/current" + query + "30&platform=android&accesscode=c", url(30, "http://h"));
        // Model 99 gets no URL, and neither does a root that is not a URL.
        assertNull(url(99, "http://h"));
        assertNull(url(2, "not a url"));
    }
}
