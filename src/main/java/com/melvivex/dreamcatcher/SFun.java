/*
 * Wraps SharedPreferences for one activity. Gson-serialized lists go to a file named "obj_" plus
 * the package name, and plain strings go to "var_" plus the package name. Each accessor reopens
 * its file and keeps the handle in sPref. Exceptions are swallowed, so on failure list getters
 * return null and getVar returns "". The class also has helpers for tablet detection, Base64
 * bitmap conversion, and a time-based display throttle that reads its timestamp through getVar.
 */
package com.melvivex.dreamcatcher;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melvivex.editor.ImageEditor;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class SFun {
	private static String TAG = "SFun";
	private Context 	  myActivity;
	public Activity 	  activity;
	public SharedPreferences sPref;
	public SFun(Context context) {
		myActivity = context;
		activity = (Activity) context;
	}
	public void setArray(String name,Object MyObject){
		try{
			sPref = myActivity.getSharedPreferences("obj_"+activity.getPackageName(), Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sPref.edit();
			Gson gson = new Gson();			
			String json = gson.toJson(MyObject);
			ed.putString(name, json);
			Log.d(TAG, String.valueOf(json));
			// commit writes synchronously, so the value is on disk before the method returns.
			ed.commit();
		}catch(Exception e){}
	}
	@SuppressWarnings("unchecked")
	public ArrayList<ArrayList<String>> getArray(String name){
		ArrayList<ArrayList<String>> fileList = null;
		try{
			sPref = myActivity.getSharedPreferences("obj_"+activity.getPackageName(), Context.MODE_PRIVATE);  			
			Gson gson = new Gson();
			String json = sPref.getString(name, "");
			Log.d(TAG, String.valueOf(json));
			// Using the raw ArrayList class, Gson maps nested JSON arrays to ArrayList but JSON
			// numbers to Double, so the declared inner String type is not enforced. A missing key
			// yields "", which Gson parses to null.
			fileList = gson.fromJson(json, ArrayList.class);
		}catch(Exception e){}
		return fileList;
	}
	public void setArrayImage(String name,Object MyObject){
		try{
			sPref = myActivity.getSharedPreferences("obj_"+activity.getPackageName(), Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sPref.edit();
			Gson gson = new Gson();			
			String json = gson.toJson(MyObject);
			ed.putString(name, json);
			Log.d(TAG, String.valueOf(json));
			ed.commit();
		}catch(Exception e){}
	}
	public ArrayList<ImageEditor.EImageArray> getArrayImage(String name){
		ArrayList<ImageEditor.EImageArray> fileList = null;
		try{
			sPref = myActivity.getSharedPreferences("obj_"+activity.getPackageName(), Context.MODE_PRIVATE);  			
			Gson gson = new Gson();
			String json = sPref.getString(name, "");
			Log.d(TAG, String.valueOf(json));
		    // The TypeToken keeps the element type, so Gson builds real EImageArray objects
		    // instead of generic maps.
		    fileList = gson.fromJson(json, new TypeToken<ArrayList<ImageEditor.EImageArray>>(){}.getType());
		}catch(Exception e){}
		return fileList;
	}
	public String getVar(String name){
		String res = "";
		try{
			sPref = myActivity.getSharedPreferences("var_"+activity.getPackageName(), Context.MODE_PRIVATE);
			res = sPref.getString(name, "");
		}catch(Exception e){}
		return res;
	}
	public void setVar(String name,String var){
		try{
			sPref = myActivity.getSharedPreferences("var_"+activity.getPackageName(), Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sPref.edit();
			ed.putString(name, var);
			ed.commit();
		}catch(Exception e){}
	}
	public boolean isTablet() { // проверяем, планшет ли это
        // Masks the size bits of screenLayout, so both large and xlarge screens count as tablets.
        return (myActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
	public static String encodeTobase64(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect. Base64.DEFAULT inserts line
		// breaks, which decodeBase64 (flag 0, the same DEFAULT) accepts.
		image.compress(Bitmap.CompressFormat.PNG, 100, baos);
		String imageEncoded = Base64.encodeToString(baos.toByteArray(),Base64.DEFAULT);
		
		Log.e("LOOK", imageEncoded);
		return imageEncoded;
	}
	public static Bitmap decodeBase64(String input) {
		byte[] decodedByte = Base64.decode(input, 0);
		// BitmapFactory returns null if the bytes are not a decodable image.
		return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length); 
	}
	
	public boolean checkWazzAdShow(){
		Calendar c = Calendar.getInstance();
		long curTime = c.getTimeInMillis();
		String time = getVar("wazzad_showtime");
		// toMinutes truncates, so "> 5" needs six whole minutes. For example, an elapsed 359,999
		// ms gives 5 and returns false, while 360,000 ms gives 6 and returns true. A missing
		// timestamp always allows the display.
		if(time.equals("")||
		TimeUnit.MILLISECONDS.toMinutes(curTime-Long.parseLong(time)) > 5) return true; // Показываем раз в 5 минут
		return false;
	}
    
}
