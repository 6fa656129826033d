/*
 * Collects an algorithm plus header and payload settings through receiver lambdas, then turns them
 * into a JWTCreator. Repeated header or payload calls configure the same builders, so settings
 * accumulate and a later write to a key wins.
 */
package com.ixletor.vstb7.jwt

class JWTBuilder {

    private var algorithm: Algorithm = Algorithm.NONE
    private var headerBuilder = JWTHeaderBuilder()
    private val payloadBuilder = JWTPayloadBuilder()

    fun algorithm(algorithm: Algorithm) {
        this.algorithm = algorithm
    }

    fun header(headerBuilderConfigure: JWTHeaderBuilder.() -> Unit) {
        headerBuilderConfigure.invoke(headerBuilder)
    }

    fun payload(payloadBuilderConfigure: JWTPayloadBuilder.() -> Unit) {
        payloadBuilderConfigure.invoke(payloadBuilder)
    }

    /**
     * Defaults are written into the shared header builder. An explicitly set alg is kept, while
     * signing still uses algorithm. A later call keeps any alg added here.
     */
    internal fun get(ignoreType: Boolean = false): JWTCreator {
        if (!headerBuilder.has(HeaderAttribute.ALGORITHM)) {
            headerBuilder.alg(this.algorithm.name)
        }
        if (!ignoreType && !headerBuilder.has(HeaderAttribute.TYPE)) {
            headerBuilder.typ("JWT")
        }
        return JWTCreator(
                algorithm,
                headerBuilder.get(),
                payloadBuilder.get()
        )
    }
}
