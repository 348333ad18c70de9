/*
 * Exposes the Android Bluetooth adapter to the web layer: execute dispatches on the action string
 * to turn the adapter on or off, discover devices, bond or unbond them, open RFCOMM sockets and
 * write bytes to them. Open sockets live in a map keyed by device address, which connect,
 * disconnect, isConnect, the two write actions and onDestroy all share. Discovery runs on a pool
 * thread that spins on the volatile m_discovering flag until the inner receiver clears it on
 * DISCOVERY_FINISHED; meanwhile each FOUND broadcast appends a device to m_discoveredDevices. Each
 * action replies through its callback context with a string, a JSON array or an error message. A
 * write works only after a successful connect to the same address.
 */
package org.apache.cordova.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothPlugin extends CordovaPlugin {
	/**
	 * Action names that execute compares against the string passed from the web layer.
	 */
	private static final String ACTION_DISCOVERDEVICES = "discoverDevices";
	private static final String ACTION_DISCONNECT = "disconnect";
	private static final String ACTION_BOUND_BT = "boundBT";
	private static final String ACTION_STOP_DISCOVERDEVICES = "stopDiscoverDevices";
	private static final String ACTION_IS_CONNECT = "isConnect";
	private static final String ACTION_IS_BOUND_BT = "isBoundBT";
	private static final String ACTION_WRITE_ASCII = "writeASCII";
	private static final String ACTION_UNBOUND_BT = "unBoundBT";
	private static final String ACTION_CONNECT = "connect";
	private static final String ACTION_WRITE_STRING = "writeString";
	private static final String ACTION_LIST_BOUND_DEVICES = "listBoundDevices";
	private static final String ACTION_DISABLE_BT = "disableBT";
	private static final String ACTION_ENABLE_BT = "enableBT";
	private static final String ACTION_IS_BT_ENABLED = "isBTEnabled";

	/**
	 * Null on a device without Bluetooth; execute then rejects every action before dispatching.
	 */
	private BluetoothAdapter m_bluetoothAdapter = null; // Local Bluetooth adapter
	private BPBroadcastReceiver m_bpBroadcastReceiver = null;

	/**
	 * Set true by the discovery thread and by DISCOVERY_STARTED. Cleared by DISCOVERY_FINISHED or
	 * stopDiscoverDevices; both waiting loops in discoverDevices spin until it turns false.
	 */
	private volatile boolean m_discovering = false; // Discovering Bluetooth Devices
	/**
	 * Set when the enable prompt is launched and cleared in onActivityResult for request code 1.
	 */
	private boolean m_stateChanging = false; // Changing State of the adapter (enable/disable)
	/**
	 * Replaced with a new array at the start of each discovery run, so each reply holds only that
	 * run's devices.
	 */
	private JSONArray m_discoveredDevices = null; // Discovered devices
	private JSONArray m_boundDevices = null; // Bound devices

	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); // 字符序列转换成为UUID实例
	/** 蓝牙设备链接Socket映射*/
	private Map bluetoothSocketMap = new HashMap();

	/**
	 * getDefaultAdapter may return null, and execute checks for that. The receiver is only created
	 * here; it is registered when discovery starts.
	 */
	public BluetoothPlugin() {
		super();
		m_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		m_bpBroadcastReceiver = new BPBroadcastReceiver();
	}

	/**
	 * Returns true when the action was recognised, even if an error went to the callback from a
	 * catch block. Returns false for an unknown action, a missing adapter and some early failures.
	 */
	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		Log.d("BluetoothPlugin", "Action: " + action);

		// Check to see if we have the Bluetooth Adapter
		if (m_bluetoothAdapter == null) {
			callbackContext.error("No bluetooth adapter found");
			return false;
		}

		if (ACTION_IS_BT_ENABLED.equals(action)) {
			boolean result = false;
			try {
				// The boolean is sent as the string "true" or "false", not as a JSON boolean.
				result = m_bluetoothAdapter.isEnabled();						
				callbackContext.success(result + "");
			} catch (Exception Ex) {
				Log.d("BluetoothPlugin", "Got Exception " + Ex.getMessage());
				callbackContext.error(Ex.getMessage());
			}
		} else if (ACTION_ENABLE_BT.equals(action)) {
			// If the adapter is off, the system enable prompt is launched and result is set to
			// true. "true" is therefore replied before the user answers the prompt.
			boolean result = m_bluetoothAdapter.isEnabled();
			
			if (!m_bluetoothAdapter.isEnabled()) { // 如果蓝牙服务不可用则提示
				m_stateChanging = true;
				result = true;

				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// Request code 1 is the value onActivityResult checks.
				cordova.startActivityForResult(this, enableIntent, 1);
			}
			if (!result) { // 意外错误
				callbackContext.error("蓝牙设备启用失败!");
				return false;
			}
			callbackContext.success("true");
		} else if (ACTION_DISABLE_BT.equals(action)) {
			// 禁用蓝牙设备
			if ((m_bluetoothAdapter.disable() == false) && (m_bluetoothAdapter.isEnabled())) {
				// Reached only when disable() returned false and the adapter still reports
				// enabled. A false return while the adapter is already off counts as success.
				callbackContext.error("蓝牙设备禁用失败!");
				return false;			
			}
			
			callbackContext.success("true");
		} else if (ACTION_DISCOVERDEVICES.equals(action)) {
			// 搜索设备
			// An earlier search's registrations are dropped first, so each broadcast arrives once.
			try { cordova.getActivity().unregisterReceiver(m_bpBroadcastReceiver); } catch (IllegalArgumentException e) { }
			// All three filters go to the same receiver, so FOUND, STARTED and FINISHED reach one
			// onReceive.
			cordova.getActivity().registerReceiver(m_bpBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
			cordova.getActivity().registerReceiver(m_bpBroadcastReceiver,
					new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
			cordova.getActivity().registerReceiver(m_bpBroadcastReceiver,
					new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

			// Change the current thread, otherwise the next command will never be processed
			cordova.getThreadPool().execute(new Runnable() {
				// Runs off the plugin thread because it blocks until discovery ends.
				@Override
				public void run() {
					m_discoveredDevices = new JSONArray();
					// Discover devices
					Log.d("isDiscovering", m_bluetoothAdapter.isDiscovering() + "");
					
					
					if (m_bluetoothAdapter.isDiscovering()) {
						// A search that is already running is cancelled first, so startDiscovery
						// begins a fresh one. Its DISCOVERY_FINISHED is awaited here, so that it
						// cannot end the new search.
						m_discovering = true;
						m_bluetoothAdapter.cancelDiscovery();
						while (m_discovering){}
					}
					// If startDiscovery fails, the error is sent and the wait is skipped, so the
					// flag may stay as it was.
					if (!m_bluetoothAdapter.startDiscovery()) {
						callbackContext.error("无法启动蓝牙搜索!");
					} else {
						Log.i("BluetoothPlugin", "Discovering devices...");

						// The flag is set again once startDiscovery succeeds. From then on, only
						// the receiver's DISCOVERY_FINISHED (or stopDiscoverDevices) clears it. It
						// is volatile so this pool thread sees the write made on the receiver's
						// thread.
						m_discovering = true;
						// Wait until the receiver reports that discovery has finished
						while (m_discovering){}
						Log.d("BluetoothPlugin", "DiscoveredDevices: " + m_discoveredDevices.length());
						// The whole array is sent once, only after discovery has finished or been
						// stopped.
						callbackContext.success(m_discoveredDevices);
					}
				}
			});
		} else if (ACTION_STOP_DISCOVERDEVICES.equals(action)) {
			// 停止蓝牙设备搜索
			boolean result = true;
			// result stays true when no discovery is running. Clearing the flag releases the
			// waiting pool thread, which then replies to the pending discoverDevices call with the
			// devices found so far.
			try {
				Log.d("BluetoothPlugin", "Stop Discovering Bluetooth Devices...");
				// Check if we are discovering
				if (m_bluetoothAdapter.isDiscovering()) {
					Log.i("BluetoothPlugin", "Stop discovery...");
					result = m_bluetoothAdapter.cancelDiscovery();
					m_discovering = false;
				}
				callbackContext.success(result + "");
			} catch (Exception Ex) {
				Log.d("BluetoothPlugin", "Got Exception " + Ex.getMessage());
				callbackContext.error(Ex.getMessage());
			}
		} else if (ACTION_IS_BOUND_BT.equals(action)) {
			try {
				// args[0] is the device address. getRemoteDevice throws IllegalArgumentException
				// for a malformed address, and the catch below reports it as an error.
				String addressDevice = args.getString(0);
				BluetoothDevice bd = m_bluetoothAdapter.getRemoteDevice(addressDevice);
				boolean result = bd != null && bd.getBondState() == BluetoothDevice.BOND_BONDED;
				
				Log.d("BluetoothPlugin", bd.getName() + "[" + bd.getAddress() + "]" + "isBound: " + result);
				callbackContext.success(result + "");
			} catch (Exception Ex) {
				Log.d("BluetoothPlugin", "isBoundBT Got Exception " + Ex.getMessage());
				callbackContext.error(Ex.getMessage());
			}
		} else if (ACTION_BOUND_BT.equals(action)) {
			try {
				String addressDevice = args.getString(0);
				// Check if we are discovering
				if (m_bluetoothAdapter.isDiscovering()) {
					m_bluetoothAdapter.cancelDiscovery();
				}

				BluetoothDevice bd = m_bluetoothAdapter.getRemoteDevice(addressDevice);
				// An already-bonded device gets "true" without createBond being called.
				if (bd != null && bd.getBondState() == BluetoothDevice.BOND_BONDED) {
					callbackContext.success("true");
					return true;
				}

				Log.d("BluetoothPlugin", "start createBond with Bluetooth device with name " + bd.getName() + " and address "
						+ bd.getAddress());

				// createBond is called by reflection, and its boolean result is sent back as a
				// string.
				Method m = bd.getClass().getMethod("createBond");
				boolean result = (boolean) m.invoke(bd);

				Log.d("BluetoothPlugin", "Returning Result: " + result);
				callbackContext.success(result + "");
			} catch (Exception Ex) {
				Log.d("BluetoothPlugin", "Got Exception " + Ex.getMessage());
				callbackContext.error(Ex.getMessage());
			}
		} else if (ACTION_UNBOUND_BT.equals(action)) {
			try {
				String addressDevice = args.getString(0);
				// Check if we are discovering
				if (m_bluetoothAdapter.isDiscovering()) {
					m_bluetoothAdapter.cancelDiscovery();
				}

				BluetoothDevice bd = m_bluetoothAdapter.getRemoteDevice(addressDevice);
				Log.d("BluetoothPlugin", "unBouding Bluetooth device with " + bd.getName() + " and address "
						+ bd.getAddress());
				// removeBond is called by reflection without first checking the current bond
				// state.
				Method m = bd.getClass().getMethod("removeBond");
				boolean result = (boolean) m.invoke(bd);
				Log.d("BluetoothPlugin", "unBoundBT Returning Result: " + result);
				callbackContext.success(result + "");
			} catch (Exception Ex) {
				Log.d("BluetoothPlugin", "unBoundBT Got Exception " + Ex.getMessage());
				callbackContext.error(Ex.getMessage());
			}
		} else if (ACTION_LIST_BOUND_DEVICES.equals(action)) {
			try {
				Log.d("BluetoothPlugin", "Getting paired devices...");
				// Rebuilt on every call, so it holds only the current bonded set.
				m_boundDevices = new JSONArray();

				// Get paired devices (Bounded devices)
				Set<BluetoothDevice> pairedDevices = m_bluetoothAdapter.getBondedDevices();
				if (pairedDevices.size() > 0) {
					for (BluetoothDevice device : pairedDevices) {
						Log.i("BluetoothPlugin",
								device.getName() + " " + device.getAddress() + " " + device.getBondState());
						// Devices without a name or class are skipped
						if ((device.getName() != null) && (device.getBluetoothClass() != null)) {
							try {
								JSONObject jo = new JSONObject();
								jo.put("name", device.getName());
								jo.put("address", device.getAddress());

								m_boundDevices.put(jo);
							} catch (JSONException e) {
								Log.e("BluetoothPlugin", e.getMessage());
							}
						} else {
							Log.i("BluetoothPlugin", device.getName() + " " + "Problems retrieving attributes. Device not added ");
						}
					}
				}
				Log.d("BluetoothPlugin", "listBoundDevices Returning " + m_boundDevices.toString());
				// The reply is an empty array when no bonded device has both a name and a class.
				callbackContext.success(this.m_boundDevices);
			} catch (Exception Ex) {
				Log.d("BluetoothPlugin", "listBoundDevices Got Exception " + Ex.getMessage());
				callbackContext.error(Ex.getMessage());
			}
		} else if (ACTION_IS_CONNECT.equals(action)) {
			String addressDevice = args.getString(0);
			
			// Only checks that the map holds a socket for the address; the socket itself is not
			// probed.
			if (bluetoothSocketMap.containsKey(addressDevice)) {
				callbackContext.success("true");
			} else {
				Log.d("BluetoothPlugin", "设备未链接!");
				callbackContext.success("false");
			}
		} else if (ACTION_CONNECT.equals(action)) {
			try {
				String addressDevice = args.getString(0);
				// A repeat connect succeeds with a message string instead of "true", and no new
				// socket is opened.
				if (bluetoothSocketMap.containsKey(addressDevice)) {
					Log.d("BluetoothPlugin", "该设备已链接，不再重新进行链接");
					callbackContext.success("该设备已链接!");
					return true;
				}

				Log.d("BluetoothPlugin", "Connecting...");
				BluetoothDevice remoteDevice = m_bluetoothAdapter.getRemoteDevice(addressDevice);
				// The socket is created by reflection through createRfcommSocket(int) on fixed
				// RFCOMM channel 2.
				Method m = remoteDevice.getClass().getMethod("createRfcommSocket",
						new Class[] { int.class });
				BluetoothSocket bs = (BluetoothSocket) m.invoke(remoteDevice, 2);

				try {
					// connect() blocks the calling thread until it succeeds or throws.
					bs.connect();
				} catch (IOException e) { // 连接失败IO异常
					Log.d("BluetoothPlugin", "connect fail: " + e.getMessage());
					// The failed socket is closed and never stored, so the map holds only sockets
					// whose connect succeeded.
					try { bs.close(); } catch (IOException ignored) { }
					callbackContext.error("设备链接失败: " + e.getMessage());
					return false;
				}
						
				bluetoothSocketMap.put(addressDevice, bs);
				Log.d("BluetoothPlugin", addressDevice + " 设备链接成功");
				callbackContext.success("true");
			} catch (Exception e) {
				Log.e("BluetoothPlugin", e.toString() + " / " + e.getMessage());
				callbackContext.error("链接失败: " + e.getMessage());
			}
		} else if (ACTION_DISCONNECT.equals(action)) {
			// 断开链接
			String addressDevice = args.getString(0);
			Log.d("address", addressDevice);
			if (bluetoothSocketMap.containsKey(addressDevice)) {
				BluetoothSocket bs = (BluetoothSocket)bluetoothSocketMap.get(addressDevice);
				
				Log.d("BluetoothPlugin", addressDevice + "断开链接操作中...");
				try {
					bs.close();
				} catch (IOException e) { // 断开链接失败，IO异常
					Log.e("BluetoothPlugin", e.toString() + " / " + e.getMessage());
					callbackContext.error("断开链接失败: " + e.getMessage());
					return false;
				}
				// The entry is removed only after close succeeds. If close throws, the address
				// stays in the map.
				bluetoothSocketMap.remove(addressDevice);
				Log.d("BluetoothPlugin", addressDevice + "已成功断开链接");
				callbackContext.success("true");
			} else {
				Log.d("BluetoothPlugin", addressDevice + " 设备无可用链接可断开，请重新确认!");
				// An address without a socket is answered with success "false", not an error.
				callbackContext.success("false");
			}
		} else if (ACTION_WRITE_STRING.equals(action)) {
			// Disable discovery
			if (m_bluetoothAdapter.isDiscovering()) {
				// Any running discovery is cancelled before the write.
				m_bluetoothAdapter.cancelDiscovery();
			}
			try {
				String addressDevice = args.getString(0);
				// args[1] is the text and args[2] is a charset name. An unknown charset makes
				// getBytes throw, which is reported through the catch.
				String value = args.getString(1);
				String encoding = args.getString(2);
				
				// isReady has already sent the error, so only the return remains.
				if (!isReady(callbackContext, addressDevice)) return false;
				BluetoothSocket bluetoothSocket = (BluetoothSocket)bluetoothSocketMap.get(addressDevice);
				
				Log.d("BluetoothPlugin", "开始写入数据:" + value);
				OutputStream socketStream = bluetoothSocket.getOutputStream();
				byte[] data = value.getBytes(encoding);
				// The bytes go straight to the socket stream with no flush or length prefix.
				socketStream.write(data);
				
				Log.d("BluetoothPlugin", "写入数据成功");
				// On success the reply echoes the original text.
				callbackContext.success(value);
			} catch (Exception Ex) {
				Log.d("BluetoothPlugin", "writeString Got Exception " + Ex.getMessage());
				callbackContext.error(Ex.getMessage());
			}
		} else if (ACTION_WRITE_ASCII.equals(action)) {
			// Disable discovery
			if (m_bluetoothAdapter.isDiscovering()) {
				m_bluetoothAdapter.cancelDiscovery();
			}
			try {
				String addressDevice = args.getString(0);
				String ascii = args.getString(1);
				
				if (!isReady(callbackContext, addressDevice)) return false;
				BluetoothSocket bluetoothSocket = (BluetoothSocket)bluetoothSocketMap.get(addressDevice);
				
				Log.d("BluetoothPlugin", "开始写入数据:" + ascii);
				
				OutputStream socketStream = bluetoothSocket.getOutputStream();
				// Example: "27,64" becomes the two bytes {27, 64}.
				byte[] data = toASCII(ascii);
				// toASCII returns null when any item fails to parse. The exception carries the
				// input into the error reply.
				if (data == null) throw new IllegalArgumentException("Invalid ASCII code: " + ascii);
				socketStream.write(data);
				
				Log.d("BluetoothPlugin", "写入数据成功");
				callbackContext.success(ascii);
			} catch (Exception Ex) {
				Log.d("BluetoothPlugin", "writeASCII Got Exception " + Ex.getMessage());
				callbackContext.error(Ex.getMessage());
			}
		} else {
			callbackContext.error("Action '" + action + "' not supported");
			return false;
		}

		return true;
	}

	/**
	 * Called by the receiver on its own thread; the write is seen by the spinning thread because
	 * the field is volatile.
	 */
	public void setDiscovering(boolean val) {
		m_discovering = val;
	}

	/**
	 * The final call you receive before your activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		// Unregistering throws if discovery never registered the receiver; that is caught and only
		// logged.
		Log.i("BluetoothPlugin", "onDestroy "+this.getClass());
		try {
			cordova.getActivity().unregisterReceiver(m_bpBroadcastReceiver);
		} catch (Exception e) {
			Log.e("BPBroadcastReceiver", e.toString());
		}
		// Every stored socket is closed with its own try, so one failing close does not stop the
		// rest.
		for (Object bs : bluetoothSocketMap.values()) {
			try { ((BluetoothSocket) bs).close(); } catch (IOException e) { Log.e("BluetoothPlugin", e.toString()); }
		}
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1, the enable prompt, is handled.
		if (requestCode == 1) {
			m_stateChanging = false;
		}
	}

	// Broadcast receiver for the discovery
	private class BPBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			Log.d("BluetoothPlugin", "Action: " + action);

			// Get the BluetoothDevice object from the Intent
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// The device comes from the EXTRA_DEVICE extra of the FOUND broadcast.
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				try {
					JSONObject jo = new JSONObject();
					// Bonded devices get a suffix on their name, so the list can mark them.
					if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
						jo.put("name", device.getName() + "(已绑定)");
					} else {
						jo.put("name", device.getName());
					}
					jo.put("address", device.getAddress());

					// Appends to the array the discovery thread created for the current run.
					m_discoveredDevices.put(jo);
					Log.i("BluetoothPlugin", "Device[" + device.getName() + " " + device.getAddress() + "] add to discoveredDevices");
				} catch (JSONException e) {
					Log.e("BluetoothPlugin", e.getMessage());
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				Log.i("BluetoothPlugin", "Discovery started");

				setDiscovering(true);
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				Log.i("BluetoothPlugin", "Discovery finished");
				// Clearing the flag ends the wait loops in discoverDevices.
				setDiscovering(false);
			}
		}
	}

	/**
	 * 判断蓝牙与设备 是否可传输数据
	 */
	private boolean isReady(final CallbackContext callbackContext, String addressDevice) {
		// Checks run in order: adapter enabled, device resolvable, device bonded, then a socket
		// stored for the address. The first check that fails sends its error through the callback
		// and returns false. Example: a bonded device that was never connected fails the last
		// check.
		boolean result;
		if (!m_bluetoothAdapter.isEnabled()){
			Log.d("BluetoothPlugin", "m_bluetoothAdapter isEnabled 不可用，无法写入.");
			callbackContext.error("蓝牙适配器暂不能用，无法写入数据!");
			result = false;
		} else {
			BluetoothDevice remoteDevice = m_bluetoothAdapter.getRemoteDevice(addressDevice);
			if (remoteDevice == null) {
				Log.d("BluetoothPlugin", "系统找不到蓝牙设备，无法写入.");
				callbackContext.error("系统找不到蓝牙设备，无法写入数据!");
				result = false;
				
			} else if (remoteDevice.getBondState() != BluetoothDevice.BOND_BONDED) { // 未绑定状态
				Log.d("BluetoothPlugin", "该设备未绑定，无法写入.");
				callbackContext.error("该设备未绑定，无法写入数据!");
				result = false;
						
			}else if (!bluetoothSocketMap.containsKey(addressDevice)) {
				Log.d("BluetoothPlugin", "该设备未链接，无法写入.");
				callbackContext.error("该设备未链接，无法写入数据!");
				result = false;
				
			} else {
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * 将字符串转型为ASCII二进制数组
	 */
	private byte[] toASCII(String ascii) {
		byte[] data;
		try {
 			// Items are split on commas and each is parsed as a decimal int and cast to byte. So
 			// "255" gives byte -1, and "256" wraps to 0. A space ("27, 64"), a non-number or an
 			// empty string throws, and the method returns null.
 			String[] asciiStrs = ascii.split(",");
			
			data = new byte[asciiStrs.length];
			for (int i = 0; i < asciiStrs.length; i++) {
				data[i] = (byte)Integer.parseInt(asciiStrs[i]);
			}

		} catch(Exception e) { 
			Log.d("BluetoothPlugin", "Invalid ASCII code.");
			data = null;
		}
		
		return data;
	}
}
