/*
 * Passes error and event messages from any Context to the application object, cast to
 * AnalyticsApplication.
 */
package de.DORMETRO.erfasstterminal.util;

import android.content.Context;

import de.DORMETRO.erfasstterminal.AnalyticsApplication;

public class GoogleLog {

    public static void error(Context context, String message)
    {
        // Every Exception, including a failed cast, is caught and dropped, so an Exception here
        // does not reach the caller.
        try{
            AnalyticsApplication app = (AnalyticsApplication) context.getApplicationContext();
            app.error(message);
        }catch(Exception e){}
    }

    public static void send(Context context, String Action, String Message)
    {
        try{
            AnalyticsApplication app = (AnalyticsApplication) context.getApplicationContext();
            app.send(Action, Message);
        }catch(Exception e){}
    }

}
