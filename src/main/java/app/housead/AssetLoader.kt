package app.housead

/** One house ad: its image file (under the files dir) and size, title, app package and the class to launch (none: the store page). */
class AssetLoader(
    val imageFile: String,
    val imageWidth: Int,
    val imageHeight: Int,
    val title: String,
    val packageName: String,
    val link: String?
)
