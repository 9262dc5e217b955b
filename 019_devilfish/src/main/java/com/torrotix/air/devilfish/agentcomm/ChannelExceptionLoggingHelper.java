package com.torrotix.air.devilfish.agentcomm;

import io.netty.channel.Channel;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;

import javax.net.ssl.SSLException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Logs channel exceptions tagged with the channel id and addresses. The level drops to debug for
 * the types in exceptionSuppressed and, optionally, for every exception after the first one
 * logged.
 */
public class ChannelExceptionLoggingHelper {
    // Exception types whose logging is lowered to debug level. 
    static final Class<?>[] exceptionSuppressed = new Class<?>[] {
            ClosedChannelException.class,
            
            // Internally generated when outgoing data is discarded.
            DiscardedWriteException.class};
    
    // Exception types whose stack traces are only logged at debug level. 
    static final Class<?>[] stackTraceSuppressed = {
            ConnectException.class,
            NoRouteToHostException.class,
            UnknownHostException.class,
            SSLException.class};
    
    /**
     * Shared empty argument array. The two-argument error passes it, so the message is used whole
     * and never formatted.
     */
    static final Object[] noVals = new Object[0];

    // The logger to receive channel messages. 
    private final Logger logger;
    
    private final Channel channel;

    /**
     * When true, once one exception has been logged at its normal level, every later one drops to
     * debug level.
     */
    private final boolean onlyLogFirstException;
    
    // True once an exception has been logged that was not suppressed.
    volatile boolean firstExceptionLogged;
    
    public ChannelExceptionLoggingHelper(
            Logger logger, 
            Channel channel, 
            boolean onlyLogFirstException) {
    	
        // Ensure non-null.
        logger.getClass();
        channel.getClass();
        
        this.logger = logger;
        this.channel = channel;
        this.onlyLogFirstException = onlyLogFirstException;
    }
    
    /**
     * The format part of msg follows its last colon, so it must contain no colon itself. Example:
     * msg "Send failed:%s bytes" with vals {3} gives props "Send failed" and args " 3 bytes". The
     * line reads "Send failed: ch=.. local=.. remote=.. 3 bytes".
     */
    public void error(
            String msg, 
            Throwable cause, 
            Object ... vals) {
        
        // Log errors at error level, unless they must be suppressed to
        // debug level.
        Level level = Level.ERROR;
        if (isExceptionSuppressed(cause)) {
            level = Level.DEBUG;
        }
        
        // The first-exception flag has already been updated here, even when this call writes
        // nothing.
        if (!logger.isEnabledFor(level)) {
            // Nothing to do if the level is disabled.
            return;
        }
        
        // Split the message at its last colon and format the part after it
        // with the given args.
        String props = msg;
        String args = "";
        if (vals != null && vals.length > 0) {
            int i = msg.lastIndexOf(':');
            if (i >= 0) {
                props = msg.substring(0, i);
                args = msg.substring(i + 1);
                if (args.length() > 0) {
                    if (args.charAt(0) != ' ') {
                        args = " " + args;
                    }
                    args = String.format(args, vals);
                }
            }
        }
        
        String laddr = "none";
        String raddr = "none";
        String chid = "none";
        String peer = "unknown";
        if (channel != null) {
            chid = String.valueOf(channel.id());
            laddr = String.valueOf(channel.localAddress());
            raddr = String.valueOf(channel.remoteAddress());
            peer = String.valueOf(PinAttrs.getPeerName(channel));
        }

        Throwable suppCause = null;
        // This applies only above debug level. At debug level the full stack trace is logged with
        // the message anyway. The cause type named is the matching one from the chain; the message
        // is the outer cause's.
        if ((suppCause = getStackTraceSuppressingCause(cause)) != null
                && !isDebugOrTrace(level)) {

            // Log a description of the issue at the chosen level and the
            // stack trace at debug level only.
            String format = "%s: ch=%s local=%s remote=%s peer=%s"
                    + " cause=%s"
                    + " message={%s}%s";
            CharSequence causeType = suppCause.getClass().getSimpleName();
            CharSequence causeMessage = cause.getMessage();
            String fmsg = String.format(format, props, chid, laddr, raddr,
                    peer, causeType, causeMessage, args);
            logger.log(level, fmsg); 
            // The trace is written only when debug is enabled, so error logs keep one line per
            // failure.
            logger.debug(String.format("Stack Trace"), cause);
        }
        else {
            String format = "%s: ch=%s local=%s remote=%s%s";
            String fmsg = String.format(format, props, chid, laddr, raddr, args);
            logger.log(level, fmsg, cause);
        }
    }
    
    public void error(String msg, Throwable cause) {
        error(msg, cause, noVals);
    }
    
    /** Returns true if the exception must only be logged at debug level. */
    private boolean isExceptionSuppressed(Throwable cause) {
        // The volatile flag is read once, so the check and the update below see the same value.
        boolean first = firstExceptionLogged; 
        if (onlyLogFirstException && first) {
            return true;
        }
        
        boolean supp = isSuppressed(cause, exceptionSuppressed);
        // Only an exception outside exceptionSuppressed uses up the single "first" slot.
        // Suppressed ones never set the flag.
        if (!supp && onlyLogFirstException && !first) {
            firstExceptionLogged = true;
        }
        
        return supp;
    }
   
    private Throwable getStackTraceSuppressingCause(Throwable e) {
        return getSuppressingCause(e, stackTraceSuppressed);
    }
    
    /** Checks for an exception described by any of the given types 
     * anywhere in the exception cause chain. */
    private boolean isSuppressed(Throwable e, Class<?>[] classes) {
        for (Class<?> cls : classes) {
            if (isSuppressed(e, cls)) {
                return true;
            }
        }
        
        return false;
    }
    
    /** Checks for an exception described by the given type anywhere in the 
     * exception cause chain. */
    private boolean isSuppressed(Throwable e, Class<?> cls) {
        Throwable t = e;
        while (t != null) {
            if (cls.isInstance(t)) {
                return true;
            }
            
            t = t.getCause();
        }
        
        return false;
    }
    
    /** Checks for and returns the first exception described by any 
     * of the given types anywhere in the exception cause chain. */
    private Throwable getSuppressingCause(Throwable e, Class<?>[] classes) {
        for (Class<?> cls : classes) {
            Throwable t;
            if ((t = getSuppressingCause(e, cls)) != null) {
            	return t;
            }
        }
        
        return null;
    }
    
    /** Checks for and returns an exception described by the given type 
     * anywhere in the exception cause chain. */
    private Throwable getSuppressingCause(Throwable e, Class<?> cls) {
        Throwable t = e;
        while (t != null) {
            if (cls.isInstance(t)) {
                return t;
            }
            
            t = t.getCause();
        }
        
        return null;
    }
    
    private boolean isDebugOrTrace(Level level) {
        // In log4j a lower int means less severe, so DEBUG, TRACE and ALL all pass this test.
        return level.toInt() <= Level.DEBUG.toInt();
    }
}
