package app.norsalio

/** On-device cache usage: bytes on disk, cached days and days that still hold audio. */
data class Storage(val bytes: Long, val days: Int, val withAudio: Int)
