/*
 * Checks through a real Dubbo round trip that the caller's MDC and InvocationInfoProxy values
 * arrive on the provider thread. It also checks that the single provider thread holds none of them
 * on the next call, whether the previous call returned or threw. After each test, both
 * thread-local contexts are emptied on the test thread.
 */
package com.dramevan.dubbo.filter;

import com.dramevan.dubbo.filter.LogContextExample.Probe;
import com.galnovex.iuap.context.InvocationInfoProxy;

import java.util.Iterator;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.MDC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LogContextFilterTest {
    private static Probe probe;

    @BeforeClass
    public static void connect() {
        // One export serves every test; port 20881 avoids clashing with the example's 20880.
        probe = LogContextExample.connect(20881);
    }

    @After
    public void clear() {
        MDC.clear();
        InvocationInfoProxy.reset();
    }

    @Test
    public void providerRestoresCallersMdcAndInvocationInfo() {
        MDC.put("traceId", "trace-1");
        InvocationInfoProxy.setSysid("sys-1");
        InvocationInfoProxy.setToken("token-1");
        InvocationInfoProxy.setTenantid("tenant-1");
        InvocationInfoProxy.setUserid("user-1");
        InvocationInfoProxy.setCallid("call-1");
        InvocationInfoProxy.setLocale("zh_CN");
        InvocationInfoProxy.setParameter("channel", "web");

        Map<String, String> seen = probe.seen(false);

        assertEquals("trace-1", seen.get("mdc.traceId"));
        // The expected values here show that an MDC traceId must also appear in the provider's
        // InvocationInfoProxy, and that the token must appear in the provider's MDC as iuap_token.
        assertEquals("trace-1", seen.get("info.traceId"));
        assertEquals("token-1", seen.get("mdc.iuap_token"));
        // Every entry still set on the caller must reach the provider unchanged; the key is the
        // assertion message, so a failure names it.
        Iterator<Map.Entry<String, String>> it = InvocationInfoProxy.getSummry();
        while (it.hasNext()) {
            Map.Entry<String, String> e = it.next();
            assertEquals(e.getKey(), e.getValue(), seen.get("info." + e.getKey()));
        }
    }

    @Test
    public void emptyMdcStillSendsInvocationInfo() {
        InvocationInfoProxy.setUserid("user-2");

        // No MDC is set on the caller, yet userid is still expected on the provider.
        assertEquals("user-2", probe.seen(false).get("info.userid"));
    }

    @Test
    public void providerThreadIsCleanAfterCallAndAfterFailure() {
        // Runs once with a normal return and once with the provider throwing.
        for (boolean fail : new boolean[] {false, true}) {
            MDC.put("traceId", "trace-3");
            InvocationInfoProxy.setUserid("user-3");
            try {
                probe.seen(fail);
            } catch (IllegalStateException expected) {
                // Fails if a call that was not asked to fail threw.
                assertTrue(fail);
            }
            // With the caller's contexts empty, anything the next call reports can only be left
            // over on the single provider thread.
            clear();

            Map<String, String> seen = probe.seen(false);
            assertFalse(seen.toString(), seen.containsKey("mdc.traceId") || seen.containsKey("info.userid"));
        }
    }
}
