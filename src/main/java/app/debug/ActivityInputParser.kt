/*
 * Reads a launch intent into the location id, date, time, live flag and default-input flag that
 * the parser inherits from ItemRecord. parseIntent first takes the location id from the
 * "locationId" extra. For a VIEW action it then tries a JSON link body, and after that the
 * location_id query of an http weather URL. File and content links that are not web URLs are
 * passed to parseUri instead. Notification categories then log analytics events and may rewrite
 * the id to "#home". Date, time and live come from extras, and the default-input flag is worked
 * out last because it depends on all of them.
 */
package app.debug

import analytics.Analytics
import android.content.Intent
import android.net.Uri
import tasks.ItemRecord
import content.ContentTypes
import time.TimeUtil
import java.util.regex.Pattern
import jsonutil.JsonUtil
import location.LocationIds
import org.json.JSONException
import org.json.JSONObject
import platform.AppLog
import rs.core.file.UrlUtil
import services.AppServices
import yo.activity.YoActivityInputException

/**
 * Fills the inherited ItemRecord fields (locationId, date, time, live, isDefaultInput) from a launch
 * intent.
 */
class ActivityInputParser : ItemRecord() {

    /**
     * Overwrites locationId, date, time, live and isDefaultInput on every call, so it must run
     * before those fields are read. YoActivityInputException is thrown only for a content URI
     * whose type cannot be detected; a malformed id raises IllegalStateException instead.
     */
    @Throws(YoActivityInputException::class)
    fun parseIntent(intent: Intent) {
        val action = intent.action
        // A var because web URLs are set to null further down, which keeps them out of the file
        // and content branch.
        var intentLink = intent.dataString
        var geonameId: String? = intent.getStringExtra("locationId")
        locationId = geonameId
        // An extra id must contain "#" or "gn:"; a bare "123" throws here, before the link is
        // looked at.
        if (geonameId != null && !geonameId.contains("#") && !geonameId.contains("gn:")) {
            throw IllegalStateException("gn missing, id=$geonameId")
        }
        var linkJson: JSONObject? = null
        // Link data is used only for ACTION_VIEW and a non-"error" string. JSON is tried first and
        // only when no location id came from the extras.
        if (action == Intent.ACTION_VIEW && intentLink != null && "error" != intentLink) {
            if (locationId == null) {
                try {
                    // A plain URL fails to parse and lands in the catch, which leaves linkJson
                    // null so the URL branches below run.
                    linkJson = JSONObject(intentLink)
                    geonameId = JsonUtil.getStringOrNull(linkJson, "geoname_id")
                    locationId = geonameId
                    // A raw geoname_id such as "123" gets the prefix from
                    // LocationIds.withGeonamePrefix, and one already holding "gn:" is kept as is;
                    // a missing key leaves locationId null.
                    if (geonameId != null && !geonameId.contains("gn:")) {
                        locationId = LocationIds.withGeonamePrefix(geonameId)
                    }
                } catch (ignore: JSONException) {
                    // Reset here so that any JSON failure, even one after the object was built,
                    // makes the link be treated as a URL.
                    linkJson = null
                }

                if (locationId == null && intentLink.indexOf("http://") != -1) {
                    val contentUri = Uri.parse(intentLink)
                    if (WEATHER_URL_PATTERN.matcher(intentLink).matches()) {
                        geonameId = contentUri.getQueryParameter("location_id")
                        locationId = geonameId
                        // Unlike the JSON path, a query id without "gn:" is not prefixed here but
                        // throws.
                        if (geonameId != null && !geonameId.contains("gn:")) {
                            throw IllegalStateException("gn missing, id=$geonameId")
                        }
                    }
                }
            }

            // Runs whenever the link was not JSON, including when the id came from the extras or
            // from the weather URL.
            if (linkJson == null) {
                val http = "http://"
                val https = "https://"
                if (intentLink.indexOf(http) == 0 || intentLink.indexOf(https) == 0 || UrlUtil.isWebUrl(intentLink)) {
                    intentLink = null
                }
                if (intentLink != null) {
                    AppLog.infoFormat("YoActivityInput", "parse: view %s", intentLink)
                    val uri = intent.data ?: throw IllegalStateException("Required value was null.")
                    val scheme = uri.scheme
                    // Both scheme checks use contains and run independently of each other.
                    if (scheme != null && scheme.contains("file")) {
                        parseUri(uri.toString())
                    }
                    if (scheme != null && scheme.contains("content")) {
                        val uriString = uri.toString()
                        val contentType = ContentTypes.detect(uriString)

                        val filename = uri.lastPathSegment
                        // A .yla name is parsed without looking at the detected type. An
                        // undetectable type calls parseUri(null) and then throws. A detected type
                        // that is neither landscape nor image is silently ignored.
                        if (filename != null && filename.endsWith(".yla")) {
                            parseUri(uri.toString())
                        } else if (contentType == null) {
                            parseUri(null)
                            throw YoActivityInputException("Can not open uri")
                        } else if (contentType.isLandscape() || contentType.isImage()) {
                            parseUri(uri.toString())
                        }
                    }
                }
            }
        }

        // Each matching category logs its own event, so an intent that carries several categories
        // logs several events.
        if (intent.hasCategory("rain_notification") || intent.hasCategory("temperature_leap_notification") || intent.hasCategory("alert_notification")) {
            if (intent.hasCategory("rain_notification")) {
                Analytics.logEvent("morning_rain_notification_app_opened", null)
            }
            if (intent.hasCategory("temperature_leap_notification")) {
                Analytics.logEvent("temperature_leap_notification_app_opened", null)
            }
            if (intent.hasCategory("alert_notification")) {
                Analytics.logEvent("alert_notification_app_opened", null)
                // Alert notifications always open the home view. The other two categories map to
                // home only when their location id equals the home id.
                locationId = "#home"
            }
            // Turns a raw id equal to the manager's home id into "#home" as well, so both forms
            // lead to the home view.
            if (locationId != null) {
                if (locationId == AppServices.getLocations().getManager().getHomeId()) {
                    // here we detect user's home location. If received notification from home location, open user's home view
                    locationId = "#home"
                }
            }
        }

        // Missing extras reach TimeUtil as null, and the NaN checks below count an unparsed value
        // as absent.
        date = TimeUtil.parseDate(intent.getStringExtra("date"))
        time = TimeUtil.parseTime(intent.getStringExtra("time"))

        live = intent.getBooleanExtra("live", false)

        // we think that user started the app pressing home screen "app" icon
        var defaultInput = false
        // isDefaultInput is true only for a main or null action that carries no non-home location
        // id, date, time, name or origin.
        if (action == null || Intent.ACTION_MAIN == action) {
            defaultInput = true
            if (locationId != null && "#home" != locationId) {
                defaultInput = false
            }
            if (!TimeUtil.isNaN(time)) {
                defaultInput = false
            }
            if (!TimeUtil.isNaN(date)) {
                defaultInput = false
            }
            // name is never assigned in this method, and for a main or null action parseUri is not
            // reached, so this reads whatever the record already held.
            if (name != null) {
                defaultInput = false
            }
            if (intent.getStringExtra("origin") != null) {
                defaultInput = false
            }
        }
        isDefaultInput = defaultInput
    }

    companion object {
        /**
         * Matched with matches(), so the whole link must fit: the host is any run of non-slash
         * characters, and anything may follow "/weather".
         */
        private val WEATHER_URL_PATTERN = Pattern.compile("http://([^/]+)/weather(.*)", Pattern.CASE_INSENSITIVE)
    }
}
