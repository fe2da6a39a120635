// Stand-in for the host SDK's executors (not served by any registry).
package com.salesforce.marketingcloud.sfmcsdk.components.utils

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class SdkExecutors {
    val diskIO: ExecutorService = Executors.newSingleThreadExecutor()
    val network: ExecutorService = Executors.newSingleThreadExecutor()
}

/** Runs [block] on this executor, its thread named [name] meanwhile. */
fun Executor.namedRunnable(name: String, block: () -> Unit) = execute {
    val thread = Thread.currentThread()
    val previous = thread.name
    thread.name = name
    try {
        block()
    } finally {
        thread.name = previous
    }
}
