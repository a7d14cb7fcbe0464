/*
 * Generic callback interfaces that take zero to eight arguments and return R, each allowed to
 * throw any Exception. EventDriver uses IFunc0<Void> for queued events and IFunc1<Void,
 * SelectionKey> for channel callbacks.
 */
package com.eltetix.aster.net;

public class Function {

	/**
	 * Implementations typed with Void must return null, since Void has no instances.
	 */
	public static interface IFunc0<R> {
		public R invoke() throws Exception;
	}

	public static interface IFunc1<R, A1> {
		public R invoke(A1 a1) throws Exception;
	}

	public static interface IFunc2<R, A1, A2> {
		public R invoke(A1 a1, A2 a2) throws Exception;
	}

	public static interface IFunc3<R, A1, A2, A3> {
		public R invoke(A1 a1, A2 a2, A3 a3) throws Exception;
	}

	public static interface IFunc4<R, A1, A2, A3, A4> {
		public R invoke(A1 a1, A2 a2, A3 a3, A4 a4) throws Exception;
	}

	public static interface IFunc5<R, A1, A2, A3, A4, A5> {
		public R invoke(A1 a1, A2 a2, A3 a3, A4 a4, A5 a5) throws Exception;
	}

	public static interface IFunc6<R, A1, A2, A3, A4, A5, A6> {
		public R invoke(A1 a1, A2 a2, A3 a3, A4 a4, A5 a5, A6 a6) throws Exception;
	}
	
	public static interface IFunc7<R, A1, A2, A3, A4, A5, A6, A7> {
		public R invoke(A1 a1, A2 a2, A3 a3, A4 a4, A5 a5, A6 a6, A7 a7) throws Exception;
	}	

	public static interface IFunc8<R, A1, A2, A3, A4, A5, A6, A7, A8> {
		public R invoke(A1 a1, A2 a2, A3 a3, A4 a4, A5 a5, A6 a6, A7 a7, A8 a8) throws Exception;
	}
	
}
