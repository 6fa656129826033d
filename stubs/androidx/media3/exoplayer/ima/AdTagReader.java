// Stand-in for media3-exoplayer-ima (not served; an ad service): reads a VAST or VMAP-like ad tag into ad
// breaks. A VMAP document lists <AdBreak timeOffset="start|end|HH:MM:SS.mmm"> elements holding VAST ads
// inline or an <AdTagURI> to fetch (a break whose tag can't be read is left out); a bare VAST document
// is one pre-roll break. Each <Ad> is read from its
// <AdSystem>, <AdTitle>, <Description>, <Advertiser>, <Survey>, <Creative id adId>, <Linear skipoffset>,
// <Duration> and first <MediaFile>; an ad without a media file is left out.
package androidx.media3.exoplayer.ima;

import android.util.Xml;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsLoader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class AdTagReader {

    /** An ad break: its content time offset in seconds (-1 for a post-roll), its ads and their media. */
    static final class AdBreak {
        final double timeOffset;
        final List<Ad> ads = new ArrayList<>();
        final List<String> mediaUrls = new ArrayList<>();

        AdBreak(double timeOffset) {
            this.timeOffset = timeOffset;
        }
    }

    private static final class AdFields {
        String id, adSystem, title, description, advertiser, survey, creativeId, creativeAdId, mediaUrl;
        double duration, skipOffset = -1;
    }

    private AdTagReader() {
    }

    /** The breaks of the ad tag at url, in play order, post-roll last; throws AdError when it can't be read. */
    static List<AdBreak> read(String url) throws AdError {
        List<AdBreak> breaks = new ArrayList<>();
        List<List<AdFields>> fields = new ArrayList<>();
        try {
            parse(url, breaks, fields, null);
        } catch (SocketTimeoutException e) {
            throw new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.VAST_LOAD_TIMEOUT, "Ad tag " + url + " timed out");
        } catch (IOException e) {
            throw new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.UNKNOWN_ERROR, "Ad tag " + url + " failed: " + e.getMessage());
        } catch (XmlPullParserException | NumberFormatException e) {
            throw new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.VAST_MALFORMED_RESPONSE, "Ad tag " + url + " is malformed: " + e.getMessage());
        }
        for (int b = 0; b < breaks.size(); b++) {
            AdBreak adBreak = breaks.get(b);
            List<AdFields> ads = new ArrayList<>();
            for (AdFields ad : fields.get(b)) if (ad.mediaUrl != null) ads.add(ad);
            double maxDuration = 0;
            for (AdFields ad : ads) maxDuration += ad.duration;
            for (int a = 0; a < ads.size(); a++) {
                AdFields ad = ads.get(a);
                AdPodInfo podInfo = new AdPodInfo(a + 1, maxDuration, adBreak.timeOffset < 0 ? -1 : b, adBreak.timeOffset, ads.size());
                adBreak.ads.add(new Ad(ad.id, ad.adSystem, ad.creativeId, ad.creativeAdId, ad.title, ad.description,
                        ad.advertiser, ad.survey, ad.duration, ad.skipOffset, podInfo));
                adBreak.mediaUrls.add(ad.mediaUrl);
            }
        }
        breaks.removeIf(adBreak -> adBreak.ads.isEmpty());
        if (breaks.isEmpty()) {
            throw new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.VAST_NO_ADS_AFTER_WRAPPER, "Ad tag " + url + " has no ads");
        }
        breaks.sort(Comparator.comparingDouble(adBreak -> adBreak.timeOffset < 0 ? Double.MAX_VALUE : adBreak.timeOffset));
        return breaks;
    }

    /** Adds the breaks of the document at url; the ads of a nested VAST document go to into. */
    private static void parse(String url, List<AdBreak> breaks, List<List<AdFields>> fields, List<AdFields> into)
            throws IOException, XmlPullParserException, AdError {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(AdsLoader.fetch(url)));
        List<AdFields> ads = into;
        AdFields ad = null;
        boolean root = true;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) continue;
            String name = parser.getName().substring(parser.getName().indexOf(':') + 1);
            if (root && !name.equals("VMAP") && !name.equals("VAST")) {
                throw new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.UNKNOWN_AD_RESPONSE,
                        "Ad tag " + url + " is neither VAST nor VMAP but " + name);
            }
            root = false;
            switch (name) {
                case "AdBreak":
                    String offset = attribute(parser, "timeOffset");
                    double timeOffset = "start".equals(offset) ? 0 : "end".equals(offset) ? -1 : seconds(offset);
                    breaks.add(new AdBreak(timeOffset));
                    fields.add(ads = new ArrayList<>());
                    break;
                case "AdTagURI":
                    String adTagUri = parser.nextText().trim();
                    try {
                        parse(adTagUri, breaks, fields, ads);
                    } catch (IOException | XmlPullParserException | AdError e) {
                        // A break whose own tag can't be read is left out; the others still play.
                    }
                    break;
                case "Ad":
                    if (ads == null) {
                        breaks.add(new AdBreak(0));
                        fields.add(ads = new ArrayList<>());
                    }
                    ad = new AdFields();
                    ad.id = attribute(parser, "id");
                    ads.add(ad);
                    break;
                case "AdSystem": if (ad != null) ad.adSystem = parser.nextText().trim(); break;
                case "AdTitle": if (ad != null) ad.title = parser.nextText().trim(); break;
                case "Description": if (ad != null) ad.description = parser.nextText().trim(); break;
                case "Advertiser": if (ad != null) ad.advertiser = parser.nextText().trim(); break;
                case "Survey": if (ad != null) ad.survey = parser.nextText().trim(); break;
                case "Creative":
                    if (ad != null) {
                        ad.creativeId = attribute(parser, "id");
                        ad.creativeAdId = attribute(parser, "adId");
                    }
                    break;
                case "Linear":
                    String skipOffset = attribute(parser, "skipoffset");
                    if (ad != null && skipOffset != null) ad.skipOffset = seconds(skipOffset);
                    break;
                case "Duration": if (ad != null) ad.duration = seconds(parser.nextText()); break;
                case "MediaFile": if (ad != null && ad.mediaUrl == null) ad.mediaUrl = parser.nextText().trim(); break;
                default: break;
            }
        }
    }

    private static String attribute(XmlPullParser parser, String name) {
        return parser.getAttributeValue(null, name);
    }

    /** "HH:MM:SS" or "HH:MM:SS.mmm" in seconds. */
    private static double seconds(String time) {
        String[] parts = time.trim().split(":");
        if (parts.length != 3) throw new NumberFormatException("not a time: " + time);
        return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Double.parseDouble(parts[2]);
    }
}
