/*
 * Checks that two sets of factories, ThreadExecutorsKt and ThreadPools, behave alike. New pool
 * executors run four tasks at once and reject a fifth rather than queue it. Each shared executor
 * getter returns one instance that runs tasks, and each scheduled executor runs a delayed task.
 */
package com.appsflyer.internal;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.Test;

public class ExecutorsTest {

	@Test
	public void poolsRunFourTasksAtOnceAndQueueNone() throws Exception {
		for (ExecutorService pool : Arrays.asList(ThreadExecutorsKt.createThreadPoolExecutor(), ThreadPools.newThreadPoolExecutor())) {
			// running counts the tasks that have started, and release keeps all of them blocked so
			// none ends before the fifth execute.
			CountDownLatch running = new CountDownLatch(4);
			CountDownLatch release = new CountDownLatch(1);
			for (int i = 0; i < 4; i++) {
				pool.execute(() -> {
					running.countDown();
					try {
						release.await();
					} catch (InterruptedException ignored) {
					}
				});
			}
			// All four started together, so each pool has at least four threads at hand.
			assertTrue(running.await(5, SECONDS));
			// With four tasks busy and nowhere to queue, execute throws
			// RejectedExecutionException.
			assertThrows(RejectedExecutionException.class, () -> pool.execute(() -> {}));
			// Releasing the tasks before shutdown lets awaitTermination finish within 5 s.
			release.countDown();
			pool.shutdown();
			assertTrue(pool.awaitTermination(5, SECONDS));
		}
	}

	@Test
	public void sharedExecutorsAreOneEachAndScheduledExecutorsRunTheirTasks() throws Exception {
		assertSame(ThreadExecutorsKt.getSharedExecutor(), ThreadExecutorsKt.getSharedExecutor());
		assertSame(ThreadPools.sharedExecutor(), ThreadPools.sharedExecutor());
		// submit returning "ran" within 5 s shows the shared executor runs tasks.
		assertEquals("ran", ThreadExecutorsKt.getSharedExecutor().submit(() -> "ran").get(5, SECONDS));
		assertEquals("ran", ThreadPools.sharedExecutor().submit(() -> "ran").get(5, SECONDS));

		for (ScheduledExecutorService scheduled : Arrays.asList(ThreadExecutorsKt.createSingleThreadScheduledExecutor(),
				ThreadExecutorsKt.createScheduledExecutor(), ThreadPools.newSingleThreadScheduledExecutor(),
				ThreadPools.newScheduledExecutor())) {
			// A 10 ms delay with a 5 s wait bounds the check, and shutdown afterwards lets the
			// executor's threads end.
			assertEquals("ran", scheduled.schedule(() -> "ran", 10, MILLISECONDS).get(5, SECONDS));
			scheduled.shutdown();
		}
	}
}
