package com.ixletor.vstb7.platform.model

/**
 * Models carry extra key/value pairs in customExtensions; a null map means there are none.
 */
interface APSExtensible {
    //we can override the key and value here to custom extra paramter
    val customExtensions: Map<String, Any?>?
}

/**
 * Custom extension values keyed by name, as the APS models carry them.
 */
typealias StringAnyMap = Map<String, Any>
