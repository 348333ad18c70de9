/*
 * Drives BluetoothPlugin through execute, with an Answer that collects its replies, against
 * Robolectric's shadow Bluetooth adapter, devices and sockets. Each test starts the app with the
 * adapter enabled. The tests cover switching the adapter, discovery with bonded devices marked,
 * bonding and unbonding, connecting and writing bytes that arrive at the socket's far end, and the
 * error for an unknown action.
 */
package org.apache.cordova.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.apache.cordova.AppTestBase;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class BluetoothPluginTest extends AppTestBase {
    private static final String ECU = "00:11:22:33:44:55";
    private static final String PHONE = "66:77:88:99:AA:BB";
    private BluetoothAdapter adapter;

    @Before
    public void start() {
        startApp();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    private String call(String action, Object... args) throws JSONException {
        // Answers carry strings JSON-quoted; removing the quotes lets the tests compare plain
        // text.
        return result(action, args).getMessage().replace("\"", "");
    }

    private PluginResult result(String action, Object... args) throws JSONException {
        Answer answer = new Answer();
        plugin("BluetoothPlugin").execute(action, new JSONArray(args), answer);
        return answer.next();
    }

    private BluetoothDevice device(String address, String name, int bondState) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    @Test
    public void adapterOnAndOff() throws Exception {
        assertEquals("true", call("isBTEnabled"));
        assertEquals("true", call("disableBT"));
        assertEquals("false", call("isBTEnabled"));
        assertEquals("true", call("enableBT"));
        // Besides answering true, enableBT starts the system request to turn Bluetooth on.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void discoveryAnswersTheDevicesFoundWithTheBondedOneMarked() throws Exception {
        device(ECU, "ECU", BluetoothDevice.BOND_BONDED);
        device(PHONE, "Phone", BluetoothDevice.BOND_NONE);
        Answer answer = new Answer();
        plugin("BluetoothPlugin").execute("discoverDevices", new JSONArray(), answer);
        // The broadcasts are sent only once the plugin has started discovery, and the short sleep
        // after that gives it time before they arrive.
        waitFor(adapter::isDiscovering);
        Thread.sleep(100);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        for (String address : new String[] {ECU, PHONE}) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(address)));
        }
        adapter.cancelDiscovery();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Devices come back in the order they were found, and the bonded ECU's name gets the
        // suffix (已绑定).
        assertEquals("[{\"name\":\"ECU(已绑定)\",\"address\":\"" + ECU + "\"},{\"name\":\"Phone\",\"address\":\""
                + PHONE + "\"}]", answer.next().getMessage());

        // stopDiscoverDevices ends a running discovery, which then answers what it found
        Answer second = new Answer();
        plugin("BluetoothPlugin").execute("discoverDevices", new JSONArray(), second);
        waitFor(adapter::isDiscovering);
        Thread.sleep(100);
        assertEquals("true", call("stopDiscoverDevices"));
        // Nothing was found before the stop, so the second discovery answers an empty list.
        assertEquals("[]", second.next().getMessage());

        // a search already running is cancelled, and its late DISCOVERY_FINISHED ends only that one
        adapter.startDiscovery();
        Answer third = new Answer();
        plugin("BluetoothPlugin").execute("discoverDevices", new JSONArray(), third);
        // This waits until the plugin has cancelled the pre-existing search before sending that
        // search's finish broadcast, and then waits until the plugin's own search is running.
        waitFor(() -> !adapter.isDiscovering());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        waitFor(adapter::isDiscovering);
        Thread.sleep(100);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(PHONE)));
        adapter.cancelDiscovery();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Only the device found after the restart is answered.
        assertEquals("[{\"name\":\"Phone\",\"address\":\"" + PHONE + "\"}]", third.next().getMessage());
    }

    @Test
    public void bonding() throws Exception {
        BluetoothDevice ecu = device(ECU, "ECU", BluetoothDevice.BOND_BONDED);
        // The BluetoothClass is built by reflection with major class MISC and attached to the
        // bonded ECU before listBoundDevices runs.
        shadowOf(ecu).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.Major.MISC)));
        shadowOf(adapter).setBondedDevices(Set.of(ecu));
        assertEquals("[{\"name\":\"ECU\",\"address\":\"" + ECU + "\"}]", result("listBoundDevices").getMessage());
        assertEquals("true", call("isBoundBT", ECU));

        BluetoothDevice phone = device(PHONE, "Phone", BluetoothDevice.BOND_NONE);
        assertEquals("false", call("isBoundBT", PHONE));
        // This makes createBond report success, so boundBT on the unbonded phone answers true.
        shadowOf(phone).setCreatedBond(true);
        assertEquals("true", call("boundBT", PHONE));
        assertEquals("true", call("unBoundBT", PHONE));
        // boundBT on a device that is already bonded also answers true.
        assertEquals("true", call("boundBT", ECU));
    }

    @Test
    public void linkAndWrite() throws Exception {
        device(ECU, "ECU", BluetoothDevice.BOND_BONDED);
        assertEquals("false", call("isConnect", ECU));
        // Writing before connect answers the plugin's not-connected message instead of the data.
        assertEquals("该设备未链接，无法写入数据!", call("writeASCII", ECU, "72,105"));

        assertEquals("true", call("connect", ECU));
        assertEquals("true", call("isConnect", ECU));
        // The private socket map is read by reflection to reach the shadow socket, whose output
        // sink returns what the plugin wrote.
        Map<?, ?> sockets = ReflectionHelpers.getField(plugin("BluetoothPlugin"), "bluetoothSocketMap");
        InputStream farEnd = shadowOf((BluetoothSocket) sockets.get(ECU)).getOutputStreamSink();
        assertEquals("Hi", call("writeString", ECU, "Hi", "UTF-8"));
        assertEquals('H', farEnd.read());
        assertEquals('i', farEnd.read());
        // writeASCII takes comma-separated decimal codes, writes each as one byte, and answers
        // with the input text.
        assertEquals("72,105", call("writeASCII", ECU, "72,105"));
        assertEquals(72, farEnd.read());
        assertEquals(105, farEnd.read());

        assertEquals("true", call("disconnect", ECU));
        assertEquals("false", call("isConnect", ECU));
        // A second disconnect on the same address answers false.
        assertEquals("false", call("disconnect", ECU));
    }

    @Test
    public void unknownActionIsAnError() throws Exception {
        Answer answer = new Answer();
        // An unknown action makes execute return false and answer with ERROR status.
        assertFalse(plugin("BluetoothPlugin").execute("scan", new JSONArray(), answer));
        assertEquals(PluginResult.Status.ERROR.ordinal(), answer.next().getStatus());
    }
}
