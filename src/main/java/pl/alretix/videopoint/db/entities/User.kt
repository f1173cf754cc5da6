package pl.alretix.videopoint.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = User.TABLE_NAME)
data class User(
    @PrimaryKey val id: Int? = null,
    var login: String? = "",
    var uid: String? = "",
    var hash: String? = "",
    var control: String? = "",
    var first: Int? = 0
) {
    /**
     * Column names for the user table, each matching the property of the same name.
     */
    companion object {
        const val TABLE_NAME = "user"
        const val ID = "id"
        const val LOGIN = "login"
        const val UID = "uid"
        const val HASH = "hash"
        const val CONTROL = "control"
        const val FIRST = "first"
    }
}
