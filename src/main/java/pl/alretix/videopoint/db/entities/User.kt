package pl.alretix.videopoint.db.entities

data class User(
    val id: Int? = null,
    var login: String? = "",
    var uid: String? = "",
    var hash: String? = "",
    var control: String? = "",
    var first: Int? = 0
) {
    /**
     * Column names for the users table, each matching the property of the same name.
     */
    companion object {
        const val TABLE_NAME = "users"
        const val ID = "id"
        const val LOGIN = "login"
        const val UID = "uid"
        const val HASH = "hash"
        const val CONTROL = "control"
        const val FIRST = "first"
    }
}
