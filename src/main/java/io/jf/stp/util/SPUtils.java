/*
 * Wraps one SharedPreferences file held in mSp; init must run before any other method, or each of
 * them throws NullPointerException. save and get choose a typed editor call or getter from the
 * runtime type of the value or of the default. Objects and lists are stored as Gson JSON strings.
 * save, remove and clear write through SharedPreferencesCompat, which calls apply found by
 * reflection and falls back to commit.
 */
package io.jf.stp.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Android中SharedPreference存取数据的工具类
 */
public class SPUtils {
    /**
     * This is set only by init, and a later init switches every method to another file.
     */
    private static SharedPreferences mSp;


    public static void init(Context context, String name) {

        mSp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void save(String key, Object obj) {
        SharedPreferences.Editor editor = mSp.edit();
        if (obj instanceof String) {
            editor.putString(key, (String) obj);
        } else if (obj instanceof Integer) {
            editor.putInt(key, (Integer) obj);
        } else if (obj instanceof Boolean) {
            editor.putBoolean(key, (Boolean) obj);
        } else if (obj instanceof Float) {
            editor.putFloat(key, (Float) obj);
        } else if (obj instanceof Long) {
            editor.putLong(key, (Long) obj);
        } else {
            // Any other type is stored as its toString text, so reading it back needs a String
            // default and returns that text, not the object.
            editor.putString(key, obj.toString());
        }
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * The default's type picks the getter; for example, get("n", 0) reads an int. A null default,
     * or one of another type, is returned without reading anything.
     */
    public static Object get(String key, Object defaultValue) {
        if (defaultValue instanceof String) {
            return mSp.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return mSp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return mSp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            return mSp.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof Long) {
            return mSp.getLong(key, (Long) defaultValue);
        }
        return defaultValue;
    }

    /**
     * 移除某个key值已经对应的值
     */
    public static void remove(String key) {
        SharedPreferences.Editor editor = mSp.edit();
        editor.remove(key);
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * 清除所有数据
     */
    public static void clear() {
        SharedPreferences.Editor editor = mSp.edit();
        editor.clear();
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * 查询某个key是否存在
     */
    public static boolean contain(String key) {
        // This is true for a key of any stored type.
        return mSp.contains(key);
    }

    /**
     * 异步 ； 选择性存取使用
     */
    public static void setObject(String key, Object obj) {
        SharedPreferences.Editor editor = mSp.edit();
        // Using obj.getClass() serializes the fields of the runtime type rather than only the
        // declared type.
        editor.putString(key, new Gson().toJson(obj, obj.getClass()));
        editor.apply();
    }

    /**
     * Returns null for a missing key or a failed parse. The cast is unchecked, so a wrong T fails
     * at the caller with ClassCastException.
     */
    public static <T> T getObject(String key, Class<?> clazz) {
        try {
            String json = mSp.getString(key, null);
            T object = null;
            Gson gson = new Gson();
            if (json != null) {
                object = (T) gson.fromJson(json, clazz);
            }
            return object;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static <T> void setDataList(String key, List<T> object) {
        SharedPreferences.Editor editor = mSp.edit();
        // A null or empty list is not written, so any earlier value for the key remains.
        if (object != null && object.size() > 0) {
            editor.putString(key, new Gson().toJson(object));
            editor.apply();
        }
    }

    /**
     * The element class is given, because a List<T> type would lose T and give maps.
     */
    public static <T> List<T> getDataList(String key, Class<T> clazz) {
        List<T> list = new ArrayList<>();
        String json = mSp.getString(key, null);
        // A missing key gives a new empty list rather than null.
        if (json == null) return list;
        Gson gson = new Gson();
        // getParameterized builds the List<clazz> type, so Gson creates clazz instances for the
        // elements.
        list = gson.fromJson(json, TypeToken.getParameterized(List.class, clazz).getType());
        return list;
    }

    /**
     * 创建一个解决SharedPreferencesCompat.apply方法的一个兼容类
     */
    private static class SharedPreferencesCompat {
        /**
         * The method is looked up once, when the class is first used.
         */
        private static final Method sApplyMethod = findApplyMethod();

        /**
         * 反射查找apply的方法
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        private static Method findApplyMethod() {
            try {
                Class clz = SharedPreferences.Editor.class;
                return clz.getMethod("apply");
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * 如果找到则使用apply执行，否则使用commit
         */
        public static void apply(SharedPreferences.Editor editor) {
            try {
                if (sApplyMethod != null) {
                    // If invoke throws, the exception is printed and the code falls through to
                    // commit.
                    sApplyMethod.invoke(editor);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // commit writes synchronously on the calling thread.
            editor.commit();
        }
    }
}
