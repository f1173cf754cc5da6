/*
 * Room row for a bookmark in played media: the track's title and index, a position in milliseconds
 * and a description, all grouped under troya.
 */
package pl.alretix.videopoint.db.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import pl.alretix.videopoint.utils.formatDurationSecs
import pl.alretix.videopoint.utils.msToSecs

@Entity(tableName = PlayerBookmark.TABLE_NAME)
data class PlayerBookmark(
    @ColumnInfo(name = ID) @PrimaryKey(autoGenerate = true) val id: Int? = null,
    @ColumnInfo(name = TROYA) val troya: String? = "",
    @ColumnInfo(name = TRACK_TITLE) val trackTitle: String? = "",
    @ColumnInfo(name = TRACK_INDEX) val trackIndex: Int? = 0,
    @ColumnInfo(name = PLAYBACK_POSITION) val playbackPosition: Long? = 0,
    @ColumnInfo(name = DESCRIPTION) val description: String? = ""
) {
    /**
     * Computed on each read and not stored as a column: the millisecond position is turned into
     * seconds and formatted as a duration. It throws if playbackPosition is null, although the
     * constructor defaults it to 0.
     */
    val formattedPosition: String
        get() = playbackPosition!!.msToSecs().formatDurationSecs(true)

    companion object {
        const val TABLE_NAME = "playerBookmarks"
        const val ID = "id"
        const val TROYA = "troya"
        const val TRACK_TITLE = "trackTitle"
        const val TRACK_INDEX = "trackIndex"
        // The playback position is stored in the column timecode.
        const val PLAYBACK_POSITION = "timecode"
        const val DESCRIPTION = "description"
    }
}
