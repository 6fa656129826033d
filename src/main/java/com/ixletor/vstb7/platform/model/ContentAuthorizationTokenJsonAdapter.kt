/*
 * Converts JSON objects to and from ContentAuthorizationToken values with Moshi, mapping JSON keys
 * to property names along the way; for example "cmsID" feeds contentSourceId and
 * "playbackDuration" feeds playbackExpiryDuration. The delegate adapters are resolved once from
 * the supplied Moshi and used by both directions. fromJson matches each key to an index in the
 * options table, stores the value in a local, and clears a bit in one of two masks for each
 * defaulted parameter it reads. If the masks show that all five of those parameters were read, it
 * calls the primary constructor. Otherwise it reflectively calls the synthetic default-arguments
 * constructor and caches it in constructorRef. toJson writes the properties back under the same
 * JSON names and in the same order as the options table.
 */
package com.ixletor.vstb7.platform.model

import com.ixletor.vstb7.player.promo.Promo
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * ContentAuthorizationTokenJsonAdapter - Generated Moshi JSON Adapter for the
 * [ContentAuthorizationToken] contract.
 *
 * @param moshi The Moshi instance used for serialization and deserialization by this adapter.
 *
 * @constructor Initializes a ContentAuthorizationTokenJsonAdapter adapter that uses the supplied
 * Moshi.
 */
class ContentAuthorizationTokenJsonAdapter(moshi: Moshi) : JsonAdapter<ContentAuthorizationToken>() {
    // Cached synthetic constructor that fills in default values for absent properties.
    @Volatile
    private var constructorRef: Constructor<ContentAuthorizationToken>? = null

    /**
     * selectName returns a key's index in this table, so each branch of the when in fromJson
     * depends on this exact order. Inserting a key shifts every later index and routes values into
     * the wrong locals. For example, "pgmBlackout" must stay at index 21 to reach programBlackout.
     * Options pre-encodes the names so the reader can match keys without building a String for
     * each one.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "contentId",
        "contentUrl",
        "licenseUrl",
        "licenseToken",
        "mediaFormat",
        "drm",
        "licenseProvider",
        "rentalExpiryTime",
        "heartbeatFlag",
        "heartbeatToken",
        "heartbeatFreq",
        "blackoutUrl",
        "blackoutAction",
        "ssaiEnabled",
        "assetKey",
        "cmsID",
        "liveStartTime",
        "liveEndTime",
        "pgmId",
        "pgmStartTime",
        "pgmEndTime",
        "pgmBlackout",
        "livePlaybackMode",
        "liveEventType",
        "preSlateStartTime",
        "preSlateEndTime",
        "preSlateContentUrl",
        "postSlateStartTime",
        "postSlateEndTime",
        "postSlateContentUrl",
        "licenseRefreshToken",
        "keyframe",
        "streamId",
        "bumperSegment",
        "adType",
        "ssaiAdProvider",
        "csaiAdProvider",
        "csaiAdCuePointVmap",
        "csaiAdCuePointVast",
        "live360Enabled",
        "live360StartTime",
        "live360EndTime",
        "live360ContentId",
        "playbackDuration",
        "custom",
    )

    /**
     * Non-null String delegate shared by contentId, contentUrl and licenseUrl; fromJson turns a
     * JSON null from it into an unexpectedNull error. The trailing name is only a label Moshi uses
     * when reporting a failed lookup, so it need not match every field the adapter serves.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "contentID")
    /**
     * Types.newParameterizedType makes Moshi resolve an adapter for LicenseToken elements rather
     * than a raw List. The JSON key is the singular "licenseToken", while the property is
     * licenseTokens.
     */
    private val nullableListOfLicenseTokenAdapter: JsonAdapter<List<LicenseToken>?> = moshi.adapter(
        Types.newParameterizedType(List::class.java, LicenseToken::class.java),
        emptySet(),
        "licenseTokens",
    )
    /**
     * mediaFormat and drm use non-null delegates, so a JSON null for either key makes fromJson
     * throw instead of storing null.
     */
    private val mediaTypeAdapter: JsonAdapter<MediaType> = moshi.adapter(MediaType::class.java, emptySet(), "mediaType")
    private val drmTypeAdapter: JsonAdapter<DrmType> = moshi.adapter(DrmType::class.java, emptySet(), "drmType")
    private val nullableLicenseProviderAdapter: JsonAdapter<LicenseProvider?> =
        moshi.adapter(LicenseProvider::class.java, emptySet(), "licenseProvider")
    /**
     * One boxed Long delegate serves rentalExpiryTime, heartbeatFreq and playbackDuration.
     * javaObjectType requests java.lang.Long, so null can be read and written.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> =
        moshi.adapter(Long::class.javaObjectType, emptySet(), "rentalExpiryTimeMs")
    /**
     * Shared by heartbeatFlag, ssaiEnabled and live360Enabled; a boxed Boolean lets each of them
     * be null.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "heartbeatFlag")
    /**
     * Used for every optional string key, which is most of the table, so one lookup covers all of
     * them.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "heartbeatToken")
    private val nullableBlackoutActionAdapter: JsonAdapter<BlackoutAction?> =
        moshi.adapter(BlackoutAction::class.java, emptySet(), "blackoutAction")
    /**
     * Only pgmBlackout uses this non-null Boolean delegate, which matches the primitive boolean
     * slot in the default-arguments constructor signature below.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "programBlackout")
    private val nullablePlaybackModeAdapter: JsonAdapter<PlaybackMode?> =
        moshi.adapter(PlaybackMode::class.java, emptySet(), "livePlaybackMode")
    private val nullableKeyframeMetadataAdapter: JsonAdapter<KeyframeMetadata?> =
        moshi.adapter(KeyframeMetadata::class.java, emptySet(), "keyframeMetadata")
    /**
     * Promo comes from the player package; its list is read through an element adapter resolved by
     * Moshi, just like the other lists.
     */
    private val nullableListOfPromoAdapter: JsonAdapter<List<Promo>?> = moshi.adapter(
        Types.newParameterizedType(List::class.java, Promo::class.java),
        emptySet(),
        "bumperSegment",
    )
    private val nullableAdInsertionTypeAdapter: JsonAdapter<AdInsertionType?> =
        moshi.adapter(AdInsertionType::class.java, emptySet(), "adType")
    /**
     * Holds csaiAdCuePointVast as a list of AdMetadata, while the sibling csaiAdCuePointVmap key
     * is read as a plain nullable string.
     */
    private val nullableListOfAdMetadataAdapter: JsonAdapter<List<AdMetadata>?> = moshi.adapter(
        Types.newParameterizedType(List::class.java, AdMetadata::class.java),
        emptySet(),
        "csaiAdCuePointVast",
    )
    /**
     * custom is free-form: the value type is Any, so each entry is whatever Moshi's adapter for
     * Any yields for that JSON value.
     */
    private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any?>?> = moshi.adapter(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
        emptySet(),
        "custom",
    )

    /**
     * Capacity 47 is the exact length of the result: 21 characters for "GeneratedJsonAdapter(", 25
     * for the class name and 1 for ")".
     */
    override fun toString(): String = buildString(47) {
        append("GeneratedJsonAdapter(").append("ContentAuthorizationToken").append(')')
    }

    /**
     * Deserializes the [reader]'s upcoming object into a new [ContentAuthorizationToken].
     *
     * Properties with default values that are absent from the payload are filled in through the
     * class's synthetic default-arguments constructor.
     *
     * @param reader The JSON payload to read from.
     *
     * @return the deserialized [ContentAuthorizationToken].
     */
    override fun fromJson(reader: JsonReader): ContentAuthorizationToken {
        // Every local starts null, so a key missing from the payload can be told apart from one
        // that was read; required keys are checked only when the object is built.
        var localContentID: String? = null
        var localContentURL: String? = null
        var localLicenseURL: String? = null
        var localLicenseTokens: List<LicenseToken>? = null
        var localMediaType: MediaType? = null
        var localDrmType: DrmType? = null
        var localLicenseProvider: LicenseProvider? = null
        var localRentalExpiryTimeMs: Long? = null
        var localHeartbeatFlag: Boolean? = null
        var localHeartbeatToken: String? = null
        var localHeartbeatFrequencyMs: Long? = null
        var localBlackoutUrl: String? = null
        var localBlackoutAction: BlackoutAction? = null
        var localSsaiEnabled: Boolean? = null
        var localAssetKey: String? = null
        var localContentSourceId: String? = null
        var localLiveStartTime: String? = null
        var localLiveEndTime: String? = null
        var localProgramId: String? = null
        var localProgramStartTime: String? = null
        var localProgramEndTime: String? = null
        // This starts at false rather than null because the default-arguments constructor takes a
        // primitive boolean here, and reflection cannot pass null into that slot. If pgmBlackout
        // is absent, bit 21 stays set and the constructor replaces this placeholder with the
        // declared default.
        var localProgramBlackout: Boolean? = false
        var localLivePlaybackMode: PlaybackMode? = null
        var localLiveEventType: String? = null
        var localPreSlateStartTime: String? = null
        var localPreSlateEndTime: String? = null
        var localPreSlateContentUrl: String? = null
        var localPostSlateStartTime: String? = null
        var localPostSlateEndTime: String? = null
        var localPostSlateContentUrl: String? = null
        var localLicenseRefreshToken: String? = null
        var localKeyframeMetadata: KeyframeMetadata? = null
        var localStreamID: String? = null
        var localBumperSegment: List<Promo>? = null
        var localAdType: AdInsertionType? = null
        var localSsaiAdProvider: String? = null
        var localCsaiAdProvider: String? = null
        var localCsaiAdCuePointVmap: String? = null
        var localCsaiAdCuePointVast: List<AdMetadata>? = null
        var localLive360Enabled: Boolean? = null
        var localLive360StartTime: String? = null
        var localLive360EndTime: String? = null
        var localLive360ContentId: String? = null
        var localPlaybackExpiryDuration: Long? = null
        var localCustom: Map<String, Any?>? = null
        // A cleared bit marks a defaulted parameter as read from the payload.
        var mask0 = -1
        // The second mask covers parameter indexes 32 and up, so index 33 (bumperSegment) maps to
        // bit 33 - 32 = 1 here. Both masks start at -1, with all bits set, which means every
        // defaulted parameter counts as absent until it is read.
        var mask1 = -1
        // Throws if the next token is not the start of an object.
        reader.beginObject()

        // Keys are handled in whatever order they arrive. A repeated key overwrites the earlier
        // local, and its mask bit stays cleared.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipName drops the unknown key and skipValue discards its whole value,
                    // including nested arrays or objects, so the next hasNext sees the following
                    // key. If the reader is set to fail on unknown names, skipName throws instead.
                    reader.skipValue()
                }

                // contentId has no mask bit and therefore no default. A JSON null throws here, and
                // a missing key is caught only when the object is built.
                0 -> localContentID = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "contentID",
                    "contentId",
                    reader,
                )

                1 -> localContentURL = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "contentURL",
                    "contentUrl",
                    reader,
                )

                2 -> {
                    // As with contentId, a null value throws here. licenseUrl does have a default,
                    // though, and its bit is cleared only after a non-null value has been stored.
                    localLicenseURL = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "licenseURL",
                        "licenseUrl",
                        reader,
                    )
                    // Clears bit 2, so -1 becomes 0xFFFFFFFB. Because this follows the null check,
                    // a cleared bit 2 guarantees that localLicenseURL is non-null, which the cast
                    // on the fast path relies on.
                    mask0 = mask0 and (1 shl 2).inv()
                }

                // A JSON null is kept as null rather than rejected. No mask bit is touched, so an
                // absent key and an explicit null both reach the constructor as null.
                3 -> localLicenseTokens = nullableListOfLicenseTokenAdapter.fromJson(reader)

                4 -> localMediaType = mediaTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "mediaType",
                    "mediaFormat",
                    reader,
                )

                5 -> {
                    localDrmType = drmTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "drmType",
                        "drm",
                        reader,
                    )
                    // Clears bit 5 (0x20), only after a non-null drm value was read.
                    mask0 = mask0 and (1 shl 5).inv()
                }

                // From here on, nullable keys without a mask bit just store whatever their
                // delegate returns, null included.
                6 -> localLicenseProvider = nullableLicenseProviderAdapter.fromJson(reader)

                7 -> localRentalExpiryTimeMs = nullableLongAdapter.fromJson(reader)

                8 -> localHeartbeatFlag = nullableBooleanAdapter.fromJson(reader)

                9 -> localHeartbeatToken = nullableStringAdapter.fromJson(reader)

                10 -> localHeartbeatFrequencyMs = nullableLongAdapter.fromJson(reader)

                11 -> localBlackoutUrl = nullableStringAdapter.fromJson(reader)

                12 -> localBlackoutAction = nullableBlackoutActionAdapter.fromJson(reader)

                13 -> localSsaiEnabled = nullableBooleanAdapter.fromJson(reader)

                14 -> localAssetKey = nullableStringAdapter.fromJson(reader)

                15 -> localContentSourceId = nullableStringAdapter.fromJson(reader)

                16 -> localLiveStartTime = nullableStringAdapter.fromJson(reader)

                17 -> localLiveEndTime = nullableStringAdapter.fromJson(reader)

                18 -> localProgramId = nullableStringAdapter.fromJson(reader)

                19 -> localProgramStartTime = nullableStringAdapter.fromJson(reader)

                20 -> localProgramEndTime = nullableStringAdapter.fromJson(reader)

                21 -> {
                    localProgramBlackout = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "programBlackout",
                        "pgmBlackout",
                        reader,
                    )
                    // Bit 21 is 0x200000. Clearing it makes the constructor use the value read
                    // instead of the false placeholder.
                    mask0 = mask0 and (1 shl 21).inv()
                }

                22 -> localLivePlaybackMode = nullablePlaybackModeAdapter.fromJson(reader)

                23 -> localLiveEventType = nullableStringAdapter.fromJson(reader)

                24 -> localPreSlateStartTime = nullableStringAdapter.fromJson(reader)

                25 -> localPreSlateEndTime = nullableStringAdapter.fromJson(reader)

                26 -> localPreSlateContentUrl = nullableStringAdapter.fromJson(reader)

                27 -> localPostSlateStartTime = nullableStringAdapter.fromJson(reader)

                28 -> localPostSlateEndTime = nullableStringAdapter.fromJson(reader)

                29 -> localPostSlateContentUrl = nullableStringAdapter.fromJson(reader)

                30 -> localLicenseRefreshToken = nullableStringAdapter.fromJson(reader)

                31 -> {
                    localKeyframeMetadata = nullableKeyframeMetadataAdapter.fromJson(reader)
                    // Bit 31 is the sign bit, so clearing it makes mask0 positive; that is why the
                    // all-present value begins with 0x7f. Unlike indexes 2, 5 and 21, the value
                    // may be null here, and an explicit JSON null still clears the bit, so null is
                    // passed instead of the default.
                    mask0 = mask0 and (1 shl 31).inv()
                }

                32 -> localStreamID = nullableStringAdapter.fromJson(reader)

                33 -> {
                    localBumperSegment = nullableListOfPromoAdapter.fromJson(reader)
                    // 1 shl 1 is 2, so mask1 becomes 0xFFFFFFFD. An explicit null bumperSegment
                    // likewise overrides its default with null.
                    mask1 = mask1 and (1 shl 1).inv()
                }

                34 -> localAdType = nullableAdInsertionTypeAdapter.fromJson(reader)

                35 -> localSsaiAdProvider = nullableStringAdapter.fromJson(reader)

                36 -> localCsaiAdProvider = nullableStringAdapter.fromJson(reader)

                37 -> localCsaiAdCuePointVmap = nullableStringAdapter.fromJson(reader)

                38 -> localCsaiAdCuePointVast = nullableListOfAdMetadataAdapter.fromJson(reader)

                39 -> localLive360Enabled = nullableBooleanAdapter.fromJson(reader)

                40 -> localLive360StartTime = nullableStringAdapter.fromJson(reader)

                41 -> localLive360EndTime = nullableStringAdapter.fromJson(reader)

                42 -> localLive360ContentId = nullableStringAdapter.fromJson(reader)

                43 -> localPlaybackExpiryDuration = nullableLongAdapter.fromJson(reader)

                // A JSON null leaves custom null; the map's entries are not checked.
                44 -> localCustom = nullableMapOfStringAnyAdapter.fromJson(reader)

            }
        }
        // Consumes the closing brace so the reader is positioned after this object before
        // construction starts.
        reader.endObject()

        // Every defaulted parameter was present, so the primary constructor can be used directly.
        if (mask0 == 0x7fdfffdb && mask1 == 0xfffffffd.toInt()) {
            // 0x7fdfffdb is -1 with bits 2, 5, 21 and 31 cleared (0xFFFFFFFF minus 0x4, 0x20,
            // 0x200000 and 0x80000000), and 0xfffffffd is -1 with bit 1 cleared. The casts on
            // licenseURL, drmType and programBlackout hold because those bits are cleared only
            // after non-null stores. The cast on custom changes only the static type, since
            // generic arguments are erased at runtime.
            return ContentAuthorizationToken(
                contentID = localContentID ?: throw Util.missingProperty(
                    "contentID",
                    "contentId",
                    reader,
                ),
                contentURL = localContentURL ?: throw Util.missingProperty(
                    "contentURL",
                    "contentUrl",
                    reader,
                ),
                licenseURL = localLicenseURL as String,
                licenseTokens = localLicenseTokens,
                mediaType = localMediaType ?: throw Util.missingProperty(
                    "mediaType",
                    "mediaFormat",
                    reader,
                ),
                drmType = localDrmType as DrmType,
                licenseProvider = localLicenseProvider,
                rentalExpiryTimeMs = localRentalExpiryTimeMs,
                heartbeatFlag = localHeartbeatFlag,
                heartbeatToken = localHeartbeatToken,
                heartbeatFrequencyMs = localHeartbeatFrequencyMs,
                blackoutUrl = localBlackoutUrl,
                blackoutAction = localBlackoutAction,
                ssaiEnabled = localSsaiEnabled,
                assetKey = localAssetKey,
                contentSourceId = localContentSourceId,
                liveStartTime = localLiveStartTime,
                liveEndTime = localLiveEndTime,
                programId = localProgramId,
                programStartTime = localProgramStartTime,
                programEndTime = localProgramEndTime,
                programBlackout = localProgramBlackout as Boolean,
                livePlaybackMode = localLivePlaybackMode,
                liveEventType = localLiveEventType,
                preSlateStartTime = localPreSlateStartTime,
                preSlateEndTime = localPreSlateEndTime,
                preSlateContentUrl = localPreSlateContentUrl,
                postSlateStartTime = localPostSlateStartTime,
                postSlateEndTime = localPostSlateEndTime,
                postSlateContentUrl = localPostSlateContentUrl,
                licenseRefreshToken = localLicenseRefreshToken,
                keyframeMetadata = localKeyframeMetadata,
                streamID = localStreamID,
                bumperSegment = localBumperSegment,
                adType = localAdType,
                ssaiAdProvider = localSsaiAdProvider,
                csaiAdProvider = localCsaiAdProvider,
                csaiAdCuePointVmap = localCsaiAdCuePointVmap,
                csaiAdCuePointVast = localCsaiAdCuePointVast,
                live360Enabled = localLive360Enabled,
                live360StartTime = localLive360StartTime,
                live360EndTime = localLive360EndTime,
                live360ContentId = localLive360ContentId,
                playbackExpiryDuration = localPlaybackExpiryDuration,
                custom = localCustom as Map<String, Any>?,
            )
        }

        // Reached when at least one defaulted key was absent. For example, a payload lacking only
        // "keyframe" leaves mask0 at 0xFFDFFFDB and mask1 at 0xFFFFFFFD, which fails the check
        // above. The type list must match the default-arguments constructor exactly: the 45
        // property types in order, then two Int masks (45 bits do not fit in one Int) and the
        // marker. A mismatch makes getDeclaredConstructor throw NoSuchMethodException. There is no
        // lock, so concurrent first calls may each do the lookup.
        val localConstructor: Constructor<ContentAuthorizationToken> = this.constructorRef
            ?: ContentAuthorizationToken::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                String::class.java,
                List::class.java,
                MediaType::class.java,
                DrmType::class.java,
                LicenseProvider::class.java,
                Long::class.javaObjectType,
                Boolean::class.javaObjectType,
                String::class.java,
                Long::class.javaObjectType,
                String::class.java,
                BlackoutAction::class.java,
                Boolean::class.javaObjectType,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                Boolean::class.javaPrimitiveType,
                PlaybackMode::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                KeyframeMetadata::class.java,
                String::class.java,
                List::class.java,
                AdInsertionType::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                List::class.java,
                Boolean::class.javaObjectType,
                String::class.java,
                String::class.java,
                String::class.java,
                Long::class.javaObjectType,
                Map::class.java,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { this.constructorRef = it }

        // Arguments follow the same order as the type list above. For each set mask bit, the
        // constructor discards the passed value and uses the default, so a null licenseURL or the
        // false placeholder has no effect. Required keys without defaults still throw
        // missingProperty first. Any exception thrown while constructing arrives wrapped in
        // InvocationTargetException.
        return localConstructor.newInstance(
            localContentID ?: throw Util.missingProperty(
                "contentID",
                "contentId",
                reader,
            ),
            localContentURL ?: throw Util.missingProperty(
                "contentURL",
                "contentUrl",
                reader,
            ),
            localLicenseURL,
            localLicenseTokens,
            localMediaType ?: throw Util.missingProperty(
                "mediaType",
                "mediaFormat",
                reader,
            ),
            localDrmType,
            localLicenseProvider,
            localRentalExpiryTimeMs,
            localHeartbeatFlag,
            localHeartbeatToken,
            localHeartbeatFrequencyMs,
            localBlackoutUrl,
            localBlackoutAction,
            localSsaiEnabled,
            localAssetKey,
            localContentSourceId,
            localLiveStartTime,
            localLiveEndTime,
            localProgramId,
            localProgramStartTime,
            localProgramEndTime,
            localProgramBlackout,
            localLivePlaybackMode,
            localLiveEventType,
            localPreSlateStartTime,
            localPreSlateEndTime,
            localPreSlateContentUrl,
            localPostSlateStartTime,
            localPostSlateEndTime,
            localPostSlateContentUrl,
            localLicenseRefreshToken,
            localKeyframeMetadata,
            localStreamID,
            localBumperSegment,
            localAdType,
            localSsaiAdProvider,
            localCsaiAdProvider,
            localCsaiAdCuePointVmap,
            localCsaiAdCuePointVast,
            localLive360Enabled,
            localLive360StartTime,
            localLive360EndTime,
            localLive360ContentId,
            localPlaybackExpiryDuration,
            localCustom,
            mask0,
            mask1,
            // DefaultConstructorMarker
            null,
        )
    }

    /**
     * Serializes the [ContentAuthorizationToken] as a JSON object into the [writer].
     *
     * @param writer The output writer
     * @param value_ The [ContentAuthorizationToken] to serialize.
     */
    override fun toJson(writer: JsonWriter, value_: ContentAuthorizationToken?) {
        // A null value_ is refused here; writing null requires the nullSafe wrapper named in the
        // message.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every property is written, in the order of the options table. Null values go through the
        // nullable delegates, and whether a name with a null value appears in the output depends
        // on the writer's serializeNulls setting.
        writer.beginObject()
        // These names must stay in step with the options table, or the output of toJson would not
        // read back into the same properties.
        writer.name("contentId")
        stringAdapter.toJson(writer, value_.contentID)
        writer.name("contentUrl")
        stringAdapter.toJson(writer, value_.contentURL)
        writer.name("licenseUrl")
        stringAdapter.toJson(writer, value_.licenseURL)
        // Written under the singular key that fromJson reads at index 3, even though the property
        // is a list named licenseTokens.
        writer.name("licenseToken")
        nullableListOfLicenseTokenAdapter.toJson(writer, value_.licenseTokens)
        writer.name("mediaFormat")
        mediaTypeAdapter.toJson(writer, value_.mediaType)
        writer.name("drm")
        drmTypeAdapter.toJson(writer, value_.drmType)
        writer.name("licenseProvider")
        nullableLicenseProviderAdapter.toJson(writer, value_.licenseProvider)
        writer.name("rentalExpiryTime")
        nullableLongAdapter.toJson(writer, value_.rentalExpiryTimeMs)
        writer.name("heartbeatFlag")
        nullableBooleanAdapter.toJson(writer, value_.heartbeatFlag)
        writer.name("heartbeatToken")
        nullableStringAdapter.toJson(writer, value_.heartbeatToken)
        writer.name("heartbeatFreq")
        nullableLongAdapter.toJson(writer, value_.heartbeatFrequencyMs)
        writer.name("blackoutUrl")
        nullableStringAdapter.toJson(writer, value_.blackoutUrl)
        writer.name("blackoutAction")
        nullableBlackoutActionAdapter.toJson(writer, value_.blackoutAction)
        writer.name("ssaiEnabled")
        nullableBooleanAdapter.toJson(writer, value_.ssaiEnabled)
        writer.name("assetKey")
        nullableStringAdapter.toJson(writer, value_.assetKey)
        // contentSourceId goes out as "cmsID", matching index 15 in the options table.
        writer.name("cmsID")
        nullableStringAdapter.toJson(writer, value_.contentSourceId)
        writer.name("liveStartTime")
        nullableStringAdapter.toJson(writer, value_.liveStartTime)
        writer.name("liveEndTime")
        nullableStringAdapter.toJson(writer, value_.liveEndTime)
        writer.name("pgmId")
        nullableStringAdapter.toJson(writer, value_.programId)
        writer.name("pgmStartTime")
        nullableStringAdapter.toJson(writer, value_.programStartTime)
        writer.name("pgmEndTime")
        nullableStringAdapter.toJson(writer, value_.programEndTime)
        // programBlackout is non-null, so it is always written as true or false.
        writer.name("pgmBlackout")
        booleanAdapter.toJson(writer, value_.programBlackout)
        writer.name("livePlaybackMode")
        nullablePlaybackModeAdapter.toJson(writer, value_.livePlaybackMode)
        writer.name("liveEventType")
        nullableStringAdapter.toJson(writer, value_.liveEventType)
        writer.name("preSlateStartTime")
        nullableStringAdapter.toJson(writer, value_.preSlateStartTime)
        writer.name("preSlateEndTime")
        nullableStringAdapter.toJson(writer, value_.preSlateEndTime)
        writer.name("preSlateContentUrl")
        nullableStringAdapter.toJson(writer, value_.preSlateContentUrl)
        writer.name("postSlateStartTime")
        nullableStringAdapter.toJson(writer, value_.postSlateStartTime)
        writer.name("postSlateEndTime")
        nullableStringAdapter.toJson(writer, value_.postSlateEndTime)
        writer.name("postSlateContentUrl")
        nullableStringAdapter.toJson(writer, value_.postSlateContentUrl)
        writer.name("licenseRefreshToken")
        nullableStringAdapter.toJson(writer, value_.licenseRefreshToken)
        // keyframeMetadata is written under "keyframe"; a null value here reads back as an
        // explicit null, not as the default.
        writer.name("keyframe")
        nullableKeyframeMetadataAdapter.toJson(writer, value_.keyframeMetadata)
        writer.name("streamId")
        nullableStringAdapter.toJson(writer, value_.streamID)
        writer.name("bumperSegment")
        nullableListOfPromoAdapter.toJson(writer, value_.bumperSegment)
        writer.name("adType")
        nullableAdInsertionTypeAdapter.toJson(writer, value_.adType)
        writer.name("ssaiAdProvider")
        nullableStringAdapter.toJson(writer, value_.ssaiAdProvider)
        writer.name("csaiAdProvider")
        nullableStringAdapter.toJson(writer, value_.csaiAdProvider)
        writer.name("csaiAdCuePointVmap")
        nullableStringAdapter.toJson(writer, value_.csaiAdCuePointVmap)
        writer.name("csaiAdCuePointVast")
        nullableListOfAdMetadataAdapter.toJson(writer, value_.csaiAdCuePointVast)
        writer.name("live360Enabled")
        nullableBooleanAdapter.toJson(writer, value_.live360Enabled)
        writer.name("live360StartTime")
        nullableStringAdapter.toJson(writer, value_.live360StartTime)
        writer.name("live360EndTime")
        nullableStringAdapter.toJson(writer, value_.live360EndTime)
        writer.name("live360ContentId")
        nullableStringAdapter.toJson(writer, value_.live360ContentId)
        // playbackExpiryDuration maps to "playbackDuration", the same key that fromJson reads at
        // index 43.
        writer.name("playbackDuration")
        nullableLongAdapter.toJson(writer, value_.playbackExpiryDuration)
        writer.name("custom")
        nullableMapOfStringAnyAdapter.toJson(writer, value_.custom)
        // Closes the object opened by beginObject, so the writer is left ready for the next value.
        writer.endObject()
    }
}
