package pl.alretix.videopoint.video

// The result of saving the state is ignored.
val SaveStateCallback = object : (String) -> Unit {
    // Does nothing, so callers get no confirmation or failure signal.
    override fun invoke(value: String) {
    }
}
