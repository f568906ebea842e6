/*
 * Builds the visitor's profile as a JSONObject seeded with arg and visitorId. Each setter adds one
 * string field. apply() sends the current JSON through VP53Manager.sendScript with code 64, and it
 * can be called again after further setters.
 */
package com.example.weblibrary.Manager;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.util.Logger;

/**
 * The visitor's profile; apply() hands it to the chat page (registerInfo).
 */
public final class VisitorConfigManager {
    private final JSONObject info = new JSONObject();

    /**
     * Package-private, so builders come from VP53Manager.getVisitorConfigManager; a null arg or
     * visitorId leaves that key out.
     */
    VisitorConfigManager(String arg, String visitorId) {
        put("arg", arg);
        put("visitorId", visitorId);
    }

    public VisitorConfigManager setCustomName(String value) {
        return put("customName", value);
    }

    public VisitorConfigManager setPhone(String value) {
        return put("phone", value);
    }

    public VisitorConfigManager setEmail(String value) {
        return put("email", value);
    }

    public VisitorConfigManager setQq(String value) {
        return put("qq", value);
    }

    public VisitorConfigManager setWechat(String value) {
        return put("wechat", value);
    }

    public VisitorConfigManager setNotes(String value) {
        return put("notes", value);
    }

    public VisitorConfigManager setCompany(String value) {
        return put("company", value);
    }

    public VisitorConfigManager setAddress(String value) {
        return put("address", value);
    }

    public VisitorConfigManager setCustomId(String value) {
        return put("customId", value);
    }

    public VisitorConfigManager setCustomInfo(String value) {
        return put("customInfo", value);
    }

    public void apply() {
        // Sends a snapshot of the fields set so far.
        VP53Manager.sendScript(64, info.toString());
    }

    private VisitorConfigManager put(String key, String value) {
        try {
            // A null value removes the key rather than storing null.
            info.put(key, value);
        } catch (JSONException e) {
            Logger.e(e.getLocalizedMessage());
        }
        return this;
    }
}
