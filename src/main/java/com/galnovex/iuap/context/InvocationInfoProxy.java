/*
 * Holds a per-thread map of string invocation details. The named setters write fixed keys, and
 * setParameter writes any key into the same map. getSummry walks whatever the current thread has
 * stored. reset discards the map, so the next access on that thread starts from an empty one.
 */
package com.galnovex.iuap.context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 当前线程的调用信息：sysid、token、tenantid、userid、callid、locale和其他参数。
 */
public class InvocationInfoProxy {
    /**
     * Each thread lazily gets its own empty HashMap on first get, so values set on one thread are
     * never visible on another; a pooled thread keeps its values until reset is called.
     */
    private static final ThreadLocal<Map<String, String>> info = ThreadLocal.withInitial(HashMap::new);

    public static void setSysid(String sysid) {
        info.get().put("sysid", sysid);
    }

    public static void setToken(String token) {
        info.get().put("token", token);
    }

    public static void setTenantid(String tenantid) {
        info.get().put("tenantid", tenantid);
    }

    public static void setUserid(String userid) {
        info.get().put("userid", userid);
    }

    public static void setCallid(String callid) {
        info.get().put("callid", callid);
    }

    public static void setLocale(String locale) {
        info.get().put("locale", locale);
    }

    /**
     * Shares the map with the named setters, so setParameter("token", x) replaces what setToken
     * stored.
     */
    public static void setParameter(String key, String value) {
        info.get().put(key, value);
    }

    /**
     * 当前线程已设置的调用信息。
     */
    public static Iterator<Map.Entry<String, String>> getSummry() {
        // Iterates the live map rather than a copy; calling a setter while iterating makes
        // HashMap's iterator throw ConcurrentModificationException.
        return info.get().entrySet().iterator();
    }

    /**
     * 清理当前线程的调用信息。
     */
    public static void reset() {
        // Removes the map instead of clearing it; the next get creates a fresh one through
        // withInitial.
        info.remove();
    }
}
