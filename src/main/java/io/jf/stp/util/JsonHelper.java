/*
 * Provides null-tolerant getters over a fastjson JSONObject. Each getter returns the given default
 * when the object is null or the value read for the key is null, and otherwise returns that value
 * unboxed.
 */
package io.jf.stp.util;

import com.alibaba.fastjson.JSONObject;

public class JsonHelper {
    public static String getString(JSONObject obj, String key, String strDefault){
        if(obj != null){
            String ret = obj.getString(key);
            if(ret != null){
                return ret;
            }
        }
        return strDefault;
    }
    public static int getIntValue(JSONObject obj, String key, int nDefault){
        if(obj != null){
            Integer num = obj.getInteger(key);
            if(num != null){
                return num;
            }
        }
        return nDefault;
    }
    public static boolean getBooleanValue(JSONObject obj, String key, boolean bDefault){
        if(obj != null){
            Boolean value = obj.getBoolean(key);
            if(value != null){
                return value;
            }
        }
        return bDefault;
    }
}
