package com.valvitra.stubs;

import static com.valvitra.stubs.AppHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import com.unity3d.player.UnityPlayer;
import com.valvitra.firmware.unity.FirmwareBridge;
import com.valvitra.unity.UnityBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * STAND-IN for a game: does Unity's part and no more, with one LE and one classic stand-in robot,
 * then checks for and flashes firmware through FirmwareBridge, from the FirmwareServer stand-in and
 * from local metadata, and prints what the native side receives. Run: mvn test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void play() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // In a real Unity game the player sets UnityPlayer.currentActivity itself. No player runs
        // here, so a Robolectric activity is built and assigned by hand, and FirmwareBridge later
        // receives that same activity as its context.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityBridge bridge = UnityBridge.sharedBridge();
        RobotDevice ollie = RobotDevice.le("2B-7731", "AA:00:00:00:00:01");
        RobotDevice classic = RobotDevice.classic("Classic-4410", "AA:00:00:00:00:02");

        bridge.requestBluetoothState();
        bridge.setRadioDescriptor((byte) 0);
        bridge.setConnectStrategy((byte) 0);
        FirmwareBridge firmware = FirmwareBridge.getInstance();
        firmware.setContext(UnityPlayer.currentActivity);
        FirmwareServer firmwareServer = new FirmwareServer();
        firmware.setFirmwareServerRootUrl(firmwareServer.getRoot());
        System.out.println("startDiscovery(0): " + bridge.startDiscovery(0));
        ollie.advertise(-40);
        classic.discovered();
        waitFor(() -> bridge.getRobotForId(classic.device.getAddress()) != null, 5000);
        bridge.connectRobot(ollie.device.getAddress());
        waitFor(() -> false, 300);
        bridge.stopDiscovery(0);

        byte[] ping = {(byte) 0xFF, (byte) 0xFF, 0x00, 0x01, (byte) 0x80, 0x01, 0x7D};
        bridge.sendCommand(ollie.device.getAddress(), ping);
        bridge.sendCommand(classic.device.getAddress(), ping);
        waitFor(() -> false, 300);
        ollie.sendAsync(0x03, new byte[]{0x01, 0x02});
        System.out.println("getSerialNumber: " + bridge.getSerialNumber(ollie.device.getAddress()));

        String id = classic.device.getAddress();
        firmware.setAccessCode(id, "example");
        firmware.checkForUpdate(id, true);
        waitFor(() -> false, 500);
        System.out.println("getUpdateVersion (server): " + firmware.getUpdateVersion(id));
        firmware.flashLatestImage(id, true);
        waitFor(() -> false, 1000);
        firmware.setLocalFirmwareVersioningUsingFilename(id, "firmware/main.properties");
        firmware.checkForUpdate(id, false);
        waitFor(() -> false, 500);
        System.out.println("getUpdateVersion (local): " + firmware.getUpdateVersion(id));
        firmware.flashLatestImage(id, false);
        waitFor(() -> false, 1000);
        firmwareServer.stop();
        bridge.sleep(ollie.device.getAddress(), (byte) 2);
        waitFor(() -> false, 300);
        bridge.disconnectRobot(ollie.device.getAddress());
        bridge.disconnectRobot(classic.device.getAddress());
        waitFor(() -> false, 300);
    }
}
