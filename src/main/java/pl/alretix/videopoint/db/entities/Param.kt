/*
 * Stores rows of key and value strings in a Room params table; key and value are var, so a loaded
 * row can be changed in place.
 */
package pl.alretix.videopoint.db.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = Param.TABLE_NAME,
    indices = [Index(value = [Param.ID])]
)
data class Param(
    @ColumnInfo(name = ID) @PrimaryKey(autoGenerate = true) val id: Int? = null,
    @ColumnInfo(name = KEY) var key: String? = "",
    @ColumnInfo(name = VALUE) var value: String? = ""
) {
    companion object {
        const val TABLE_NAME = "params"
        const val ID = "id"
        const val KEY = "key"
        const val VALUE = "value"
    }
}
