/*
 * A marker annotation kept only in source, so it is absent at runtime.
 */
package com.ixletor.vstb7.platform.model

@Retention(AnnotationRetention.SOURCE)
public annotation class PrivacyAndSecurityRule
