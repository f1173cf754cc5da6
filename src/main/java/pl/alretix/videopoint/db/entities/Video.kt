/*
 * Describes one row of the Room table videos as a data class, where each property maps to a column
 * named by a companion constant so other queries can reuse the same strings.
 */
package pl.alretix.videopoint.db.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = Video.TABLE_NAME)
data class Video(
    @PrimaryKey
    @ColumnInfo(name = ID)
    val id: Int? = null,
    @ColumnInfo(name = NAME)
    val name: String? = "",
    @ColumnInfo(name = TROYA)
    val troya: String? = "",
    @ColumnInfo(name = FILE)
    val file: String? = "",
    @ColumnInfo(name = FORMATS)
    val formats: String? = "",
    @ColumnInfo(name = BOOKMARK)
    val bookmark: String? = "",
    @ColumnInfo(name = AUTHOR)
    val author: String? = "",
    @ColumnInfo(name = WATCHED)
    val watched: String? = "",
    @ColumnInfo(name = MATERIALS)
    val materials: Int? = 0,
    @ColumnInfo(name = CERTIFICATE)
    val certificate: Int? = 0,
    @ColumnInfo(name = NEEDS_ACCEPTANCE)
    val needsAcceptance: Int? = 0,
) {

    /**
     * Column and table names are compile-time constants because annotation arguments must be
     * constants, so renaming one of these strings changes the database schema.
     */
    companion object {
        const val ID = "id"
        const val NAME = "name"
        const val TROYA = "troya"
        const val FILE = "file"
        const val FORMATS = "formats"
        const val BOOKMARK = "bookmark"
        const val AUTHOR = "author"
        const val WATCHED = "watched"
        const val MATERIALS = "materials"
        const val CERTIFICATE = "certificate"
        /**
         * The column is named need_acceptance, without the s, while the property is
         * needsAcceptance.
         */
        const val NEEDS_ACCEPTANCE = "need_acceptance"
        const val TABLE_NAME = "videos"
    }
}
