/*
 * Reads and writes CustomEventBlacklistFilter as JSON with Moshi, going through a list-of-strings
 * adapter for the single field. A bit mask records whether the key was seen. When the key was
 * seen, the primary constructor is called. When it was not, the Kotlin default-argument
 * constructor is looked up by reflection, cached, and called so that the default empty list
 * applies.
 */
package com.ixletor.vstb7.analytics.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class CustomEventBlacklistFilterJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<CustomEventBlacklistFilter>() {
    /**
     * Index 0 of these options is the only known key; selectName returns -1 for any other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("black_listed_custom_events")

    private val listOfStringAdapter: JsonAdapter<List<String>> = moshi.adapter(Types.newParameterizedType(MutableList::class.java,
        String::class.java), emptySet(), "blackListedCustomEvents")

    public override fun toString(): String = buildString(48) {
        append("GeneratedJsonAdapter(").append("CustomEventBlacklistFilter").append(')')
    }

    public override fun fromJson(reader: JsonReader): CustomEventBlacklistFilter {
        var blackListedCustomEvents: List<String>? = null
        // Each bit set means "use the default" for that parameter; all bits start set because the
        // key has not been seen yet.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null throws a JsonDataException instead of falling back to
                    // the default list.
                    blackListedCustomEvents = listOfStringAdapter.fromJson( reader) ?: throw
                        Util.unexpectedNull("blackListedCustomEvents",
                        "black_listed_custom_events", reader)
                    // Clears bit 0 once the key is read, for example -1 becomes 0xfffffffe.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The mask equals 0xfffffffe only if the key was read, so the non-null assertion cannot
        // fail here.
        return if (mask0 == 0xfffffffe.toInt()) {
            CustomEventBlacklistFilter(
                blackListedCustomEvents = blackListedCustomEvents!!
            )
        } else {
            // This path is taken when the key was absent; the synthetic constructor takes the
            // list, the mask and a marker, and bit 0 makes it ignore the null list.
            val localConstructor: Constructor<CustomEventBlacklistFilter> =
                this.constructorRef ?:
            CustomEventBlacklistFilter::class.java.getDeclaredConstructor(List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            // The null passed for the list is ignored because bit 0 of mask0 is still set.
            localConstructor.newInstance(blackListedCustomEvents, mask0, null)
        }
    }

    public override fun toJson(writer: JsonWriter, value_: CustomEventBlacklistFilter?) {
        if (value_ == null) {
            // Writing a null filter fails; callers must wrap the adapter with nullSafe.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("black_listed_custom_events")
        listOfStringAdapter.toJson(writer, value_.blackListedCustomEvents)
        writer.endObject()
    }

    /**
     * Volatile so the constructor cached by one thread is seen by others; a race only repeats the
     * lookup.
     */
    @Volatile
    private var constructorRef: Constructor<CustomEventBlacklistFilter>? = null
}
