/*
 * Parses a VAST XML string into a VASTAdBuilder in one synchronous pass, then reports either the
 * built ad or an Error through the callback. Each parseXTag method runs the same loop: advance one
 * event, hand recognized child start tags to a deeper parser, skip any other element whole with
 * maybeSkipTag, and stop on the element's own end tag. Every handler returns with the parser on
 * the end tag of the element it was given, so the caller's next call to next() steps past it. The
 * builder is filled in document order, while companions and media files each get their own
 * builder, which is built and added once that element is read.
 */
package com.ixletor.vstb7.util

import androidx.media3.common.util.XmlPullParserUtil.getAttributeValue
import androidx.media3.common.util.XmlPullParserUtil.isEndTag
import androidx.media3.common.util.XmlPullParserUtil.isStartTag
import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.error.Error
import java.io.ByteArrayInputStream
import java.io.InputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

internal object VASTAdParser {

    /**
     * Reports through callback.complete with null and an Error when anything inside the try
     * throws, otherwise with the built ad and null. Malformed XML, a missing required value caught
     * by checkNotNull and a non-numeric size attribute all land in the catch, so one bad field
     * fails the whole document.
     */
    fun parse(vastXML: String, callback: Callback<VASTAd, Error>) {
        var mediaError: Error?

        val adBuilder: VASTAdBuilder = VASTAdBuilder()

        // Kotlin's toByteArray() encodes as UTF-8, and setInput is told UTF-8 so the parser reads
        // the bytes that way whatever encoding the XML declaration names.
        val inputStream: InputStream = ByteArrayInputStream(vastXML.toByteArray())

        try{
            val xpp: XmlPullParser = (XmlPullParserFactory.newInstance()).newPullParser()
            // With namespace processing off, a prefixed element keeps its prefix in its name, so
            // only unprefixed tags match the plain names checked below.
            xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            xpp.setInput(inputStream, "UTF-8")
            defaultVASTLogger.trace { "VAST document parsing START" }
            // The first event must be a start tag named VAST; otherwise the thrown exception
            // becomes the Error passed to the callback.
            if((XmlPullParser.START_TAG != xpp.next()) ||
                !("VAST".equals(xpp.getName()))) {
                throw XmlPullParserException("Input Stream does not contain a valid VAST XML: " + vastXML)
            }


            // The version is only logged; it is null when the attribute is absent.
            val vastVersion = xpp.getAttributeValue(null, "version")
            defaultVASTLogger.trace { "VAST specification version: ${vastVersion}" }

            // The do-while steps off the VAST start tag first, then dispatches each child until
            // the VAST end tag is reached.
            do{
                xpp.next()
                if(isStartTag(xpp, "Ad")) {
                    parseAdTag(xpp, adBuilder)
                }
                else if(isStartTag(xpp, "Error")) {
                    parseErrorTag(xpp, adBuilder)
                }
                else {
                    maybeSkipTag(xpp)
                }
            }while(!isEndTag(xpp, "VAST"))
            // A null error is what selects the success branch below.
            mediaError = null
        } catch(exception: Exception) {
            val errorString = exception.message
            defaultVASTLogger.trace { "VAST document parsing error: $errorString" }
            // An exception with no message still yields an Error, using a fallback text.
            mediaError = Error.create(265986, errorString ?: "Unknown Error Occurred")
        }

        if(mediaError != null) {
            callback.complete(null, mediaError)
        }
        else {
            callback.complete(adBuilder.build(), null)
        }
    }


    /**
     * Reads InLine and Wrapper children; since unknown elements are skipped whole, the only Ad end
     * tag the loop can meet is this element's own.
     */
    private fun parseAdTag(xpp: XmlPullParser, adBuilder: VASTAdBuilder) {

        do{
            xpp.next()
            if(isStartTag(xpp, "InLine")) {
                parseInlineTag(xpp, adBuilder)
            }
            else if(isStartTag(xpp, "Wrapper")) {
                parseWrapperTag(xpp, adBuilder)
            }
            else {
                maybeSkipTag(xpp)
            }
        }while(!isEndTag(xpp, "Ad"))

    }

    /**
     * Fills the two macros in the error URI with fixed values before storing it, so
     * "e?d=[TD_DURATION]&c=[ERRORCODE]" becomes "e?d=0&c=202"; String.replace changes every
     * occurrence.
     */
    internal fun parseErrorTag(xpp: XmlPullParser, adBuilder: VASTAdBuilder) {

        var errorURI = checkNotNull(getText(xpp))
        errorURI = errorURI.replace("[TD_DURATION]", "0")
        errorURI = errorURI.replace("[ERRORCODE]", "202")

        adBuilder.errorURI(errorURI)
    }

    /**
     * Reads AdTitle, Impression and Creatives; each Impression found is added, so several tags
     * give several tracking URLs.
     */
    private fun parseInlineTag(xpp: XmlPullParser, adBuilder: VASTAdBuilder) {

        do{
            xpp.next()
            if(isStartTag(xpp, "AdTitle")) {
                adBuilder.adTitle(checkNotNull(getText(xpp)))
            }
            else if(isStartTag(xpp, "Impression")) {
                parseImpressionTag(xpp, adBuilder)
            }
            else if(isStartTag(xpp, "Creatives")) {
                parseCreativesTag(xpp, adBuilder)
            }
            else {
                maybeSkipTag(xpp)
            }
        }while(!isEndTag(xpp, "InLine"))

    }

    private fun parseImpressionTag(xpp: XmlPullParser, adBuilder: VASTAdBuilder) {

        adBuilder.addImpressionTrackingURL(checkNotNull(getText(xpp)))

    }

    private fun parseCreativesTag(xpp: XmlPullParser, adBuilder: VASTAdBuilder) {

        do{
            xpp.next()
            if(isStartTag(xpp, "Creative")) {
                parseCreativeTag(xpp, adBuilder)
            }
            else {
                maybeSkipTag(xpp)
            }
        }while(!isEndTag(xpp, "Creatives"))

    }

    private fun parseCreativeTag(xpp: XmlPullParser, adBuilder: VASTAdBuilder) {

        do{
            xpp.next()
            if(isStartTag(xpp, "Linear")) {
                parseLinearTag(xpp, adBuilder)
            }
            else if(isStartTag(xpp, "CompanionAds")) {
                parseCompanionAdsTag(xpp, adBuilder)
            }
            else {
                maybeSkipTag(xpp)
            }
        }while(!isEndTag(xpp, "Creative"))
    }

    private fun parseLinearTag(xpp: XmlPullParser, adBuilder: VASTAdBuilder) {

        do{
            xpp.next()
            if(isStartTag(xpp, "Duration")) {
                adBuilder.videoDuration(checkNotNull(getText(xpp)))
            }
            else if(isStartTag(xpp, "MediaFiles")) {
                parseMediaFilesTag(xpp, adBuilder)
            }
            else if(isStartTag(xpp, "VideoClicks")) {
                parseVideoClicksTag(xpp, adBuilder)
            }
            else {
                maybeSkipTag(xpp)
            }
        }while(!isEndTag(xpp, "Linear"))

    }

    /**
     * A wrapper yields only its impressions and the VASTAdTagURI; the referenced document is
     * stored, not fetched here.
     */
    private fun parseWrapperTag(xpp: XmlPullParser, adBuilder: VASTAdBuilder) {

        do{
            xpp.next()
            if(isStartTag(xpp, "Impression")) {
                parseImpressionTag(xpp, adBuilder)
            }
            else if(isStartTag(xpp, "VASTAdTagURI")) {
                parseVASTAdTagURITag(xpp, adBuilder)
            }
            else {
                maybeSkipTag(xpp)
            }
        }while(!isEndTag(xpp, "Wrapper"))
    }

    private fun parseVASTAdTagURITag(xpp: XmlPullParser, adBuilder: VASTAdBuilder) {

        adBuilder.vastAdTagURL(checkNotNull(getText(xpp)))

    }

    /**
     * Each Companion start tag gets a fresh builder, filled first from its attributes and then
     * from its children.
     */
    private fun parseCompanionAdsTag(xpp: XmlPullParser, adBuilder: VASTAdBuilder) {

        do{
            xpp.next()
            if(isStartTag(xpp, "Companion")) {
                val companionBuilder = VASTCompanionBuilder()
                // Width and height are required: a missing or non-numeric value throws and fails
                // the whole parse.
                companionBuilder.companionWidth(getIntAttributeValue(xpp, "width"))
                companionBuilder.companionHeight(getIntAttributeValue(xpp, "height"))

                // apiFramework is optional and is passed on only when present.
                var apiFramework = getAttributeValue(xpp, "apiFramework")
                if(apiFramework != null) {
                    companionBuilder.companionAPIFramework(apiFramework)
                }

                parseCompanionTag(xpp, companionBuilder, adBuilder)
            }
            else {
                maybeSkipTag(xpp)
            }
        }while(!isEndTag(xpp, "CompanionAds"))

    }

    /**
     * Every resource kind goes to the same companionResourceURI setter, so which one is kept when
     * several appear depends on that builder.
     */
    private fun parseCompanionTag(xpp: XmlPullParser, companionBuilder: VASTCompanionBuilder, adBuilder: VASTAdBuilder) {

        do{
            xpp.next()
            if(isStartTag(xpp, "IFrameResource")) {
                parseIFrameResourceTag(xpp, companionBuilder)
            }
            else if(isStartTag(xpp, "HTMLResource")) {
                parseHTMLResourceTag(xpp, companionBuilder)
            }
            else if(isStartTag(xpp, "StaticResource")) {
                parseStaticResourceTag(xpp, companionBuilder)
            }
            else if(isStartTag(xpp, "AltText")) {
                parseAltTextTag(xpp, companionBuilder)
            }
            else if(isStartTag(xpp, "CompanionClickThrough")) {
                parseCompanionClickThroughTag(xpp, companionBuilder)
            }
            else if(isStartTag(xpp, "CompanionClickTracking")) {
                parseCompanionClickTrackingTag(xpp, companionBuilder)
            }
            else {
                maybeSkipTag(xpp)
            }
        }while(!isEndTag(xpp, "Companion"))

        // The companion is added only after its end tag, once all of its children are read.
        adBuilder.addCompanion(companionBuilder.build())

    }

    /**
     * Swaps the format parameter in the text, so "a?fmt=iframe&w=300" becomes
     * "a?fmt=htmlpage&w=300".
     */
    private fun parseIFrameResourceTag(xpp: XmlPullParser, companionBuilder: VASTCompanionBuilder) {

        //change format from iframe to htmlpage
        companionBuilder.companionResourceURI(checkNotNull(getText(xpp)).replace("fmt=iframe", "fmt=htmlpage"))

    }

    private fun parseHTMLResourceTag(xpp: XmlPullParser, companionBuilder: VASTCompanionBuilder) {

        companionBuilder.companionResourceURI(checkNotNull(getText(xpp)))

    }

    private fun parseStaticResourceTag(xpp: XmlPullParser, companionBuilder: VASTCompanionBuilder) {

        companionBuilder.companionResourceURI(checkNotNull(getText(xpp)))

    }

    private fun parseAltTextTag(xpp: XmlPullParser, companionBuilder: VASTCompanionBuilder) {

        companionBuilder.companionAltText(checkNotNull(getText(xpp)))

    }

    private fun parseCompanionClickThroughTag(xpp: XmlPullParser, companionBuilder: VASTCompanionBuilder) {

        companionBuilder.companionClickThroughURL(checkNotNull(getText(xpp)))

    }

    private fun parseCompanionClickTrackingTag(xpp: XmlPullParser, companionBuilder: VASTCompanionBuilder) {

        companionBuilder.companionClickTrackingURL(checkNotNull(getText(xpp)))

    }

    private fun parseMediaFilesTag(xpp: XmlPullParser, adBuilder: VASTAdBuilder) {

        do{
            xpp.next()
            if(isStartTag(xpp, "MediaFile")) {
                parseMediaFileTag(xpp, adBuilder)
            }
            else {
                maybeSkipTag(xpp)
            }
        }while(!isEndTag(xpp, "MediaFiles"))

    }

    /**
     * Builds one media file from its attributes and text; only video and audio MIME types produce
     * an entry.
     */
    private fun parseMediaFileTag(xpp: XmlPullParser, adBuilder: VASTAdBuilder) {
        val mediaFileBuilder = VASTMediaFileBuilder()
        // The type attribute is required; a missing one throws and fails the whole parse.
        val mimeType = checkNotNull(getAttributeValue(xpp, "type"))
        mediaFileBuilder.videoMimeType(mimeType)

        // Video files need width and height, audio files get no dimensions, and any other type is
        // skipped.
        if (mimeType.startsWith("video")) {
            mediaFileBuilder.videoWidth(getIntAttributeValue(xpp, "width"))
            mediaFileBuilder.videoHeight(getIntAttributeValue(xpp, "height"))
        }
        else if (!mimeType.startsWith("audio")) {
            defaultVASTLogger.trace { "Unsupported MIME type: $mimeType" }
            // Moving to the end tag leaves the parser where every handler ends, so the MediaFiles
            // loop resumes after this element without adding it.
            maybeSkipTag(xpp)
            return
        }
        // delivery is required for both video and audio entries.
        val deliveryProtocol = checkNotNull(getAttributeValue(xpp, "delivery"))
        mediaFileBuilder.videoDeliveryProtocol(deliveryProtocol)

        val videoMediaFileURL = checkNotNull(getText(xpp))
        mediaFileBuilder.videoMediaFileURL(videoMediaFileURL)

        adBuilder.addMediaFile(mediaFileBuilder.build())
    }

    /**
     * ClickThrough is set through a single setter, while each ClickTracking is added, so several
     * are kept.
     */
    private fun parseVideoClicksTag(xpp: XmlPullParser, adBuilder: VASTAdBuilder) {

        do{
            xpp.next()
            if(isStartTag(xpp, "ClickThrough")) {
                adBuilder.videoClickThroughURL(checkNotNull(getText(xpp)))
            }
            else if(isStartTag(xpp, "ClickTracking")) {
                parseClickTrackingTag(xpp, adBuilder)
            }
            else {
                maybeSkipTag(xpp)
            }
        }while(!isEndTag(xpp, "VideoClicks"))

    }

    private fun parseClickTrackingTag(xpp: XmlPullParser, adBuilder: VASTAdBuilder) {
        adBuilder.addVideoClickTrackingURL(checkNotNull(getText(xpp)))
    }

}

/**
 * The text of the element the parser is on, trimmed; the parser is left on its end tag.
 */
private fun getText(xpp: XmlPullParser): String? = xpp.nextText()?.trim()

/**
 * The attribute as an Int; throws NumberFormatException when it is missing or not a number.
 */
private fun getIntAttributeValue(xpp: XmlPullParser, attributeName: String): Int =
    checkNotNull(getAttributeValue(xpp, attributeName)) { "Missing attribute $attributeName" }.trim().toInt()

/**
 * On a start tag, moves the parser to the matching end tag, past any nested elements.
 */
private fun maybeSkipTag(xpp: XmlPullParser) {
    // Does nothing on text or end-tag events, so the parsing loops can call it on any event they
    // don't handle.
    if (!isStartTag(xpp)) return
    // For "<a><b/></a>" starting on a: b raises depth to 2, its end tag drops it to 1, and a's end
    // tag drops it to 0, stopping on a's end tag.
    var depth = 1
    while (depth != 0) {
        when (xpp.next()) {
            XmlPullParser.START_TAG -> depth++
            XmlPullParser.END_TAG -> depth--
            XmlPullParser.END_DOCUMENT -> throw XmlPullParserException("Unexpected end of document")
        }
    }
}
