/*
 * Reads and writes int and string values in the private SharedPreferences file "easySender",
 * including per-item action values keyed by a PassData id. Every write uses commit, which stores
 * synchronously; its boolean result is not checked.
 */
package ej.easyjoy.data;

import android.content.Context;
import android.content.SharedPreferences;

public class ShareData {
    public static void put(Context context, String key, int value){
        SharedPreferences sp =  context.getSharedPreferences("easySender",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key,value);
        editor.commit();
    }

    public static int getInt(Context context, String key){
        SharedPreferences sp =  context.getSharedPreferences("easySender",Context.MODE_PRIVATE);
        // A missing key reads as 0.
        return sp.getInt(key,0);

    }

    public static void put(Context context, String key, String value){
        SharedPreferences sp =  context.getSharedPreferences("easySender",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key,value);
        editor.commit();
    }

    public static String getString(Context context, String key){
        SharedPreferences sp =  context.getSharedPreferences("easySender",Context.MODE_PRIVATE);
        // A missing key reads as an empty string.
        return sp.getString(key,"");

    }

    public static String getActionState(Context context, PassData pd, String action){
        SharedPreferences sp =  context.getSharedPreferences("easySender",Context.MODE_PRIVATE);
        // The key is the item id followed by the action, e.g. id 42 with ACTION_PASS_ACCEPT gives
        // 42ACTION_PASS_ACCEPT; a null id becomes the text null.
        return sp.getString(pd.id + action,"");

    }

    public static void putActionValue(Context context, PassData pd, String action,String value){
        SharedPreferences sp =  context.getSharedPreferences("easySender",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Uses the same id-plus-action key as getActionState, so a value written here is what that
        // method returns.
        editor.putString(pd.id + action,value);
        editor.commit();

    }
}
