package com.ixletor.vstb7.platform

import kotlinx.coroutines.CoroutineScope

/**
 * An interface that defines a container of CoroutineScope.
 */
interface CoroutineScopeContainer {

    /**
     * The [CoroutineScope] associated with this container.
     */
    val coroutineScope: CoroutineScope
}
