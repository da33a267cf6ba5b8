package certificate

/** Where a pathway's certificate stands: issued once claimed, ready once every lesson is done. */
enum class ProgressTypeModel { IDLE, IN_PROGRESS, IN_REVIEW, COMPLETED, READY, ISSUED }
