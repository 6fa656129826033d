/*
 * Serves ExoPlayer key requests by first asking a DRMDelegate for the license and falling back to
 * an HttpMediaDrmCallback when the delegate returns no bytes. executeKeyRequest converts the
 * ExoPlayer request into a DRMKeyRequest, hands it to the delegate, then blocks the calling thread
 * until the delegate's callback opens a ConditionVariable. Provisioning never reaches the delegate
 * and always goes straight to the HTTP callback.
 */
package com.ixletor.vstb7.player.internal.exo.drm

import androidx.media3.common.C
import androidx.media3.common.util.ConditionVariable
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback
import androidx.media3.exoplayer.drm.MediaDrmCallback
import androidx.media3.exoplayer.drm.MediaDrmCallbackException

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.ExceptionalError
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.drm.DRMKeyRequest
import com.ixletor.vstb7.player.internal.exo.error.ErrorfulException

import java.util.UUID

/**
 * A media drm callback that delegates the key request to a [DRMDelegate].
 *
 * Note that a fallback logic is implemented so if the delegate returns an empty response,
 * this provider will fall back to its normal operation.
 */
@UnstableApi
class ExoHttpMediaDrmDelegate(private val contentUrl: String,
                                       private val defaultLicenseUrl: String,
                                       dataSourceFactory: HttpDataSource.Factory,
                                       private val drmRequestDelegate: DRMDelegate,
                                       private val listener: PlayerAdapter.Listener? = null,
                                       private val httpMediaDrmCallback: HttpMediaDrmCallback = HttpMediaDrmCallback(defaultLicenseUrl, dataSourceFactory)) : MediaDrmCallback {

    override fun executeKeyRequest(uuid: UUID, request: ExoMediaDrm.KeyRequest): ByteArray {
        // Filled in by the delegate callback; a null response becomes empty, so both null and
        // empty lead to the HTTP fallback.
        var keyResponse: ByteArray = byteArrayOf()
        var modeledDRMError: Error? = null
        // Each request waits on its own signal, so block() waits for this request's callback
        // rather than passing straight through on a signal opened by another request.
        val conditionVariable = ConditionVariable()
        drmRequestDelegate.onKeyResponseRequired(
                contentUrl,
                toDRMKeyRequest(request, uuid)) { byteArray, drmError ->
            keyResponse = byteArray ?: byteArrayOf()
            modeledDRMError = drmError
            conditionVariable.open()
        }
        // Waits until the delegate has delivered its response
        conditionVariable.block()
        // Errors are handled in this order: a MediaDrmCallbackException carried inside an
        // ExceptionalError is rethrown unchanged; otherwise the listener is told only when the
        // error has an internalError, and an ErrorfulException wrapping the error is thrown either
        // way.
        if (modeledDRMError != null) {
            val internalException: Throwable? = if (modeledDRMError is ExceptionalError)
                (modeledDRMError as ExceptionalError).internalException else null
            if (internalException != null && internalException is MediaDrmCallbackException) {
                throw internalException
            }
            modeledDRMError?.internalError?.let {
                listener?.onError(modeledDRMError!!)
            }
            throw ErrorfulException(modeledDRMError!!)
        }
        // Reached only when there is no error; a non-empty delegate response is returned as is.
        return if (keyResponse.isEmpty()) httpMediaDrmCallback.executeKeyRequest(uuid, request) else keyResponse
    }

    @Throws(MediaDrmCallbackException::class)
    override fun executeProvisionRequest(uuid: UUID, request: ExoMediaDrm.ProvisionRequest): ByteArray =
        httpMediaDrmCallback.executeProvisionRequest(uuid, request)

    private fun toDRMKeyRequest(keyRequest: ExoMediaDrm.KeyRequest, uuid: UUID): DRMKeyRequest =
            mutableMapOf<String, String>().apply {
                // Content-Type follows the DRM scheme: PlayReady gets text/xml, ClearKey gets
                // application/json, and Widevine or any other UUID gets application/octet-stream.
                this["Content-Type"] = when(uuid) {
                    C.PLAYREADY_UUID -> "text/xml"
                    C.CLEARKEY_UUID -> "application/json"
                    else -> "application/octet-stream"
                }
                // PlayReady alone also gets a SOAPAction header, giving it two request properties
                // where every other scheme has one.
                if (C.PLAYREADY_UUID == uuid) {
                    this["SOAPAction"] = "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense"
                }
            }.let {
                // The request's own license server URL wins; only when it is empty is the
                // constructor's defaultLicenseUrl sent instead.
                DRMKeyRequest(
                        defaultLicenseURL = keyRequest.licenseServerUrl.ifEmpty { defaultLicenseUrl },
                        data = keyRequest.data,
                        requestProperties = it)
            }
}
