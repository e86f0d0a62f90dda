/*
 * Carries logging and invocation context across a Dubbo RPC call. Before the call, the consumer
 * side copies every SLF4J MDC entry and every InvocationInfoProxy summary entry into RpcContext
 * attachments. The provider side copies every attachment it receives into both MDC and
 * InvocationInfoProxy. After the call, only the provider side resets InvocationInfoProxy and
 * clears MDC. Errors in either step are only logged, so they never stop the RPC itself.
 */
package com.dramevan.dubbo.filter;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.galnovex.iuap.context.InvocationInfoProxy;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.MDC;

/**
 * 在consumer端把MDC的logInfo和invocationInfo保存到RpcContext中，并传递到provider端。
 * 在provider端把RpcContext中的logInfo信息放到MDC日志信息和invocationInfo中。
 */
@Activate(order = 999999)
public class LogContextFilter implements Filter {
    private static final Logger logger = LoggerFactory.getLogger(LogContextFilter.class);

    @SuppressWarnings("rawtypes")
	@Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        Result result = null;
        // The same context object is passed to both the before and after steps, so both make the
        // same consumer or provider side check.
        RpcContext context = RpcContext.getContext();
        // 调用之前的RpcContext信息和MDC信息设置
        doBeforeInvoke(context);
        
        // 执行操作
        try {
			// The call runs even when doBeforeInvoke failed, because that method catches its own
			// exceptions.
			result = invoker.invoke(invocation);
		} catch (RpcException e) {
			// An RpcException is rethrown unchanged. Other runtime exceptions are not caught here
			// and also propagate. The finally block runs in every case.
			throw e;
		}finally{
            // 清理掉MDC和invocation信息
            doAfterInvoke(context);
        }
        
        return result;
    }

    /**
     * 调用之前的RpcContext信息和MDC信息设置。
     */
    private void doBeforeInvoke(RpcContext context) {
        try {
            // The side decides the direction of copying: the consumer writes context outward into
            // attachments, and the provider reads it inward.
            if (context.isConsumerSide()) {
                // Returns null when the thread has no MDC context, which the null check below
                // handles.
                Map<String, String> contextMap = MDC.getCopyOfContextMap();
                if (contextMap != null && !contextMap.isEmpty()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("put MDC info to RpcContext ,data is " + contextMap.keySet());
                    }
                    Iterator<Entry<String, String>> it = contextMap.entrySet().iterator();
                    while(it.hasNext()){
                        Entry<String,String> e = it.next();
                        // Each MDC key becomes an attachment under the same key. Invocation
                        // entries set afterwards overwrite any attachment with an equal key.
                        context.setAttachment(e.getKey(), e.getValue());
                    }
                }
                //获取invocationInfo中的信息
                Iterator<Map.Entry<String,String>> invocationSummrys = InvocationInfoProxy.getSummry();
                while(invocationSummrys.hasNext()) {
                    Entry<String,String> invocationSummry = invocationSummrys.next();
                    // The key token travels as iuap_token, which the provider branch maps back to
                    // setToken. For example, token=abc is sent as iuap_token=abc, and the provider
                    // then calls setToken with abc.
                    if("token".equals(invocationSummry.getKey())){
                        context.setAttachment("iuap_token", invocationSummry.getValue());
                    }else{
                        context.setAttachment(invocationSummry.getKey(), invocationSummry.getValue());
                    }
                }
            } else {
                // Every attachment is copied, including ones not set by this filter, and each one
                // lands in MDC.
                Map<String, String> contextMap = context.getAttachments();
                if (contextMap != null && !contextMap.isEmpty()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("debug RpcContext info in MDC ,data is " + contextMap.keySet());
                    }
                    Iterator<Entry<String, String>> it = contextMap.entrySet().iterator();
                    while(it.hasNext()){
                        Entry<String,String> e = it.next();
                        String key = e.getKey();
                        String value = e.getValue();
                        MDC.put(key, value);
                        // Known keys go to dedicated setters, and any other key goes to
                        // setParameter. Every key is also kept in MDC.
                        if(StringUtils.isEquals(key, "sysid")){
                            InvocationInfoProxy.setSysid(value);
                        }else if(StringUtils.isEquals(key,"iuap_token")){
                            InvocationInfoProxy.setToken(value);
                        }else if(StringUtils.isEquals(key,"tenantid")){
                            InvocationInfoProxy.setTenantid(value);
                        }else if(StringUtils.isEquals(key,"userid")){
                            InvocationInfoProxy.setUserid(value);
                        }else if(StringUtils.isEquals(key,"callid")){
                            InvocationInfoProxy.setCallid(value);
                        }else if(StringUtils.isEquals(key,"locale")){
                            InvocationInfoProxy.setLocale(value);
                        }else{
                            InvocationInfoProxy.setParameter(key, value);
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any failure is only logged, so the call continues with whatever context was copied
            // before the error.
            logger.warn("Exception in LogContextFilter, rpc url is {}" + context.getUrl(), e);
        }
    }

    /**
     * 在provider端清理掉MDC和InvocationInfoProxy中的变量
     */
    @SuppressWarnings({"rawtypes"})
	private void doAfterInvoke(RpcContext context) {
        try {
            // Only the provider side clears state; on the consumer side, MDC and
            // InvocationInfoProxy stay unchanged after the call.
            if(context.isProviderSide()){
                //清理invocation信息
                InvocationInfoProxy.reset();

                Map<?, ?> contextMap = MDC.getCopyOfContextMap();
                if (contextMap != null && !contextMap.isEmpty()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("put MDC info to RpcContext ,data is " + contextMap.keySet());
                    }
                    Iterator<?> it = contextMap.entrySet().iterator();
                    while(it.hasNext()) {
                        it.next();
                        it.remove();
                    }
				}
                // Removes every entry from the current thread's MDC, including entries not set by
                // this filter.
                MDC.clear();
                if (logger.isDebugEnabled()) {
                    logger.debug("clear MDC info success ! ");
                }
            }
        }catch (Exception e) {
            // Because the exception is caught here, a failure while clearing cannot replace the
            // call's result or its thrown exception.
            logger.warn("Exception in LogContextFilter when clear info of RpcContext and MDC. rpc url is " + context.getUrl(), e);
        }
    }
}
