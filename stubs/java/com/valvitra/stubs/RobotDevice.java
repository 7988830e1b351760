package com.valvitra.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Parcel;

import com.valvitra.common.internal.DeviceCommand;
import com.valvitra.le.RadioDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for a robot, a device that can't be had here. It shows up through Robolectric's
 * Bluetooth shadows, as an LE scan result with a name and signal strength or as a classic
 * ACTION_FOUND of a toy-class device, reads the command packets written to it, answers each with a
 * plain response of the same sequence number (MRSP 0, or the code a test asked for) and can send
 * async messages. The versioning command is answered with the robot's versions (record, model,
 * hardware, main application major and minor, bootloader, orbBasic, overlay manager).
 */
public class RobotDevice {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public final BluetoothDevice device;
    private final List<byte[]> mCommands = new CopyOnWriteArrayList<byte[]>();
    private volatile byte mResponseCode;
    private final byte[] mVersions = {1, 2, 7, 3, 70, 4, 2, 5};
    private boolean mRefuse;
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mCallback;
    private BluetoothGattCharacteristic mResponses;
    private OutputStream mToLibrary;

    private RobotDevice(String name, String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
    }

    /** An LE robot: it connects over GATT when the library asks. */
    public static RobotDevice le(String name, String address) {
        RobotDevice robot = new RobotDevice(name, address);
        shadowOf(robot.device).setGattConnectionInterceptor(robot::gattConnected);
        return robot;
    }

    /** A classic robot, reached over the RFCOMM serial port. */
    public static RobotDevice classic(String name, String address) {
        return new RobotDevice(name, address);
    }

    /** Makes the next connection fail. */
    public void refuseConnections() {
        mRefuse = true;
    }

    /** Answers the commands that follow with this MRSP (0 is success). */
    public void answerWith(int responseCode) {
        mResponseCode = (byte) responseCode;
    }

    /** The command packets the robot has read, in order. */
    public List<byte[]> commands() {
        return mCommands;
    }

    /** LE: shows up in the scans running, with this signal strength. */
    public void advertise(int rssi) {
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, rssi, 0L));
        }
    }

    /** Classic: is found by a discovery running, and listens on its serial port. */
    public void discovered() throws IOException {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        if (mRefuse) {
            shadowOf(socket).setConnectException(new IOException("connection refused"));
        } else {
            mToLibrary = shadowOf(socket).getInputStreamFeeder();
            InputStream fromLibrary = shadowOf(socket).getOutputStreamSink();
            Thread reader = new Thread(() -> readCommands(fromLibrary));
            reader.setDaemon(true);
            reader.start();
            Thread link = new Thread(() -> watchLink(socket));
            link.setDaemon(true);
            link.start();
        }
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(BluetoothClass.Device.Major.TOY | 0x04);
        parcel.setDataPosition(0);
        BluetoothClass toy = BluetoothClass.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_CLASS, toy));
    }

    /** Sends an async message: FF FE id DLEN(2) data checksum. */
    public void sendAsync(int id, byte[] data) throws IOException {
        byte[] packet = new byte[data.length + 6];
        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xFE;
        packet[2] = (byte) id;
        packet[3] = (byte) ((data.length + 1) >> 8);
        packet[4] = (byte) (data.length + 1);
        System.arraycopy(data, 0, packet, 5, data.length);
        packet[packet.length - 1] = DeviceCommand.checksum(packet, 2, packet.length - 1);
        send(packet);
    }

    /** Sets the model number and main application version the robot reports. */
    public void setVersions(int model, int mainMajor, int mainMinor) {
        mVersions[1] = (byte) model;
        mVersions[3] = (byte) mainMajor;
        mVersions[4] = (byte) mainMinor;
    }

    /** The data of the answer to a command: the versions for the versioning command, else none. */
    private byte[] answer(byte[] command) {
        return command[2] == 0 && command[3] == 2 ? mVersions.clone() : new byte[0];
    }

    /** Takes one command packet and answers it. */
    private void received(byte[] command) {
        mCommands.add(command);
        byte[] data = mResponseCode == 0 ? answer(command) : new byte[0];
        byte[] response = new byte[data.length + 6];
        response[0] = (byte) 0xFF;
        response[1] = (byte) 0xFF;
        response[2] = mResponseCode;
        response[3] = command[4];
        response[4] = (byte) (data.length + 1);
        System.arraycopy(data, 0, response, 5, data.length);
        response[response.length - 1] = DeviceCommand.checksum(response, 2, response.length - 1);
        try {
            send(response);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void send(byte[] packet) throws IOException {
        if (mToLibrary != null) {
            mToLibrary.write(packet);
            mToLibrary.flush();
        } else {
            mResponses.setValue(packet);
            mCallback.onCharacteristicChanged(mGatt, mResponses);
        }
    }

    /** A command packet is 6 bytes, DLEN bytes and, for DLEN 0xFF (a flash page), 258 bytes. */
    private void readCommands(InputStream in) {
        try {
            byte[] header = new byte[6];
            while (in.readNBytes(header, 0, 6) == 6) {
                int rest = header[5] == (byte) 0xFF ? 258 : header[5] & 0xFF;
                byte[] command = Arrays.copyOf(header, 6 + rest);
                in.readNBytes(command, 6, rest);
                received(command);
            }
        } catch (IOException e) {
            // the connection closed
        }
    }

    /** Like a radio link, closes this end once the library has connected and closed the socket. */
    private void watchLink(BluetoothSocket socket) {
        try {
            while (!socket.isConnected()) Thread.sleep(10);
            while (socket.isConnected()) Thread.sleep(10);
            mToLibrary.close();
        } catch (InterruptedException | IOException e) {
            // the test is over
        }
    }

    private void gattConnected(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        if (mRefuse) {
            shadow.getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            return;
        }
        mGatt = gatt;
        mCallback = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(RadioDescriptor.ROBOT_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic commands = new BluetoothGattCharacteristic(RadioDescriptor.COMMANDS_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        mResponses = new BluetoothGattCharacteristic(RadioDescriptor.RESPONSES_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(commands);
        service.addCharacteristic(mResponses);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(mResponses);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                mCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                mCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                mCallback.onCharacteristicWrite(g, characteristic, status);
                received(characteristic.getValue().clone());
            }
        });
        shadow.notifyConnection(device.getAddress());
    }
}
