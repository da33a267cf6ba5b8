/*
 * Holds the brokerage screen's loading, error and the lesson id, which may be null.
 */
package brokerageui

data class BrokerageState(val isLoading: Boolean, val hasError: Boolean, val lessonId: Long?)
