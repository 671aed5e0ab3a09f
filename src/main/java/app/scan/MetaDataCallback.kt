/*
 * Builds a device and location metadata record once a city and country are known, then hands it to
 * the stored callback. The coordinates and callback come from the constructor. The processor is
 * used only for its context, which is needed to look up the network name. Everything else is read
 * from AppConfig, AppFlags and Build when invoke runs.
 */
package app.scan

import android.os.Build
import app.documentscan.DocumentVerificationLambda
import app.session.AppConfig
import app.session.AppFlags
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import nashid.verify.sdk.model.Location
import nashid.verify.sdk.model.MetaDataModel

class MetaDataCallback(
    val latitude: Double,
    val longitude: Double,
    val processor: ScanProcessor,
    val callback: DocumentVerificationLambda
) : Function2<String?, String?, Unit> {

    override fun invoke(city: String?, country: String?) {
        val config = AppConfig.config
        // The timestamp is the current UTC time in 24-hour "yyyy-MM-dd HH:mm:ss" form. If
        // formatting throws, the stack trace is printed and an empty string is used, so the
        // callback still fires.
        val dateTimeString = try {
            val utcTime = Calendar.getInstance(TimeZone.getTimeZone("GMT")).time
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
            // The formatter's zone must be set too; without it the instant would be printed in the
            // device's default zone rather than GMT.
            sdf.timeZone = TimeZone.getTimeZone("GMT")
            sdf.format(utcTime)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
        val location = Location(latitude, longitude)
        val osName = "Android"
        val osVersion = Build.VERSION.RELEASE
        val networkName = config.networkName(processor.context) ?: ""
        val deviceId = config.deviceId()
        val deviceModel = Build.MODEL
        // The match ignores case, so "m" gives "Male" and "f" gives "Female". A null or any other
        // value gives "".
        val gender = when (config.sex?.uppercase(Locale.ROOT)) {
            "M" -> "Male"
            "F" -> "Female"
            else -> ""
        }
        // The arguments are positional, so their order must match the MetaDataModel constructor.
        val metaData = MetaDataModel(
            dateTimeString,
            location,
            city,
            country,
            osName,
            osVersion,
            networkName,
            deviceId,
            deviceModel,
            gender,
            AppFlags.highestDefinition
        )
        callback.invoke(metaData)
    }
}
