/*
 * Handles home-screen widget events: each update refreshes all widgets through U.refreshAll, each
 * deleted widget id is removed from RTWDB, and disabling the last widget clears RTWDB entirely.
 */
package com.valvinor.realtimewidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.valvinor.global.U;

public class RTWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds){
        U.print("Widget provider onUpdate count:"+appWidgetIds.length);
        U.refreshAll(context);
    }
    @Override
    public void onDeleted(Context context, int[] appWidgetIds){
        // Removes the stored record of each widget the host deleted.
        for(int id:appWidgetIds){
            RTWDB.getInstance(context).deleteByKey(id);
            U.print("Widget provider onDeleted "+id);
        }
    }
    @Override
    public void onEnabled (Context context){
        U.print("Widget provider onEnabled");
    }
    @Override
    public void onDisabled (Context context){
        U.print("Widget provider onDisabled");
        RTWDB.getInstance(context).deleteAll();
    }
}
