package util

import certificate.ProgressTypeModel

/** The label under a pathway's progress for its certificate's status. */
fun certificateBadgeOf(status: ProgressTypeModel?): String = when (status) {
    // null counts as not started.
    null, ProgressTypeModel.IDLE -> "Start the pathway"
    ProgressTypeModel.IN_PROGRESS, ProgressTypeModel.IN_REVIEW -> "Keep going"
    // READY shares COMPLETED's label; only ISSUED offers viewing.
    ProgressTypeModel.COMPLETED, ProgressTypeModel.READY -> "Claim your certificate"
    ProgressTypeModel.ISSUED -> "View your certificate"
}
