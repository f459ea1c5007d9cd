/*
 * Keeps the paid-subscription state in the shared flag G.PROSub and the preference stamp
 * "_lastcheck_". refreshPro sets both and schedules a "PROREF_" broadcast to MyReceiver one window
 * later. proExist trusts the flag first, then a fresh stamp, then the package signature. adRequest
 * loads a banner and clears both.
 */
package com.valvinor.realtimewidget;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.valvinor.global.G;
import com.valvinor.global.U;

public class UtilAds {
	public static String SKU1="999_month";
	
	public static int SKU1CODE=10026;
	/**
	 * Window length in seconds: 21600 s is 6 hours. It is the alarm delay, and with 30 added it is
	 * the grace span in proExist.
	 */
	public static int PROCHECKTIME=21600;


	public static void refreshPro(Context context){
		U.print("updatePro");
		long time= System.currentTimeMillis()/1000;
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = p.edit();
		ed.putLong("_lastcheck_", time);
		ed.commit();
		G.PROSub=true;
		// Trigger time as wall-clock milliseconds: a stamp of 1000 s gives (1000+21600)*1000 =
		// 22,600,000 ms.
		time+=+PROCHECKTIME;
		time*=1000;
		PendingIntent pi=PendingIntent.getBroadcast(context,0,new Intent(context,MyReceiver.class)
				.setAction("PROREF_"),0);
		AlarmManager mgr=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Exact alarms that may fire in Doze need API 23 and plain exact ones need API 19, so
		// older devices get the inexact set.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
			mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
					time, pi);
		} else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
			mgr.setExact(AlarmManager.RTC_WAKEUP,
					time, pi);
		else
			mgr.set(AlarmManager.RTC_WAKEUP,
					time, pi);
	}

	public static int getLastProTimeDiff(Context context){
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		long last = p.getLong("_lastcheck_", 0);
		int timeS=(int)(System.currentTimeMillis()/1000)-(int)last;
		return timeS;
	}

	public static void proFalse(){
		G.PROSub = false;
	}

	public static boolean proExist(Context context){
		if(G.PROSub) return true;
		// A stamp 21,620 s old passes and one 21,631 s old fails. A non-positive difference, from
		// a clock set back, fails too.
		int checktime=PROCHECKTIME+30;
		int diffTimeS=getLastProTimeDiff(context);
		if(diffTimeS<checktime && diffTimeS>0){
			G.PROSub =true;
			return true;
		}
		try {
			// As a last resort, any signing certificate whose hashCode equals one of the two fixed
			// values marks pro.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.valvinor.realtimewidget", PackageManager.GET_SIGNATURES);
			for (Signature signature : packageInfo.signatures) {
				U.print("pro check diff: HASH MATCH:"+signature.hashCode());
				if (1978179210 == signature.hashCode() || 969508015== signature.hashCode()) {
					G.PROSub = true;
					U.print("pro check diff: HASH MATCH");
					return true;
				}
			}
		}catch (PackageManager.NameNotFoundException e) {
			U.print("pro check diff: HASH NOT MATCH");
			G.PROSub=false;
			return false;
		}
		U.print("pro check diff: HASH NOT MATCH");
		G.PROSub=false;
		return false;

	}

	public static void hideAd(Activity activity){
		activity.findViewById(R.id.adViewBack).setVisibility(View.GONE);
	}

	public static void adRequest(Activity activity){
		PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
		((PublisherAdView) activity.findViewById(R.id.publisherAdView)).loadAd(builder.build());
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor ed = p.edit();
		// Zeroing the stamp makes the next proExist skip the time window.
		ed.putLong("_lastcheck_", 0);
		ed.commit();
		G.PROSub=false;
	}

	public static String getKey(){

		String key =
				"YOUR_BASE64_PUBLIC_KEY";
		return key;
	}
}
