/*
 * Lets Room store Readium locator text and locations as JSON strings and read them back into
 * objects.
 */
package pl.alretix.videopoint.db.entities

import androidx.room.TypeConverter
import org.json.JSONObject
import org.readium.r2.shared.publication.Locator

class LocatorConverters {
    @TypeConverter
    fun locatorTextFromString(value: String?): Locator.Text? {
        // A null column value is passed on as a null JSONObject and is not parsed.
        return Locator.Text.fromJSON(value?.let { JSONObject(it) })
    }

    @TypeConverter
    fun locatorTextToString(locatorText: Locator.Text): String {
        return locatorText.toJSON().toString()
    }

    @TypeConverter
    fun locationsFromString(value: String?): Locator.Locations? {
        return Locator.Locations.fromJSON(value?.let { JSONObject(it) })
    }

    @TypeConverter
    fun locationsToString(locations: Locator.Locations): String {
        return locations.toJSON().toString()
    }
}
