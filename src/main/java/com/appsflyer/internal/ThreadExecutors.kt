/*
 * Supplies background executors: one lazily built shared pool, plus factories for new pools and
 * single-thread schedulers.
 */
package com.appsflyer.internal

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

// Shared executor, created on first use
@get:JvmName("sharedExecutorValue") private val sharedExecutor: ExecutorService by lazy {
    createThreadPoolExecutor()
}

/**
 * With a SynchronousQueue no task waits, so once four threads are busy a further submit is
 * rejected; idle threads, core included, exit after 30 seconds.
 */
fun createThreadPoolExecutor(): ExecutorService = ThreadPoolExecutor(1, 4, 30L, TimeUnit.SECONDS, SynchronousQueue<Runnable>()).apply {
    allowCoreThreadTimeOut(true)
}

/**
 * Every call returns the same pool, built on the first call.
 */
fun getSharedExecutor(): ExecutorService = sharedExecutor

fun createSingleThreadScheduledExecutor(): ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

fun createScheduledExecutor(): ScheduledExecutorService = Executors.newScheduledThreadPool(1)
