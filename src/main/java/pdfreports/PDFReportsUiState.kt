/*
 * The PDF reports screen's list; null reports is kept apart from an empty list.
 */
package pdfreports

import subscription.Report

data class PDFReportsUiState(val reports: List<Report>?)
