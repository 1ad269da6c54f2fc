/*
 * Wraps one private SharedPreferences file behind typed static getters and setters keyed by the
 * constants of Name. The file's name is the package name with "_preferences" appended. Every
 * method reopens the file through prefs, and every write goes through apply, so it is queued
 * rather than written to disk before the call returns. Enums are stored as their constant's name
 * in a string entry. putEnum removes the key instead of writing the default, so a stored default
 * and an absent key read back the same.
 */
package io.qualetor.otgcamera;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's default SharedPreferences, keyed by Name.
 */
public class GlobalSettings {

    /**
     * Each constant's name() is the stored key, so renaming a constant loses whatever value was
     * saved under the old name.
     */
    public enum Name {
        SyncError, SyncProvider, PhotoNumber, RecordNumber, Hospital, HospitalUnit, KioskLevel,
        CameraPreferences, OAuth2AccessToken, OAuth2RefreshToken, OAuth2ExpiresAt
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, Name name, int def) {
        return prefs(context).getInt(name.name(), def);
    }

    public static void putInt(Context context, Name name, int value) {
        prefs(context).edit().putInt(name.name(), value).apply();
    }

    public static long getLong(Context context, Name name, long def) {
        return prefs(context).getLong(name.name(), def);
    }

    public static void putLong(Context context, Name name, long value) {
        prefs(context).edit().putLong(name.name(), value).apply();
    }

    public static String getString(Context context, Name name, String def) {
        return prefs(context).getString(name.name(), def);
    }

    public static void putString(Context context, Name name, String value) {
        prefs(context).edit().putString(name.name(), value).apply();
    }

    /**
     * Enums are stored by their name; a missing or unknown name gives def.
     */
    public static <E extends Enum<E>> E getEnum(Context context, Name name, Class<E> enumClass, E def) {
        // SharedPreferences throws ClassCastException if this key holds a non-string value, so
        // enum keys must only be written through putEnum or putString.
        String value = prefs(context).getString(name.name(), null);
        if (value == null) return def;
        try {
            return Enum.valueOf(enumClass, value);
        } catch (IllegalArgumentException e) {
            return def;
        }
    }

    public static <E extends Enum<E>> void putEnum(Context context, Name name, E value) {
        // With no default given, only null removes the key; every constant is stored.
        putEnum(context, name, value, null);
    }

    /**
     * A value equal to def (or null) removes the key, so getEnum returns its default.
     */
    public static <E extends Enum<E>> void putEnum(Context context, Name name, E value, E def) {
        // Compared by identity, which is exact for enum constants. For example, putEnum(ctx,
        // KioskLevel, deviceAdmin, deviceAdmin) removes the key, and getEnum with default
        // deviceAdmin returns deviceAdmin again.
        if (value == null || value == def) {
            remove(context, name);
        } else {
            putString(context, name, value.name());
        }
    }

    public static void remove(Context context, Name name) {
        prefs(context).edit().remove(name.name()).apply();
    }
}
