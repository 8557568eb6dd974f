package id.torledex.exam.ui.exam

/**
 * Value is in milliseconds: 45_000 is 45 seconds.
 */
private val ExamStateHeartbeatMillis = 45_000L
