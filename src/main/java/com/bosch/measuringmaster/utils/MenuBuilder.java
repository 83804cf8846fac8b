/*
 * Builds a Menu without an Activity by creating the platform's internal menu builder class through
 * reflection. It can then fill that menu from a menu resource with a MenuInflater.
 */
package com.bosch.measuringmaster.utils;

import android.content.Context;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;

import java.lang.reflect.Constructor;

public class MenuBuilder {

    public static Menu create(Context context) {
        try {
            // Any failure in this reflective path, such as a missing class or an inaccessible
            // constructor, is logged and turns into a null return.
            Class<?> menuBuilder = Class.forName("com.android.internal.view.menu.MenuBuilder");
            Constructor<?> constructor = menuBuilder.getDeclaredConstructor(Context.class);
            Object instance = constructor.newInstance(context);
            return (Menu) instance;
        } catch (Exception e) {
            Log.e("MenuBuilder", "Exception", e);
        }
        return null;
    }

    /**
     * If create returns null, nothing is inflated and null is returned.
     */
    public static Menu create(Context context, int menuRes) {
        Menu menu = create(context);
        if (menu != null) {
            inflate(context, menu, menuRes);
        }
        return menu;
    }

    /**
     * Items from the resource are added to the menu that is passed in. Existing items stay.
     */
    public static void inflate(Context context, Menu menu, int menuRes) {
        MenuInflater minflater = new MenuInflater(context);
        minflater.inflate(menuRes, menu);
    }
}
