/*
 * Converts GeoLocation to and from a JSON object with Moshi's streaming reader and writer. The
 * constructor takes one nullable adapter each for String, Double and Boolean from the given Moshi,
 * and both directions pass every property through the adapter of its type. Reading matches each
 * key by index against a fixed name table and builds the object after the closing brace. Writing
 * emits the same seventeen keys in the table's order.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class GeoLocationJsonAdapter(
    moshi: Moshi
) : JsonAdapter<GeoLocation>() {
    /**
     * The position of each name here is the index selectName returns, so this order must stay in
     * step with the branches in fromJson; inserting a name shifts every later index.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(*arrayOf("continent", "continentName", "country", "countryName", "region", "regionName", "city", "district", "zip", "lat", "lon", "timeZone", "isp", "mobile", "proxy", "hosting", "zone"))
    /**
     * One instance serves all twelve String properties; "continent" is only the property name
     * handed to Moshi with the lookup.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet<Annotation>(), "continent")
    private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType, emptySet<Annotation>(), "lat")
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType, emptySet<Annotation>(), "mobile")

    /**
     * Capacity 33 is the exact length of the result: 21 characters for "GeneratedJsonAdapter(", 11
     * for "GeoLocation" and 1 for ')'.
     */
    override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("GeoLocation").append(')')
    }

    /**
     * Keys absent from the input leave their local at null and no property is required, so an
     * empty object yields a GeoLocation with every field null.
     */
    override fun fromJson(reader: JsonReader): GeoLocation {
        var continent: String? = null
        var continentName: String? = null
        var country: String? = null
        var countryName: String? = null
        var region: String? = null
        var regionName: String? = null
        var city: String? = null
        var district: String? = null
        var zip: String? = null
        var lat: Double? = null
        var lon: Double? = null
        var timeZone: String? = null
        var isp: String? = null
        var mobile: Boolean? = null
        var proxy: Boolean? = null
        var hosting: Boolean? = null
        var zone: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the key's index in options, or -1 when the key is not in the
            // table; a repeated key overwrites the earlier value.
            when (reader.selectName(this.options)) {
                0 -> continent = this.nullableStringAdapter.fromJson(reader)
                1 -> continentName = this.nullableStringAdapter.fromJson(reader)
                2 -> country = this.nullableStringAdapter.fromJson(reader)
                3 -> countryName = this.nullableStringAdapter.fromJson(reader)
                4 -> region = this.nullableStringAdapter.fromJson(reader)
                5 -> regionName = this.nullableStringAdapter.fromJson(reader)
                6 -> city = this.nullableStringAdapter.fromJson(reader)
                7 -> district = this.nullableStringAdapter.fromJson(reader)
                8 -> zip = this.nullableStringAdapter.fromJson(reader)
                9 -> lat = this.nullableDoubleAdapter.fromJson(reader)
                10 -> lon = this.nullableDoubleAdapter.fromJson(reader)
                11 -> timeZone = this.nullableStringAdapter.fromJson(reader)
                12 -> isp = this.nullableStringAdapter.fromJson(reader)
                13 -> mobile = this.nullableBooleanAdapter.fromJson(reader)
                14 -> proxy = this.nullableBooleanAdapter.fromJson(reader)
                15 -> hosting = this.nullableBooleanAdapter.fromJson(reader)
                16 -> zone = this.nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both skips are needed: skipName drops the unmatched key and skipValue then
                    // discards its whole value, nested objects or arrays included, so the loop
                    // resumes at the next key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return GeoLocation(
            continent = continent,
            continentName = continentName,
            country = country,
            countryName = countryName,
            region = region,
            regionName = regionName,
            city = city,
            district = district,
            zip = zip,
            lat = lat,
            lon = lon,
            timeZone = timeZone,
            isp = isp,
            mobile = mobile,
            proxy = proxy,
            hosting = hosting,
            zone = zone
        )
    }

    /**
     * Null property values still go to the typed adapters; whether their keys appear in the output
     * depends on the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: GeoLocation?) {
        // A null root value is rejected instead of being written as JSON null; callers that need
        // null wrap the adapter with nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("continent")
        this.nullableStringAdapter.toJson(writer, value_.continent)
        writer.name("continentName")
        this.nullableStringAdapter.toJson(writer, value_.continentName)
        writer.name("country")
        this.nullableStringAdapter.toJson(writer, value_.country)
        writer.name("countryName")
        this.nullableStringAdapter.toJson(writer, value_.countryName)
        writer.name("region")
        this.nullableStringAdapter.toJson(writer, value_.region)
        writer.name("regionName")
        this.nullableStringAdapter.toJson(writer, value_.regionName)
        writer.name("city")
        this.nullableStringAdapter.toJson(writer, value_.city)
        writer.name("district")
        this.nullableStringAdapter.toJson(writer, value_.district)
        writer.name("zip")
        this.nullableStringAdapter.toJson(writer, value_.zip)
        writer.name("lat")
        this.nullableDoubleAdapter.toJson(writer, value_.lat)
        writer.name("lon")
        this.nullableDoubleAdapter.toJson(writer, value_.lon)
        writer.name("timeZone")
        this.nullableStringAdapter.toJson(writer, value_.timeZone)
        writer.name("isp")
        this.nullableStringAdapter.toJson(writer, value_.isp)
        writer.name("mobile")
        this.nullableBooleanAdapter.toJson(writer, value_.mobile)
        writer.name("proxy")
        this.nullableBooleanAdapter.toJson(writer, value_.proxy)
        writer.name("hosting")
        this.nullableBooleanAdapter.toJson(writer, value_.hosting)
        writer.name("zone")
        this.nullableStringAdapter.toJson(writer, value_.zone)
        writer.endObject()
    }
}
