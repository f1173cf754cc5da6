/*
 * Stores a reading position taken from a Readium Locator as a Room row, either as a plain bookmark
 * with no tint or as a tinted highlight. The secondary constructors copy href, type, title,
 * locations and text out of a Locator. They use "" for a missing title and 0.0 for a missing total
 * progression, and stamp the current epoch second unless a timestamp is passed in. The locator
 * getter rebuilds a Locator from those stored fields.
 */
package pl.alretix.videopoint.db.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.MapWithDefaultCompanion

@Entity(tableName = ReaderBookmark.TABLE_NAME)
data class ReaderBookmark(
    @PrimaryKey(autoGenerate = true) val id: Int? = null,
    val troya: String? = "",
    @ColumnInfo(name = TINT) var tint: Int?,
    val href: String? = "",
    val type: String? = "",
    val title: String? = "",
    val totalProgression: Double? = 0.0,
    val locations: Locator.Locations? = Locator.Locations(),
    val locatorText: Locator.Text? = Locator.Text(),
    val description: String? = "",
    val readerType: String? = "",
    val timestamp: Long? = null,
    @ColumnInfo(name = SYNC_ID) val syncId: Int? = 0,
    /** A highlight has a tint; a bookmark has none. */
    val isHighlight: Boolean? = tint != null,
    /** Set when the server has the row: true for a row that comes with a sync id. */
    val synced: Boolean? = (syncId ?: 0) != 0
) {
    /**
     * Bookmark form: tint is null, so isHighlight comes out false, and syncId keeps its default 0,
     * so synced is false.
     */
    constructor(
        troya: String,
        locator: Locator,
        description: String?,
        readerType: String
    ) : this(
        troya = troya,
        tint = null,
        href = locator.href,
        type = locator.type,
        title = locator.title ?: "",
        totalProgression = locator.locations.totalProgression ?: 0.0,
        locations = locator.locations,
        locatorText = locator.text,
        description = description,
        readerType = readerType,
        timestamp = Instant.now().epochSecond
    )

    /**
     * Highlight form that keeps the locator's own text and fixes readerType to "epub".
     */
    constructor(
        troya: String,
        tint: Int,
        locator: Locator,
        description: String
    ) : this(
        troya = troya,
        tint = tint,
        href = locator.href,
        type = locator.type,
        title = locator.title ?: "",
        totalProgression = locator.locations.totalProgression ?: 0.0,
        locations = locator.locations,
        locatorText = locator.text,
        description = description,
        readerType = "epub",
        timestamp = Instant.now().epochSecond,
    )

    /**
     * Swaps the locator's text for a Text holding only the given highlight string, so any before
     * and after text of the locator is not stored.
     */
    constructor(
        troya: String,
        tint: Int,
        locator: Locator,
        locatorTextHighlight: String,
        description: String
    ) : this(
        troya = troya,
        tint = tint,
        href = locator.href,
        type = locator.type,
        title = locator.title ?: "",
        totalProgression = locator.locations.totalProgression ?: 0.0,
        locations = locator.locations,
        locatorText = Locator.Text(highlight = locatorTextHighlight),
        description = description,
        readerType = "epub",
        timestamp = Instant.now().epochSecond,
    )

    /**
     * Takes the timestamp and sync id as given; a syncId of 42 makes synced true, while 0 leaves
     * it false, and a null tint still yields a bookmark.
     */
    constructor(
        troya: String,
        tint: Int?,
        locator: Locator,
        description: String,
        readerType: String,
        timestamp: Long,
        syncId: Int
    ) : this(
        troya = troya,
        tint = tint,
        href = locator.href,
        type = locator.type,
        title = locator.title ?: "",
        totalProgression = locator.locations.totalProgression ?: 0.0,
        locations = locator.locations,
        locatorText = locator.text,
        description = description,
        readerType = readerType,
        timestamp = timestamp,
        syncId = syncId
    )

    /**
     * Throws NullPointerException if href, type, locations or locatorText is null; only title may
     * be null here.
     */
    val locator: Locator
        get() = Locator(href!!, type!!, title, locations!!, locatorText!!)

    enum class Style(val value: String) {
        HIGHLIGHT("highlight");

        // Looks styles up by their value string, with HIGHLIGHT as the fallback style.
        companion object: MapWithDefaultCompanion<String, Style>(values(), { it.value }, HIGHLIGHT)
    }

    companion object {
        const val TABLE_NAME = "readerBookmarks"
        const val ID = "id"
        const val TROYA = "troya"
        /**
         * The tint property is stored under the column "color", unlike the other columns, which
         * share their property's name.
         */
        const val TINT = "color"
        const val TYPE = "type"
        const val HREF = "href"
        const val TITLE = "title"
        const val TOTAL_PROGRESSION = "totalProgression"
        const val LOCATIONS = "locations"
        const val LOCATOR_TEXT = "locatorText"
        const val DESCRIPTION = "description"
        const val READER_TYPE = "readerType"
        const val TIMESTAMP = "timestamp"
        const val SYNC_ID = "sync_id"
    }
}
