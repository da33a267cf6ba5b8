package capture

/** A screen capture, as PNG bytes. */
class CapturedBitmap(val png: ByteArray)
