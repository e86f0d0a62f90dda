/*
 * Exports a Probe service on a loopback port with no registry and builds a direct reference to it,
 * putting the filter named logContext on both sides. A call then reports what the provider thread
 * holds in its SLF4J MDC and in InvocationInfoProxy, so a caller can compare that with what it set
 * before calling. main sets a trace id, a user and a token, then prints the provider's view.
 */
package com.dramevan.dubbo.filter;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.galnovex.iuap.context.InvocationInfoProxy;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.MDC;

/**
 * Example host application: logContext on a service and its reference; prints what the provider saw.
 */
public class LogContextExample {

    public interface Probe {
        /** The provider's MDC ("mdc." keys) and InvocationInfoProxy ("info." keys); throws if fail. */
        Map<String, String> seen(boolean fail);
    }

    public static class ProbeImpl implements Probe {
        @Override
        public Map<String, String> seen(boolean fail) {
            // A TreeMap keeps the keys sorted, so the printed map and any assertion messages list
            // them in a stable order.
            Map<String, String> seen = new TreeMap<String, String>();
            // SLF4J may return null here when the thread has no MDC map, hence the check.
            Map<String, String> mdc = MDC.getCopyOfContextMap();
            if (mdc != null) {
                for (Map.Entry<String, String> e : mdc.entrySet()) {
                    seen.put("mdc." + e.getKey(), e.getValue());
                }
            }
            // The prefixes keep the two sources apart: a traceId present in both becomes
            // mdc.traceId and info.traceId.
            Iterator<Map.Entry<String, String>> it = InvocationInfoProxy.getSummry();
            while (it.hasNext()) {
                Map.Entry<String, String> e = it.next();
                seen.put("info." + e.getKey(), e.getValue());
            }
            // The throw comes after both contexts were read, so a failing call still runs with
            // whatever context the provider thread had.
            if (fail) {
                throw new IllegalStateException("failed as asked");
            }
            return seen;
        }
    }

    /**
     * Exports on the given port each time it is called, so each port should be used only once per
     * JVM.
     */
    public static Probe connect(int port) {
        ApplicationConfig application = new ApplicationConfig("log-context-example");
        application.setQosEnable(false);
        // 127.1 is loopback; Dubbo rewrites 127.0.0.1 and localhost to the machine's network address
        ProtocolConfig protocol = new ProtocolConfig("dubbo", port);
        protocol.setHost("127.1");
        // one server thread, so each call finds what the one before left on it
        protocol.setThreads(1);

        ServiceConfig<Probe> service = new ServiceConfig<Probe>();
        service.setApplication(application);
        // NO_AVAILABLE means no registry is used; the reference reaches the service through the
        // direct URL instead.
        service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
        service.setProtocol(protocol);
        service.setInterface(Probe.class);
        service.setRef(new ProbeImpl());
        service.setFilter("logContext");
        service.export();

        ReferenceConfig<Probe> reference = new ReferenceConfig<Probe>();
        reference.setApplication(application);
        reference.setInterface(Probe.class);
        reference.setUrl("dubbo://127.1:" + port);
        reference.setFilter("logContext");
        // Timeout in milliseconds for each call through the reference.
        reference.setTimeout(10000);
        return reference.get();
    }

    public static void main(String[] args) {
        Probe probe = connect(20880);
        MDC.put("traceId", "trace-1");
        InvocationInfoProxy.setUserid("user-1");
        InvocationInfoProxy.setToken("token-1");
        System.out.println("provider saw: " + probe.seen(false));
        // Ends the JVM explicitly instead of returning, which also stops the exported service.
        System.exit(0);
    }
}
