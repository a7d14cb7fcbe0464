/*
 * Wraps Void-returning callbacks of zero to eight arguments so that one shared flag can switch
 * them all off. Each makeCancelable overload builds a private wrapper that keeps a reference to
 * this canceler and to the inner callback. On every invoke the wrapper reads canceled(). It either
 * forwards the arguments and returns the inner result, or returns null without calling anything.
 * Because the flag is read at call time rather than at wrap time, callbacks wrapped before
 * cancel() and run afterwards are skipped too. Only calls made through the wrappers are affected;
 * the original callback objects stay callable directly.
 */
package com.eltetix.aster.net;

/**
 * {@link FunctionCanceler} can be used to make a set of {@link Function} callbacks
 * effectively canceled. Before canceling a callback enclosing
 * object, you should convert the callbacks to this form by making them cancelable,
 * and then invoke {@link #cancel()}.
 */
public class FunctionCanceler {
    /**
     * One-way switch: nothing in the class sets the flag back to false, so a canceler cannot be
     * reused once canceled, and every wrapper it produced stays inert from then on.
     */
    void cancel() { canceled_ = true; }
    boolean canceled() { return canceled_; }

    /**
     * Wrapper for the no-argument form; the Func1 to Func8 classes below repeat the same pattern
     * with one more argument each, differing only in arity.
     */
    private static class Func0 implements Function.IFunc0<Void> {
        public Func0(FunctionCanceler canceler, Function.IFunc0<Void> func) {
            canceler_ = canceler;
            func_ = func;
        }

        public Void invoke() throws Exception {
            // Checked on each call, so a wrapper created before cancel() and invoked after it
            // returns null; when not canceled, exceptions from the inner callback pass through
            // unchanged.
            if (canceler_.canceled()) return null;
            return func_.invoke();
        }

        /**
         * Holding the canceler itself, not a copy of its flag, is what lets a later cancel() reach
         * wrappers that already exist.
         */
        private final FunctionCanceler  canceler_;
        private final Function.IFunc0<Void> func_;
    }

    /**
     * Each call allocates a new wrapper bound to this canceler; wrapping the same callback twice
     * yields two wrappers, and one cancel() silences both.
     */
    public Function.IFunc0<Void> makeCancelable(Function.IFunc0<Void> func) {
        Function.IFunc0<Void> f = new Func0(this, func);
        return f;
    }

    private static class Func1<A1> implements Function.IFunc1<Void, A1> {
        public Func1(FunctionCanceler canceler, Function.IFunc1<Void, A1> func) {
            canceler_ = canceler;
            func_ = func;
        }

        public Void invoke(A1 a1) throws Exception {
            // Same gate as the no-argument wrapper: the argument is only passed on while the
            // canceler has not been canceled.
            if (canceler_.canceled()) return null;
            return func_.invoke(a1);
        }

        private final FunctionCanceler  canceler_;
        private final Function.IFunc1<Void, A1> func_;
    }

    /**
     * The overload is picked by the interface type of the argument, so the returned wrapper always
     * has the same arity as the callback given.
     */
    public <A1> Function.IFunc1<Void, A1> makeCancelable(Function.IFunc1<Void, A1> func) {
        Function.IFunc1<Void, A1> f = new Func1<A1>(this, func);
        return f;
    }

    private static class Func2<A1, A2> implements Function.IFunc2<Void, A1, A2> {
        public Func2(FunctionCanceler canceler, Function.IFunc2<Void, A1, A2> func) {
            canceler_ = canceler;
            func_ = func;
        }

        public Void invoke(A1 a1, A2 a2) throws Exception {
            if (canceler_.canceled()) return null;
            return func_.invoke(a1, a2);
        }

        private final FunctionCanceler  canceler_;
        private final Function.IFunc2<Void, A1, A2> func_;
    }

    public <A1, A2> Function.IFunc2<Void, A1, A2> makeCancelable(Function.IFunc2<Void, A1, A2> func) {
        Function.IFunc2<Void, A1, A2> f = new Func2<A1, A2>(this, func);
        return f;
    }

    private static class Func3<A1, A2, A3> implements Function.IFunc3<Void, A1, A2, A3> {
        public Func3(FunctionCanceler canceler, Function.IFunc3<Void, A1, A2, A3> func) {
            canceler_ = canceler;
            func_ = func;
        }

        public Void invoke(A1 a1, A2 a2, A3 a3) throws Exception {
            if (canceler_.canceled()) return null;
            return func_.invoke(a1, a2, a3);
        }

        private final FunctionCanceler  canceler_;
        private final Function.IFunc3<Void, A1, A2, A3> func_;
    }

    public <A1, A2, A3> Function.IFunc3<Void, A1, A2, A3> makeCancelable(
    Function.IFunc3<Void, A1, A2, A3> func) {
        Function.IFunc3<Void, A1, A2, A3> f = new Func3<A1, A2, A3>(this, func);
        return f;
    }

    private static class Func4<A1, A2, A3, A4> implements Function.IFunc4<Void, A1, A2, A3, A4> {
        public Func4(FunctionCanceler canceler, Function.IFunc4<Void, A1, A2, A3, A4> func) {
            canceler_ = canceler;
            func_ = func;
        }

        public Void invoke(A1 a1, A2 a2, A3 a3, A4 a4) throws Exception {
            // Once canceled, the four arguments are discarded and null is returned without
            // reaching the inner callback.
            if (canceler_.canceled()) return null;
            return func_.invoke(a1, a2, a3, a4);
        }

        private final FunctionCanceler  canceler_;
        private final Function.IFunc4<Void, A1, A2, A3, A4> func_;
    }

    public <A1, A2, A3, A4> Function.IFunc4<Void, A1, A2, A3, A4> makeCancelable(
    Function.IFunc4<Void, A1, A2, A3, A4> func) {
        Function.IFunc4<Void, A1, A2, A3, A4> f = new Func4<A1, A2, A3, A4>(this, func);
        return f;
    }

    private static class Func5<A1, A2, A3, A4, A5> implements Function.IFunc5<Void, A1, A2, A3, A4, A5> {
        public Func5(FunctionCanceler canceler, Function.IFunc5<Void, A1, A2, A3, A4, A5> func) {
            canceler_ = canceler;
            func_ = func;
        }

        public Void invoke(A1 a1, A2 a2, A3 a3, A4 a4, A5 a5) throws Exception {
            if (canceler_.canceled()) return null;
            return func_.invoke(a1, a2, a3, a4, a5);
        }

        private final FunctionCanceler  canceler_;
        private final Function.IFunc5<Void, A1, A2, A3, A4, A5> func_;
    }

    public <A1, A2, A3, A4, A5> Function.IFunc5<Void, A1, A2, A3, A4, A5> makeCancelable(
    Function.IFunc5<Void, A1, A2, A3, A4, A5> func) {
        Function.IFunc5<Void, A1, A2, A3, A4, A5> f = new Func5<A1, A2, A3, A4, A5>(this, func);
        return f;
    }

    private static class Func6<A1, A2, A3, A4, A5, A6>
    implements Function.IFunc6<Void, A1, A2, A3, A4, A5, A6> {
        public Func6(FunctionCanceler canceler, Function.IFunc6<Void, A1, A2, A3, A4, A5, A6> func) {
            canceler_ = canceler;
            func_ = func;
        }

        public Void invoke(A1 a1, A2 a2, A3 a3, A4 a4, A5 a5, A6 a6) throws Exception {
            if (canceler_.canceled()) return null;
            // Since the result type is Void, callers see null either way; only the side effects of
            // the inner callback show whether it ran.
            return func_.invoke(a1, a2, a3, a4, a5, a6);
        }

        private final FunctionCanceler  canceler_;
        private final Function.IFunc6<Void, A1, A2, A3, A4, A5, A6> func_;
    }

    public <A1, A2, A3, A4, A5, A6> Function.IFunc6<Void, A1, A2, A3, A4, A5, A6> makeCancelable(
    Function.IFunc6<Void, A1, A2, A3, A4, A5, A6> func) {
        Function.IFunc6<Void, A1, A2, A3, A4, A5, A6> f
            = new Func6<A1, A2, A3, A4, A5, A6>(this, func);
        return f;
    }

    private static class Func7<A1, A2, A3, A4, A5, A6, A7> implements Function.IFunc7<Void, A1, A2, A3, A4, A5, A6, A7> {
        public Func7(FunctionCanceler canceler, Function.IFunc7<Void, A1, A2, A3, A4, A5, A6, A7> func) {
            canceler_ = canceler;
            func_ = func;
        }

        public Void invoke(A1 a1, A2 a2, A3 a3, A4 a4, A5 a5, A6 a6, A7 a7) throws Exception {
            if (canceler_.canceled()) return null;
            return func_.invoke(a1, a2, a3, a4, a5, a6, a7);
        }

        private final FunctionCanceler  canceler_;
        private final Function.IFunc7<Void, A1, A2, A3, A4, A5, A6, A7> func_;
    }

    public <A1, A2, A3, A4, A5, A6, A7> Function.IFunc7<Void, A1, A2, A3, A4, A5, A6, A7> makeCancelable(
    Function.IFunc7<Void, A1, A2, A3, A4, A5, A6, A7> func) {
        Function.IFunc7<Void, A1, A2, A3, A4, A5, A6, A7> f
            = new Func7<A1, A2, A3, A4, A5, A6, A7>(this, func);
        return f;
    }

    private static class Func8<A1, A2, A3, A4, A5, A6, A7, A8>
    implements Function.IFunc8<Void, A1, A2, A3, A4, A5, A6, A7, A8> {
        public Func8(FunctionCanceler canceler, Function.IFunc8<Void, A1, A2, A3, A4, A5, A6, A7, A8> func) {
            canceler_ = canceler;
            func_ = func;
        }

        public Void invoke(A1 a1, A2 a2, A3 a3, A4 a4, A5 a5, A6 a6, A7 a7, A8 a8) throws Exception {
            // Largest arity supported; callbacks with more than eight arguments have no overload
            // here.
            if (canceler_.canceled()) return null;
            return func_.invoke(a1, a2, a3, a4, a5, a6, a7, a8);
        }

        private final FunctionCanceler  canceler_;
        private final Function.IFunc8<Void, A1, A2, A3, A4, A5, A6, A7, A8> func_;
    }

    public <A1, A2, A3, A4, A5, A6, A7, A8> Function.IFunc8<Void, A1, A2, A3, A4, A5, A6, A7, A8> makeCancelable(
    Function.IFunc8<Void, A1, A2, A3, A4, A5, A6, A7, A8> func) {
        Function.IFunc8<Void, A1, A2, A3, A4, A5, A6, A7, A8> f
            = new Func8<A1, A2, A3, A4, A5, A6, A7, A8>(this, func);
        return f;
    }

    /**
     * Starts false, so new wrappers forward calls until cancel() is invoked.
     */
    private boolean canceled_ = false;
}
