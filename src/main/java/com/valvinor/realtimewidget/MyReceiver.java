/*
 * Drives widget refreshes from broadcasts. Screen-on and alarm intents keep one exact alarm
 * scheduled on the stored refresh-interval boundary. While the screen is interactive, they also
 * refresh every widget at most once per clock minute. Boot and package-replaced intents reset the
 * stored alarm time and recheck the purchase, as does any action containing PROREF_; REFRESH_ALL
 * and CLICK_REFRESH actions update all widgets or one. The stored interval, last refresh and next
 * alarm are kept in RTWDB as seconds since the epoch.
 */
package com.valvinor.realtimewidget;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.valvinor.global.G;
import com.valvinor.global.U;
import com.valvinor.util.IabException;
import com.valvinor.util.IabHelper;
import com.valvinor.util.IabResult;

import java.util.List;
import java.util.Random;

public class MyReceiver extends WakefulBroadcastReceiver
{

    /**
     * Shared by all receiver instances to jitter single-widget update delays.
     */
    static Random random = new Random();
    /**
     * Assigned by checkPro and read later by its asynchronous setup callback; a second checkPro
     * call on the same instance replaces it.
     */
    IabHelper helper = null;

    @Override
    public void onReceive(Context context, Intent intent) {

        boolean isForScreenOn=false;
        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
        {
            isForScreenOn=true;
            U.print("Screen On");

        }
        else if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) ||
                intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)   )
        {

            U.print("Boot completed: "+intent.getAction());


            // RESTART ALARM
            RTWDB.getInstance(context).setAlarmTime(0);
            checkPro(context);
        }
        else if(intent.getAction().contains("PROREF_"))
        {
            U.print("PRO_REFRESH:");
             checkPro(context);
        }
        U.print("My Receiver:"+intent.getAction());
        if(isForScreenOn || intent.getAction().contains(G.ALARM_REFRESH))
        {

            int refreshInterval= RTWDB.getInstance(context).getRefreshInterval();
            long refreshTime= RTWDB.getInstance(context).getRefreshTime();

            long curTimeL= System.currentTimeMillis() / 1000L;

            long nextAlarmTime = RTWDB.getInstance(context).getAlarmTime();
            U.print("refreshInterval:"+refreshInterval+" nextAlarmTime:"+ U.timeToString(nextAlarmTime*1000L));

            // An interval of 0 disables refreshing and also avoids the modulo by zero below.
            if(refreshInterval==0) return;

            U.print("DGB curTime:"+U.timeToString(curTimeL* 1000L)+" lastTime:"+U.timeToString(refreshTime* 1000L));

            // reschedule when the alarm is past or too far ahead
            if(nextAlarmTime<=curTimeL || nextAlarmTime>curTimeL+refreshInterval)
            {
                // next interval boundary plus a few seconds
                nextAlarmTime = curTimeL - curTimeL % refreshInterval + refreshInterval + 3;
                RTWDB.getInstance(context).setAlarmTime(nextAlarmTime);

                /*********************** ALARM REFRESH */

                Intent resultIntent = new Intent(context, MyReceiver.class).setAction(G.ALARM_REFRESH).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Reusing request code 0 with the same intent yields the same PendingIntent, so
                // scheduling replaces any earlier alarm instead of adding one.
                PendingIntent alarmIntent = PendingIntent.getBroadcast( context, 0,resultIntent, 0 );
                AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                // AlarmManager takes milliseconds while stored times are in seconds, hence the *
                // 1000L.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    // Wakes up the device in Doze Mode
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextAlarmTime * 1000L, alarmIntent);
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextAlarmTime * 1000L, alarmIntent);
                }
                else
                {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, nextAlarmTime * 1000L, alarmIntent);
                }
            }

            // Times are compared by whole minute. Example: a last refresh at 120 s blocks a
            // refresh at 179 s but allows one at 180 s.
            if( isScreenOn(context) &&   curTimeL/60>refreshTime/60 )
            {
                refreshAll(context,-1);
                RTWDB.getInstance(context).setRefreshTime(curTimeL);
            }

        }
        else if(intent.getAction().contains(G.REFRESH_ALL)){
            U.print("REFRESH_ALL");
            refreshAll(context,-1);
        }
        else if(intent.getAction().contains(G.CLICK_REFRESH)){
            // The action text after the CLICK_REFRESH prefix must be a decimal widget id; anything
            // else makes parseInt throw NumberFormatException.
            int widgetId = Integer.parseInt(intent.getAction().replace(G.CLICK_REFRESH,""));
            U.print("Update:"+widgetId);
            if(widgetId >= 0){

                WidgetConfig wc = RTWDB.getInstance(context).getByKey(widgetId);

                if(wc!=null)
                {
                    // A random delay argument below 300 keeps tapped widgets from updating in
                    // lockstep.
                    new WidgetUpdate(context, wc).update(random.nextInt(300));
                }

            }
        }
    }

    /**
     * Updates every stored widget except the one whose id equals wid; callers pass -1. Delays grow
     * by 100 for consecutive entries on the same exchange and reset when the exchange changes, so
     * list order matters. Example: exchanges A, A, B, A give delays 0, 100, 0, 0.
     */
    private void refreshAll(Context context,int wid)
    {
            List<WidgetConfig> wcl = RTWDB.getInstance(context).getAllWidgetConfigs();
            // stagger updates of widgets that share an exchange
            int sleepTime = 0, lastEx = -1;
            for (int i = 0; i < wcl.size(); i++) {
                if (wid != wcl.get(i).getWid()) {
                    if (lastEx == wcl.get(i).getEX()) {
                        sleepTime++;
                    } else {
                        sleepTime = 0;
                        lastEx = wcl.get(i).getEX();
                    }
                    new WidgetUpdate(context, wcl.get(i)).update(sleepTime * 100);
                }
            }

    }

    private void fakeNoti(Context context,long at)
    {
        if(at==1010101088)
        {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = new Notification(R.mipmap.ic_cht, "text", System.currentTimeMillis());
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MyReceiver.class), 0);
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.vibrate= new long[] {200, 200, 500, 300};
            notification.number ++;
            notificationManager.notify(1, notification);



        }
    }


    private  boolean isScreenOn(Context context)
    {
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        boolean screenOn=false;
        // isScreenOn was superseded by isInteractive on KitKat Watch and later; both report
        // whether the device is interactive.
        if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.KITKAT_WATCH)
        {
            screenOn = powerManager.isScreenOn();
        }
        else  if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)  screenOn = powerManager.isInteractive();

        U.print("isScreenOn:"+screenOn);

        return screenOn;
    }


    /**
     * Setup is asynchronous. Once it finishes, the inventory is queried for UtilAds.SKU1: if that
     * purchase exists, UtilAds.refreshPro is called, otherwise UtilAds.proFalse. The helper is
     * disposed after a query that completes without an exception.
     */
    void checkPro(final Context context)
    {

        U.print("checkPro MyReceiver");
        helper = new IabHelper(context, UtilAds.getKey());
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

            @Override
            public void onIabSetupFinished(IabResult result)
            {

                try

                {
                    if (helper.queryInventory().hasPurchase(UtilAds.SKU1)) {
                        UtilAds.refreshPro(context);
                        U.print("checkPro MyReceiver TRUE");
                    } else {
                        UtilAds.proFalse();
                        U.print("checkPro MyReceiver FALSE");
                    }

                    helper.dispose();
                }

                catch (IabException e)

                {

                    e.printStackTrace();


                }

                catch (IabHelper.IabAsyncInProgressException e)

                {

                    e.printStackTrace();

                }
            }
        });
    }
}
