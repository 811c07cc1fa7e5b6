/*
 * Builds executors: a small pool whose idle threads all expire, and one lazily created
 * single-thread scheduled executor shared by every caller.
 */
@file:JvmName("ThreadPools")

package com.appsflyer.internal

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * SynchronousQueue holds no tasks, so each submission is handed to a free or new thread, at most
 * four.
 */
public fun newThreadPoolExecutor(): ExecutorService =
        ThreadPoolExecutor(
            1,
            4,
            30L,
            TimeUnit.SECONDS,
            SynchronousQueue()
        ).apply {
            allowCoreThreadTimeOut(true)
        }

/** Executor shared by all callers, created on first use. */
public fun sharedExecutor(): ExecutorService = executorLazy.value

/**
 * The default lazy is synchronized, so concurrent first calls still create one executor.
 */
private val executorLazy: Lazy<ExecutorService> = lazy(::newScheduledExecutor)

public fun newSingleThreadScheduledExecutor(): ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

public fun newScheduledExecutor(): ScheduledExecutorService = Executors.newScheduledThreadPool(1)
