/*
 * Opens one of two capture screens from the page's script and returns what they report. execute
 * stores the callback in a static field and keeps it open with a NO_RESULT reply. On a pool thread
 * it then checks the arguments, packs grid size, existing inverter entries and display settings
 * into a Bundle, and starts CaptureActivity for openScan or CaptureListActivity for openScanList.
 * The screen's result comes back through onActivityResult, which answers the stored callback. The
 * helper methods turn the script's JSON arrays into serializable maps, lists and grids.
 */
package org.apache.cordova.scan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zxing.activity.CaptureActivity;
import zxing.activity.CaptureListActivity;

public class ScanPlugin extends CordovaPlugin {
	/**
	 * Static so that onActivityResult, which runs later, can answer the request; each execute call
	 * replaces it.
	 */
	private static CallbackContext mCallbackContext = null;
	private static final String ACTION_OPEN_SCAN = "openScan";
	private static final String ACTION_OPEN_SCAN_LIST = "openScanList";


	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		
		mCallbackContext = callbackContext;
		
		// Keeping the callback open lets success or error arrive later from the pool thread or
		// from onActivityResult.
		PluginResult mPlugin = new PluginResult(PluginResult.Status.NO_RESULT);
		mPlugin.setKeepCallback(true);
		callbackContext.sendPluginResult(mPlugin);

		if ( action.equals(ACTION_OPEN_SCAN)){
			
			cordova.getThreadPool().execute(new Runnable() {

				public void run() {
					try{
						// Indices 0 to 10 are checked: 0 and 1 size the grid, 2 is the direction,
						// 3 and 4 are arrays of inverter objects, 5 is a string array, 6 and 7 are
						// positions, and 8 onward are strings. Any exception in this block ends in
						// the error callback.
						if(args != null && !args.isNull(0) &&  !args.isNull(1) && !args.isNull(2) && !args.isNull(3)  && !args.isNull(4) && !args.isNull(5) && !args.isNull(6) && !args.isNull(7)  && !args.isNull(8) && !args.isNull(9) && !args.isNull(10)){
							Intent intent = new Intent().setClass(ScanPlugin.this.cordova.getActivity(), CaptureActivity.class);
							Bundle data = new Bundle();
							data.putInt("X",  args.getInt(0));
							data.putInt("Y",  args.getInt(1));
							data.putInt("direction",  args.getInt(2));
							data.putSerializable("existList", CheckExistList(args.getJSONArray(5)));
							data.putSerializable("existUIDList", (Serializable) CheckExistUIDList(args.getJSONArray(3),args.getJSONArray(4)));
							// The grid is X by Y and is built from array 3 alone.
							data.putSerializable("existListInView", CheckExistInverterModel(args.getJSONArray(3), args.getInt(0), args.getInt(1)));
							data.putInt("nowX", args.getInt(6));
							data.putInt("nowY", args.getInt(7));
							data.putString("language", args.getString(8));
							data.putString("currentEID",args.getString(9));
							data.putString("systemType",args.getString(10));
							data.putString("ecuType",args.getString(11));
							intent.putExtras(data);
							ScanPlugin.this.cordova.startActivityForResult(ScanPlugin.this, intent, 0); 
						}else{
							mCallbackContext.error("error");
						}
					}catch(Exception e){
						e.printStackTrace();
						mCallbackContext.error("error");
					}
				}
			});
		}else if(action.equals(ACTION_OPEN_SCAN_LIST)){
			cordova.getThreadPool().execute(new Runnable() {

				public void run() {
					try{
						if(args != null && !args.isNull(0) &&  !args.isNull(1)  && !args.isNull(2) && !args.isNull(3)  && !args.isNull(4) && !args.isNull(5) && !args.isNull(6)){
							Intent intent = new Intent().setClass(ScanPlugin.this.cordova.getActivity(), CaptureListActivity.class);
							Bundle data = new Bundle();
							data.putSerializable("existUIDList", (Serializable) CheckExistUIDList(args.getJSONArray(0),args.getJSONArray(1)));
							// The list screen always uses a 50 by 50 grid, and its arguments shift
							// down: 0 and 1 are the inverter arrays, 2 and 3 are positions, 4 to 7
							// are strings.
							data.putSerializable("existListInView", CheckExistInverterModel(args.getJSONArray(0), 50, 50));
							data.putInt("nowX", args.getInt(2));
							data.putInt("nowY", args.getInt(3));
							data.putString("language", args.getString(4));
							data.putString("currentEID",args.getString(5));
							data.putString("systemType",args.getString(6));
							data.putString("ecuType",args.getString(7));
							intent.putExtras(data);
							ScanPlugin.this.cordova.startActivityForResult(ScanPlugin.this, intent, 0);
						}else{
							mCallbackContext.error("error");
						}
					}catch(Exception e){
						e.printStackTrace();
						mCallbackContext.error("error");
					}
				}
			});
		}
		return true;
	}
	
	/**
	 * RESULT_OK carries string lists, code 1 carries integer positions that get trimmed, and any
	 * other code, including cancel, sends error. A null intent, or one with no extras, throws
	 * inside each try and becomes an error reply.
	 */
	public void onActivityResult ( int requestCode, int resultCode, Intent intent ) {
		switch ( resultCode ){
		case Activity.RESULT_OK:
			try{
				Bundle b = intent.getExtras();
				ArrayList<String> UIDList = b.getStringArrayList("UIDList");
				ArrayList<String> positionList = b.getStringArrayList("positionList");
				JSONObject callReturn = new JSONObject();
				callReturn.put("UIDList", new JSONArray(UIDList));
				callReturn.put("positionList", new JSONArray(positionList));
				callReturn.put("systemType", b.getString("systemType"));
				callReturn.put("ecuType", b.getString("ecuType"));
				mCallbackContext.success(callReturn);
			}catch(Exception e){
				e.printStackTrace();
				mCallbackContext.error("error");
			}
			break; 
		case 1:
			try{
				Bundle b = intent.getExtras();
				ArrayList<String> UIDList = b.getStringArrayList("UIDList");
				ArrayList<Integer> positionList = b.getIntegerArrayList("positionList");
				Integer currentRow = b.getInt("currentRow");
				
				// drop trailing rows marked "no" after the last row holding an inverter
				int latestNoInvRow = 0;
				// Finds the last index whose UID is not "no"; it stays 0 when every entry is "no".
				if (positionList != null&&(!positionList.isEmpty())&&UIDList != null &&(!UIDList.isEmpty())){
					for(int i=0,size=positionList.size();i<size;i++){
						if(!UIDList.get(i).equals("no")){
							latestNoInvRow = i;
						}
					}

					// Each pass removes the element just after the kept range, and the number of
					// passes is fixed by the original size. Example: UIDs A, no, B, no, no with
					// positions 0 to 4 give a last index of 2 and two removals at index 3, leaving
					// A, no, B and 0, 1, 2.
					for(int j=latestNoInvRow+1,size=positionList.size();j<size;j++){
						positionList.remove((latestNoInvRow+1));
						UIDList.remove((latestNoInvRow+1));
					}
				}
				// The last kept entry's position, 2 in that example, becomes the reported row. A
				// null or empty positionList throws here, which gives the error reply.
				currentRow = positionList.get(latestNoInvRow);

				JSONObject callReturn = new JSONObject();
				callReturn.put("UIDList", new JSONArray(UIDList));
				callReturn.put("positionList", new JSONArray(positionList));
				callReturn.put("currentRow", currentRow);
				callReturn.put("systemType", b.getString("systemType"));
				callReturn.put("ecuType", b.getString("ecuType"));
				mCallbackContext.success(callReturn);
			}catch(Exception e){
				e.printStackTrace();
				mCallbackContext.error("error");
			}
			break;
		default:
			mCallbackContext.error("error");
			break;
				
		}
	}
	
	/**
	 * Merges both arrays into a map from inverterdevid to its non-empty channels, keeping input
	 * order and duplicates; a UID seen only with empty channels maps to an empty list. Example:
	 * {a,"1"}, {a,""} then {b,"2"} give a to [1] and b to [2]. A missing key in any object yields
	 * null.
	 */
	private Map<String,ArrayList<String>> CheckExistUIDList(JSONArray jsonArray1, JSONArray jsonArray2){
		Map<String,ArrayList<String>> list = new HashMap<String,ArrayList<String>>();
		try{
			if(jsonArray1 != null && jsonArray1.length() > 0){
			for(int i=0;i<jsonArray1.length();i++){
				JSONObject temp = jsonArray1.getJSONObject(i);
				String UID = temp.getString("inverterdevid");
				String channel = temp.getString("channel");
				if(list.size() == 0 || list.get(UID) == null){
						list.put(UID, new ArrayList<String>());
						if(channel!=null && !channel.equals("")){
							list.get(UID).add(channel);
						}
				}else if(list.get(UID)!=null){
					if(channel!=null && !channel.equals("")){
						list.get(UID).add(channel);
					}
				}
			}
			}
			if(jsonArray2 != null && jsonArray2.length() > 0){
				for(int i=0;i<jsonArray2.length();i++){
					JSONObject temp = jsonArray2.getJSONObject(i);
					String UID = temp.getString("inverterdevid");
					String channel = temp.getString("channel");
					if(list.size() == 0 || list.get(UID) == null){
							list.put(UID, new ArrayList<String>());
							if(channel!=null && !channel.equals("")){
								list.get(UID).add(channel);
							}
					}else if(list.get(UID)!=null){
						if(channel!=null && !channel.equals("")){
							list.get(UID).add(channel);
						}
					}
				}
				}
		}catch(JSONException e){
			e.printStackTrace();
			list = null;
		}
		// An empty map becomes null, so the Bundle holds null rather than an empty map.
		if (list != null && list.size() <= 0){
			list = null;
		}
		return list;
	}
	
	/**
	 * Copies the strings in order; a null or empty array, or a JSON error, yields null.
	 */
	private ArrayList<String> CheckExistList(JSONArray jsonArray){
		ArrayList<String> list = new ArrayList<String>();
		try{
			if(jsonArray != null && jsonArray.length() > 0){
				for(int i=0;i<jsonArray.length();i++){
					list.add(jsonArray.getString(i));
				}
			}
			
		}catch(JSONException e){
			e.printStackTrace();
			list = null;
		}
		if (list != null && list.size() <= 0){
			list = null;
		}
		
		return list;
	}
	
	/**
	 * Builds an X by Y grid indexed as grid[x][y] and filled with null, then places one
	 * slash-joined text per object. Example: X 2, Y 3 and UID A, channel 1, vertical 0, x 1, y 2
	 * set grid[1][2] to A/1/0/1/2. A JSON error stops filling but keeps the grid so far; an
	 * out-of-range position throws to the caller.
	 */
	private ArrayList<ArrayList<String>> CheckExistInverterModel(JSONArray jsonArray,int X,int Y){
		ArrayList<ArrayList<String>> list = new ArrayList<ArrayList<String>>();
		String UID = null;
		for(int i=0;i<X;i++){
			ArrayList<String> list2 = new ArrayList<String>();
			for(int j=0;j<Y;j++){
				list2.add(null);
			}
			list.add(list2);
		}
		try{
			for(int i=0;i<jsonArray.length();i++){
				JSONObject temp = jsonArray.getJSONObject(i);
				UID = temp.getString("inverterdevid");
				String channel = temp.getString("channel");
				int ori = temp.getInt("vertical");
				int x = temp.getInt("xposition");
				int y = temp.getInt("yposition");
				UID = UID + "/" + channel + "/" + ori +"/" + x + "/" + y;
				// A later object with the same coordinates overwrites the earlier one.
				list.get(x).set(y, UID);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		return list;
	}
}
