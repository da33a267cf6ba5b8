package rootcheck

/** Where root tools are found on a rooted Android device. */
object RootConstants {
    val rootPaths = arrayOf(
        "/system/app/Superuser.apk",
        "/system/app/SuperSU.apk",
        "/system/etc/init.d/99SuperSUDaemon",
        "/system/xbin/daemonsu",
    )

    val additionalRootPaths = arrayOf(
        "/data/adb/magisk",
        "/sbin/.magisk",
        "/cache/.disable_magisk",
    )

    val mountPaths = arrayOf("/system", "/system/bin", "/system/sbin", "/system/xbin", "/vendor/bin", "/sbin", "/etc")

    /**
     * Each entry ends in a slash, since binaryPaths' callers append a file name directly.
     */
    private val suPaths = listOf(
        "/data/local/", "/data/local/bin/", "/data/local/xbin/", "/sbin/", "/su/bin/", "/system/bin/",
        "/system/bin/.ext/", "/system/bin/failsafe/", "/system/sd/xbin/", "/system/usr/we-need-root/",
        "/system/xbin/", "/cache/", "/data/", "/dev/",
    )

    /** The fixed places above and every folder on the PATH, each ending in a slash. */
    fun binaryPaths(): List<String> {
        // An unset PATH adds nothing; empty segments are dropped and each folder gets one trailing
        // slash. Example: "/usr/bin/:/bin" gives "/usr/bin/" and "/bin/".
        val pathDirs = System.getenv("PATH").orEmpty().split(':').filter { it.isNotEmpty() }.map { it.trimEnd('/') + "/" }
        // distinct drops folders found both here and on the PATH, so each is checked once.
        return (suPaths + pathDirs).distinct()
    }
}
