/*
 * Process-wide test registry that lets named points in client and server code trigger injected
 * failures, active only when this class is loaded with assertions enabled. Tests register
 * injectors by name in one of two maps, one for exception injectors and one for RPC injectors, and
 * code under test calls errorInjectionPoint with the same name to run whatever is registered. All
 * map access is synchronized on the single instance returned by instance().
 */
package com.eltetix.aster.net;

import java.util.HashMap;

public class TestErrorInjectionManager {

    /* Static global instance access */
    private static TestErrorInjectionManager instance_ = null;
    private static boolean enabled_;

    static {
        instance_ = new TestErrorInjectionManager();
        enabled_ = false; // Assume false, set true if assertions on
        // The assignment inside the assert runs only when assertions are on, so enabled_ becomes
        // true exactly then and otherwise stays false.
        assert(enabled_ = true);
    }

    public static boolean enabled() {
        return enabled_;
    }

    public static TestErrorInjectionManager instance() {
        return instance_;
    }

    /* Injector that may throw an exception when a named injection point
     * is reached. */

    public interface ExceptionInjector<E extends Exception> {
        public void injectionPointReached(String name) throws E;
    }

    private HashMap<String, ExceptionInjector> exInjectors_ =
            new HashMap<String, ExceptionInjector>();

    // Methods to register the exception injector.
    public synchronized void addInjector(
            String name, ExceptionInjector injector) {
        if (!enabled_) {
            return;
        }
        // Adding under an existing name replaces the earlier injector.
        exInjectors_.put(name, injector);
    }

    public synchronized void removeInjector(
            String name, ExceptionInjector injector) {
        if (!enabled_) {
            return;
        }
        // Removal goes by name alone, so whichever injector holds that name is dropped.
        exInjectors_.remove(name);
    }

    // Exception driver's injection point check
    public synchronized <E extends Exception> boolean errorInjectionPoint(
            String name, Class<E> ex) throws E {
        // Every path returns true; an injection shows up only as a thrown exception.
        if (!enabled_) {
            return true;
        }
        ExceptionInjector inj = exInjectors_.get(name);
        if (null == inj) {
            return true;
        }
        try {
            System.err.println("Error Injection: " + name);
            inj.injectionPointReached(name);
        } catch (Exception e) {
            // With ex = IOException.class, a FileNotFoundException from the injector is rethrown
            // as is, while any exception outside that type reaches the assert, which throws
            // AssertionError because assertions are on whenever enabled_ is true.
            if (ex.isAssignableFrom(e.getClass())) {
                throw (E) e;
            } else {
                assert(false) : "Mismatched injection point exceptions";
            }
        }
        return true;
    }

    /* RPC Error injection for client and servers. */

    public interface RpcErrorInjector {
        public boolean injectionPointReached(
                String name, EventDriver ed,
                Rpc<? extends ProtocolMessage, ? extends ProtocolMessage> rpc)
                throws Exception;
    }

    private HashMap<String, RpcErrorInjector> rpcInjectors_ =
            new HashMap<String, RpcErrorInjector>();
    public synchronized void addInjector(
            String name, RpcErrorInjector injector) {
        if (!enabled_) {
            return;
        }
        rpcInjectors_.put(name, injector);
    }

    public synchronized void removeInjector(
            String name, RpcErrorInjector injector) {
        if (!enabled_) {
            return;
        }
        rpcInjectors_.remove(name);
    }

    // RPC injection point check
    public synchronized boolean errorInjectionPoint(
            String name, EventDriver ed,
            Rpc<? extends ProtocolMessage, ? extends ProtocolMessage> rpc) {

        // Unlike the exception point, this returns false when nothing is injected, and otherwise
        // the injector's own result.
        if (!enabled_) {
            return false;
        }

        RpcErrorInjector inj = rpcInjectors_.get(name);
        if (null == inj) {
            return false;
        }

        try {
            System.err.println("Error Injection: " + name);
            return inj.injectionPointReached(name, ed, rpc);
        } catch (Exception e) {
            // Any exception from the injector is turned into an AssertionError carrying only its
            // message.
            throw new AssertionError("Unexpected test failure: " + e.getMessage());
        }
    }
    private TestErrorInjectionManager() {
    }
}
