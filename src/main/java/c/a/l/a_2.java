package c.a.l;

import io.reactivex.Scheduler;
import io.reactivex.internal.schedulers.ComputationScheduler;
import io.reactivex.internal.schedulers.IoScheduler;
import io.reactivex.internal.schedulers.NewThreadScheduler;
import io.reactivex.internal.schedulers.SingleScheduler;
import io.reactivex.internal.schedulers.TrampolineScheduler;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.Callable;

public final class a_2 {

	/**
	 * Each field wraps a Callable whose call() alone touches its holder, so these statics create
	 * no instances themselves.
	 */
	static final Scheduler a = RxJavaPlugins.initSingleScheduler(new h());
	static final Scheduler b = RxJavaPlugins.initComputationScheduler(new b_2());
	static final Scheduler c_4 = RxJavaPlugins.initIoScheduler(new c_2());
	static final Scheduler d = TrampolineScheduler.instance();
	static final Scheduler e = RxJavaPlugins.initNewThreadScheduler(new f_2());

	/**
	 * Hands c_4, the field built from c_2, to RxJavaPlugins.onIoScheduler.
	 */
	public static Scheduler a() {
		return RxJavaPlugins.onIoScheduler(c_4);
	}

	/**
	 * Returning a_3.a inside call() keeps the holder class from initializing until call() first
	 * runs, not when a_2 loads.
	 */
	static final class b_2 implements Callable<Scheduler> {
		@Override
		public Scheduler call() {
			return a_3.a;
		}
	}

	static final class h implements Callable<Scheduler> {
		@Override
		public Scheduler call() {
			return g.a;
		}
	}

	static final class f_2 implements Callable<Scheduler> {
		@Override
		public Scheduler call() {
			return e_2.a;
		}
	}

	static final class c_2 implements Callable<Scheduler> {
		@Override
		public Scheduler call() {
			return d_2.a;
		}
	}

	// Holders create each instance lazily on first access.
	static final class e_2 {
		static final Scheduler a = new NewThreadScheduler();
	}

	static final class d_2 {
		static final Scheduler a = new IoScheduler();
	}

	static final class a_3 {
		static final Scheduler a = new ComputationScheduler();
	}

	static final class g {
		static final Scheduler a = new SingleScheduler();
	}

}
