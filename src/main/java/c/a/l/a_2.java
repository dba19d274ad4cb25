package c.a.l;

import c.a.j.g.j;
import c.a.j.g.k;

import java.util.concurrent.Callable;

public final class a_2 {

	/**
	 * Each field wraps a Callable whose call() alone touches its holder, so these statics create
	 * no instances themselves.
	 */
	static final c.a.e_2 a = c.a.k.a_2.h(new h());
	static final c.a.e_2 b = c.a.k.a_2.e(new b_2());
	static final c.a.e_2 c_4 = c.a.k.a_2.f(new c_2());
	static final c.a.e_2 d = k.d();
	static final c.a.e_2 e = c.a.k.a_2.g(new f_2());

	/**
	 * Hands c_4, the field built from c_2, to c.a.k.a_2.l.
	 */
	public static c.a.e_2 a() {
		return c.a.k.a_2.l(c_4);
	}

	/**
	 * Returning a_3.a inside call() keeps the holder class from initializing until call() first
	 * runs, not when a_2 loads.
	 */
	static final class b_2 implements Callable<c.a.e_2> {
		@Override
		public c.a.e_2 call() {
			return a_3.a;
		}
	}

	static final class h implements Callable<c.a.e_2> {
		@Override
		public c.a.e_2 call() {
			return g.a;
		}
	}

	static final class f_2 implements Callable<c.a.e_2> {
		@Override
		public c.a.e_2 call() {
			return e_2.a;
		}
	}

	static final class c_2 implements Callable<c.a.e_2> {
		@Override
		public c.a.e_2 call() {
			return d_2.a;
		}
	}

	// Holders create each instance lazily on first access.
	static final class e_2 {
		static final c.a.e_2 a = new c.a.j.g.d_2();
	}

	static final class d_2 {
		static final c.a.e_2 a = new c.a.j.g.c_2();
	}

	static final class a_3 {
		static final c.a.e_2 a = new c.a.j.g.b_2();
	}

	static final class g {
		static final c.a.e_2 a = new j();
	}

}
