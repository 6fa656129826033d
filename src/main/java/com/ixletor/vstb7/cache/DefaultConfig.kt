/*
 * Cache configuration whose two nullable limits default to the shared usage-factor constants.
 */
package com.ixletor.vstb7.cache

data class DefaultConfig(
     override val vmMemoryUsage: Int? = DEFAULT_VM_MEMORY_USAGE_FACTOR,
     override val diskSpaceUsage: Int? = DEFAULT_DISK_SPACE_USAGE_FACTOR
) : ImageCache.Config
