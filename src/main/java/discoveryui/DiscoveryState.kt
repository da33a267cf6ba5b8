/*
 * Holds only the loading flag of the discovery screen.
 */
package discoveryui

data class DiscoveryState(val isLoading: Boolean = false)
