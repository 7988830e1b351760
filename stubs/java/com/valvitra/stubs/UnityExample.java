package com.valvitra.stubs;

import static com.valvitra.stubs.AppHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import com.unity3d.player.UnityPlayer;
import com.valvitra.unity.UnityBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * STAND-IN for a game: does Unity's part and no more, with one LE and one classic stand-in robot,
 * and prints what the native side receives. Run: mvn test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void play() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityBridge bridge = UnityBridge.sharedBridge();
        RobotDevice ollie = RobotDevice.le("2B-7731", "AA:00:00:00:00:01");
        RobotDevice classic = RobotDevice.classic("Classic-4410", "AA:00:00:00:00:02");

        bridge.requestBluetoothState();
        bridge.setRadioDescriptor((byte) 0);
        bridge.setConnectStrategy((byte) 0);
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
        bridge.sleep(ollie.device.getAddress(), (byte) 2);
        waitFor(() -> false, 300);
        bridge.disconnectRobot(ollie.device.getAddress());
        bridge.disconnectRobot(classic.device.getAddress());
        waitFor(() -> false, 300);
    }
}
