/*
 * Supplies the package's failure handling. Checks format a message prefixed with BUG: only when
 * their condition fails. The static flags, read on each failure, decide whether a bug or JVM Error
 * is rethrown or ends the process after dumping every thread's stack. Helpers also narrow longs to
 * ints and wrap exceptions as IOExceptions that keep their specific subtype.
 */
package com.torrotix.air.agentrelay.codestation.cache;

import com.ibm.uclab.csrepl.exceptions.AuthenticationException;
import com.ibm.uclab.csrepl.exceptions.AuthorizationException;
import com.ibm.uclab.csrepl.exceptions.ServerFailedException;
import com.ibm.uclab.csrepl.exceptions.ServerUnavailableException;
import com.ibm.uclab.csrepl.exceptions.UpstreamServerFailedException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

class Util {
    
    /**
     * When false, dieOnBug rethrows bugs to the caller, except that Errors still follow
     * terminateOnJvmError.
     */
    static boolean terminateOnBug = false;
    /**
     * When true, an Error reaching dieOnJvmError halts the process; when false it is rethrown.
     */
    static boolean terminateOnJvmError = true;
    /**
     * When false, terminate skips the halt, so control returns after the dump.
     */
    static boolean allowHalt = true;
    /**
     * Set by terminate whether or not the halt actually ran.
     */
    static boolean triedToHalt = false;

    static void die(Throwable cause) {
        dieOnBug(cause);
    }
    
    /**
     * With terminateOnBug false, an Error may terminate via dieOnJvmError; otherwise cause is
     * rethrown unchanged, checked or not. With it true, terminate runs, and if halting is disabled
     * this method returns normally.
     */
    static void dieOnBug(Throwable cause) {
        if (!terminateOnBug) {
            dieOnJvmError(cause);
            Util.<RuntimeException>rethrow(cause);
        }
        terminate(cause);
    }
    
    /**
     * Non-Error causes pass through untouched, leaving them to the caller.
     */
    static void dieOnJvmError(Throwable cause) {
        if (cause instanceof Error) {
            if (!terminateOnJvmError) {
                Util.<Error>rethrow(cause);
            }
            terminate(cause);
        }
    }
    
    /**
     * The cast to T is erased, so cause is thrown as is; e.g. rethrow with T as RuntimeException
     * throws an IOException without a throws clause.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> void rethrow(Throwable cause) throws T {
        throw (T)cause;
    }

    static void checkNull(Object o) {
        if (o == null) {
            dieOnBug(new NullPointerException());
        }
    }
    
    static void check(boolean c, String s) {
        if (!c) {
            check0(s);
        }
    }

    static void check(boolean c, String s, Object a0) {
        if (!c) {
            check0(s, a0);
        }
    }

    /**
     * For int or long arguments these overloads are chosen over the Object ones, so no boxing
     * happens unless the check fails.
     */
    static void check(boolean c, String s, long a0) {
        if (!c) {
            check0(s, a0);
        }
    }

    static void check(boolean c, String s, Object a0, Object a1) {
        if (!c) {
            check0(s, a0, a1);
        }
    }

    static void check(boolean c, String s, long a0, long a1) {
        if (!c) {
            check0(s, a0, a1);
        }
    }

    static void check(boolean c, String s, Object a0, Object a1, Object a2) {
        if (!c) {
            check0(s, a0, a1, a2);
        }
    }

    static void check(boolean c, String s, long a0, long a1, long a2) {
        if (!c) {
            check0(s, a0, a1, a2);
        }
    }

    /**
     * Fallback for other arities; the array is passed on as the format arguments.
     */
    static void check(boolean c, String s, Object... a) {
        if (!c) {
            check0(s, a);
        }
    }

    /**
     * Like check, but the given Throwable becomes the cause of the thrown RuntimeException.
     */
    static void checkEx(boolean c, Throwable cause, String format) {
        if (!c) {
            checkEx0(cause, format);
        }
    }

    static void checkEx(boolean c, Throwable cause, String format, Object arg0) {
        if (!c) {
            checkEx0(cause, format, arg0);
        }
    }

    static void checkEx(boolean c, Throwable cause, String format, Object... args) {
        if (!c) {
            checkEx0(cause, format, args);
        }
    }
    
    /**
     * Saturates instead of wrapping: 5000000000 becomes 2147483647, -5000000000 becomes
     * -2147483648, and 0 takes the else branch and stays 0.
     */
    static int clamp(long v) {
        if (v > 0) {
            return (int)Math.min(v, Integer.MAX_VALUE);
        }
        else {
            return (int)Math.max(v, Integer.MIN_VALUE);
        }
    }
    
    /**
     * Unlike clamp, out of range is a bug: 2147483648 fails rather than becoming -2147483648.
     */
    static int coerce(long v) {
        check((Integer.MIN_VALUE <= v) && (v <= Integer.MAX_VALUE), "not an int: v=%d", v);
        return (int)v;
    }
    
    /**
     * The first matching instanceof, in the order shown, picks the new exception's type, so
     * handlers for that subtype still match; anything else becomes a plain IOException.
     */
    static IOException wrap(Throwable e) {
        if (e instanceof AuthenticationException) {
            return new AuthenticationException(e);
        }
        else if (e instanceof AuthorizationException) {
            return new AuthorizationException(e);
        }
        else if (e instanceof FileNotFoundException) {
            // FileNotFoundException has no cause constructor, so initCause sets it, and its
            // Throwable result needs the cast.
            return (FileNotFoundException)new FileNotFoundException(e.getMessage()).initCause(e);
        }
        else if (e instanceof UpstreamServerFailedException) {
            return new UpstreamServerFailedException(e);
        }
        else if (e instanceof ServerUnavailableException) {
            return new ServerUnavailableException(e);
        }
        else if (e instanceof ServerFailedException) {
            return new ServerFailedException(e);
        }
        else {
            return new IOException(e);
        }
    }
    
    /**
     * Same mapping, but msg replaces the message taken from e.
     */
    static IOException wrap(String msg, Throwable e) {
        if (e instanceof AuthenticationException) {
            return new AuthenticationException(msg, e);
        }
        else if (e instanceof AuthorizationException) {
            return new AuthorizationException(msg, e);
        }
        else if (e instanceof FileNotFoundException) {
            return (FileNotFoundException)new FileNotFoundException(msg).initCause(e);
        }
        else if (e instanceof UpstreamServerFailedException) {
            return new UpstreamServerFailedException(msg, e);
        }
        else if (e instanceof ServerUnavailableException) {
            return new ServerUnavailableException(msg, e);
        }
        else if (e instanceof ServerFailedException) {
            return new ServerFailedException(msg, e);
        }
        else {
            return new IOException(msg, e);
        }
    }
    
    private static void terminate(Throwable cause) {
        // Holding both stream monitors keeps other threads' prints from interleaving with the
        // dump.
        synchronized (System.out) {
        synchronized (System.err) {
            try {
                // Earlier standard output is flushed so it precedes the dump.
                System.out.flush();
                Thread ct = Thread.currentThread();
                System.err.print("FATAL EXCEPTION ");
                System.err.print(ct.getName());
                System.err.print(" ");
                cause.printStackTrace();
                System.err.println();
                // The current thread's frames print first, then every other thread's.
                Map<Thread, StackTraceElement[]> m = Thread.getAllStackTraces();
                System.err.print("CURRENT ");
                new STACKTRACE(ct, m.get(ct)).printStackTrace();
                System.err.println();
                for (Map.Entry<Thread, StackTraceElement[]> e : m.entrySet()) {
                    Thread t = e.getKey();
                    if (t != ct) {
                        new STACKTRACE(t, e.getValue()).printStackTrace();
                        System.err.println();
                    }
                }
                System.err.flush();
            }
            catch (Throwable t) {
                // A failure while dumping is only printed, so the finally block still reaches the
                // halt.
                t.printStackTrace();
            }
            finally {
                Util.triedToHalt = true;
                if (Util.allowHalt) {
                    // halt ends the JVM with status 1 without running shutdown hooks.
                    Runtime.getRuntime().halt(1);
                }
            }
        }
        }
    }
    
    /**
     * Every failed check becomes a RuntimeException handled by the dieOnBug policy.
     */
    private static void check0(String s, Object...a) {
        dieOnBug(new RuntimeException("BUG: " + String.format(s, a)));
    }

    private static void checkEx0(Throwable cause, String format, Object... args) {
        dieOnBug(new RuntimeException("BUG: " + String.format(format, args), cause));
    }
    
    /**
     * Carries another thread's frames; toString makes the printed header read THREAD and the
     * thread name.
     */
    private static class STACKTRACE extends Exception {
        private static final long serialVersionUID = 1L;
        
        final Thread t;
        public STACKTRACE(Thread t, StackTraceElement[] s) {
            this.t = t;
            setStackTrace(s);
        }
        
        @Override
        public String toString() {
            return "THREAD " + t.getName();
        }
    }
}
