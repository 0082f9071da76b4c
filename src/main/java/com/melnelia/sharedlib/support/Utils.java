package com.melnelia.sharedlib.support;

import android.content.res.Resources;
import android.util.Log;

import com.melnelia.sharedlib.ActivateApp;

import java.util.HashMap;
import java.util.Map;

public class Utils
{
    /**
     * Builds a new map from value to key. When two keys share a value, only one of them is kept.
     */
    public static <K, V> Map<V, K> constructInverseMap(Map<K, V> map)
    {
        Map<V, K> inverse = new HashMap<>();
        for (Map.Entry<K, V> entry : map.entrySet())
        {
            inverse.put(entry.getValue(), entry.getKey());
        }
        return inverse;
    }

    /**
     * Looks up a string resource by its name. A missing name gives "", never null.
     */
    public static String getStringByString(String resourceName)
    {
        Resources resources = ActivateApp.getAppResources();
        int id = resources.getIdentifier(resourceName, "string", ActivateApp.getAppContext().getPackageName());
        return (id == 0) ? "" : resources.getString(id);
    }

    public static void d(String tag, String msg)
    {
        Log.d(tag, msg);
    }

    public static void debugUI(String tag, String format, Object... args)
    {
        Log.d(tag, String.format(format, args));
    }
}
