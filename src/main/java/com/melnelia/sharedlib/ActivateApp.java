package com.melnelia.sharedlib;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

/**
 * The application. Gives code without a Context the application's context, resources and
 * strings.
 */
public class ActivateApp extends Application
{
    private static ActivateApp sInstance;

    @Override
    public void onCreate()
    {
        super.onCreate();
        sInstance = this;
        Prefs.initInstance(this);
    }

    public static Context getAppContext()
    {
        return sInstance;
    }

    public static Resources getAppResources()
    {
        return sInstance.getResources();
    }

    public static String getAppString(int resId, Object... formatArgs)
    {
        // Without arguments the string is returned as it is, so a pattern the caller formats later
        // keeps its placeholders.
        return (formatArgs.length == 0) ? sInstance.getString(resId) : sInstance.getString(resId, formatArgs);
    }
}
