/*
 * Brings the app's own launch activity back to the foreground from any context, such as a
 * background service, and marks the intent with a forceReload extra that the launched activity can
 * read.
 */
package com.pridania.cordova.bgt;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ActivityHelper
{
    private static final String TAG = "BGTimer";
    
    /**
     * Method to bring app back into the foreground.
     * 
     * @param context
     */
    public static void forceActivityStart(Context context)
    {
        Log.i(TAG, "forceActivityStart");
        Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        i.putExtra("forceReload", true);
        // These flags start the activity without counting it as a user action and without a
        // transition animation.
        i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | 
                Intent.FLAG_ACTIVITY_NO_ANIMATION |
                Intent.FLAG_FROM_BACKGROUND);
        
        context.startActivity(i);
    }
    
}
