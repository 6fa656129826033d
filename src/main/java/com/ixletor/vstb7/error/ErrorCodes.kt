package com.ixletor.vstb7.error

/**
 * Contains all the Error Code values and related constants for Error Codes.
 */
object ErrorCodes {

    /**
     * The mask for any network related errors
     */
    const val ERROR_CATEGORY_MASK_NETWORK: Int = 0x010000

    /**
     * The mask for any server related errors
     */
    const val ERROR_CATEGORY_MASK_SERVER: Int = 0x020000

    /**
     * The mask for any third party library related errors
     */
    const val ERROR_CATEGORY_MASK_THIRDPARTY: Int = 0x040000

    /**
     * The mask for any validation related errors
     */
    const val ERROR_CATEGORY_MASK_VALIDATION: Int = 0x080000

    /**
     * The mask for any security related errors
     */
    const val ERROR_CATEGORY_MASK_SECURITY: Int = 0x200000

    /**
     * The mask for any internal/client-related errors
     */
    const val ERROR_CATEGORY_MASK_INTERNAL: Int = 0x100000

    /**
     * The mask for any download related errors
     */
    const val ERROR_CATEGORY_MASK_DOWNLOAD: Int = 0x800000

    /**
     * The mask for any playback related errors
     */
    const val ERROR_CATEGORY_MASK_PLAYBACK: Int = 0x400000

    /**
     * The mask for any analytics related errors
     */
    const val ERROR_CATEGORY_MASK_ANALYTICS: Int = 0x1000000

    /**
     * The mask for all the categories of Error Codes.
     */
    const val ERROR_CATEGORY_MASK_ALL: Int = 0xFFFF0000.toInt()

    /**
     * These are defined so that clients can perform more targeted checks with the error code categories
     */
    @Retention(AnnotationRetention.RUNTIME)
    annotation class ErrorCategory
}
