/*
 * Sets up the discovery screen with a default state and, on creation, starts three independent
 * loads for the country, the profile and the asset list. Each load runs in its own coroutine on
 * the view model scope, so a slow load never holds back the others. All three are cancelled when
 * that scope ends.
 */
package io.telvador.finelo.simulator.presentation.screen.discovery

import androidx.lifecycle.viewModelScope
import discoveryui.DiscoveryState
import appdata.GeoRepository
import analytics.AuthAnalyticsManager
import pricestream.AssetsListPriceWebSocketFactory
import profile.ProfileRepository
import base.BaseViewModel
import assets.AssetsRepository
import mapper.AssetMapper
import websocket.WebSocketSession
import kotlinx.coroutines.launch
import java.text.DecimalFormat

class DiscoveryViewModel(
    private val assetsListPriceWebSocketFactory: AssetsListPriceWebSocketFactory,
    private val profileRepository: ProfileRepository,
    private val assetsRepository: AssetsRepository,
    private val geoRepository: GeoRepository,
    private val simulatorAnalyticsManager: AuthAnalyticsManager,
    private val assetMapper: AssetMapper,
    private val numberFormatter: DecimalFormat,
) : BaseViewModel<DiscoveryState>(DiscoveryState()) {

    private var webSocketSession: WebSocketSession? = null

    /**
     * None of the three results is written into the state by this class, and nothing here waits
     * for them to finish.
     */
    init {
        viewModelScope.launch {
            geoRepository.loadCountry()
        }

        viewModelScope.launch {
            profileRepository.refreshProfile()
        }

        viewModelScope.launch {
            assetsRepository.loadAssets()
        }
    }
}
