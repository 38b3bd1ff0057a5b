package com.cylevex.pdf.lib.app;

import android.content.Context;

import java.lang.reflect.Field;

/**
 * ResourceHelper.java
 * This class will find resource IDs for you at run-time as long as you supply the resource type and name.
 * For example:
 *          getId("id", "selectedBookMark")
 * Returns -1 if the resource cannot be found.
 */
public class ResourceHelper {

    // package name for everything
    private static String packageName = "com.cylevex.pdf.lib.app";

    // unused Object.. just to make getId() happy
    private static final Object unusedObject = new Object();

    // get the id for a resource, i.e. R.id.someThing  -- dynamically
    private final static int getId(String resourceType, String resourceName) {
        // Any failure (missing R class, missing field, or a field that cannot be read as an int)
        // leaves this at -1.
        int id = -1;
        Class<?> clazz = null;
        // Generated resource classes are nested in R, so their binary names use '$', for example
        // "R$layout".
        String className = packageName + ".R$" + resourceType;
        // get the resources class
        try { clazz = Class.forName(className); } catch (ClassNotFoundException e1) {}
        if (clazz != null) {
            // now get the resource field
            try {
                Field field = clazz.getDeclaredField(resourceName);
                // Resource fields are static, so the object passed here is ignored and any
                // non-null object will do.
                id = field.getInt(unusedObject);
            } catch (NoSuchFieldException e) {
            } catch (Exception e) {
            }
        }
        return id;
    }

    // get ids for some common resource types
    public final static int getArrayId(String name) { return getId("array", name); }
    public final static int getColorId(String name) { return getId("color", name); }
    public final static int getDrawableId(String name) { return getId("drawable", name); }
    public final static int getViewId(String name) { return getId("id", name); }
    public final static int getLayoutId(String name) { return getId("layout", name); }
    public final static int getMenuId(String name) { return getId("menu", name); }
    public final static int getStringId(String name) { return getId("string", name); }
    public final static int getStyleId(String name) { return getId("style", name); }

    // use the given context's package for resource lookups
    public final static void initPackageName(Context context) {
        // Call this before any lookup. Otherwise lookups use the default package above and return
        // -1 when the app's R lives elsewhere.
        packageName = context.getPackageName();
    }
}
