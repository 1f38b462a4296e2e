package games

/** The player's answer to a cloud save conflict. */
enum class SyncMethod { CLOUD_TO_LOCAL, LOCAL_TO_CLOUD, NOT_NOW }
