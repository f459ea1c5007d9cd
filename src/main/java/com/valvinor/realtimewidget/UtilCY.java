/*
 * Persists one serialized currency-rate cache, CYCache, in the private file "_cy_f_". getCY reads
 * it back and saveCY overwrites it, and both only log errors.
 */
package com.valvinor.realtimewidget;

import android.content.Context;

import com.valvinor.global.U;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class UtilCY {
	/**
	 * Six base currencies are paired by index with their rates, all 0 until filled. The record
	 * also holds the source currency and a time stamp.
	 */
	public static class CYCache implements Serializable {
		String CY_FROM="";
		String CY_BASE[]={"USD","EUR","KRW","JPY","RUB","IDR"};
		double CY_RATE[]={0,0,0,0,0,0};
		long time;
		CYCache(int t){
			time=t;
		}
	}
	static String fname="_cy_f_";

	static CYCache getCY(Context c) {
		// Returned with time 0 and zero rates when the file is missing or cannot be read.
		CYCache cyCache = new CYCache(0);
		try {
			File temp=new File(c.getFilesDir()+"/"+fname);
			if(temp.exists()) {
				FileInputStream fis = c.openFileInput(fname);
				try {
					ObjectInputStream oi = new ObjectInputStream(fis);
					cyCache = (CYCache) oi.readObject();
					oi.close();
				} finally {
					fis.close();
				}
				U.print("TickCache Exist:"+c.getFilesDir()+"/"+fname);
			}else{
				U.print("ChartData not Exist:"+c.getFilesDir()+"/"+fname);
			}
		} catch (Exception e) {
			U.print("ChartData",e);
		}
		return cyCache;
	}
	static void saveCY(Context c, CYCache cyCache) {
		try {
			FileOutputStream fos = c.openFileOutput(fname,Context.MODE_PRIVATE);
			try {
				fos.getChannel().truncate(0);
				ObjectOutputStream of = new ObjectOutputStream(fos);
				of.writeObject(cyCache);
				of.close();
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			U.print(e.toString());
		}
	}
}
