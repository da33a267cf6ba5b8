/*
 * Drives the simulator screens' view models against the signed-in test account and the test
 * backend, then asserts on their state, on their effects and on what the backend holds. Each test
 * signs in first and, where it needs holdings, places orders through pathwayRepository.placeOrder
 * before building the screen. View models come from viewModel<T>() or, where the test must clear
 * them itself, from a ViewModelProvider over its own ViewModelStore. Loading, price ticks and
 * effects arrive asynchronously, so the tests poll with waitUntil rather than asserting straight
 * after an action. Effects are collected right after a view model is built, before any action is
 * sent.
 */
package io.telvador.finelo.simulator

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import allcourses.AllCoursesArgs
import guide.GuideSelection
import io.telvador.finelo.AppTest
import io.telvador.finelo.courses.presentation.navigation.CoursesRoute
import io.telvador.finelo.courses.presentation.screen.all.AllCoursesViewModel
import io.telvador.finelo.simulator.domain.model.AssetType
import io.telvador.finelo.simulator.domain.model.GuideContent
import io.telvador.finelo.simulator.domain.model.GuideRequest
import io.telvador.finelo.simulator.domain.model.GuideType
import io.telvador.finelo.simulator.domain.model.OrderSide
import io.telvador.finelo.simulator.domain.model.PositionType
import io.telvador.finelo.simulator.presentation.navigation.SimulatorRoute
import io.telvador.finelo.simulator.presentation.screen.asset.AssetAction
import io.telvador.finelo.simulator.presentation.screen.asset.AssetEffect
import io.telvador.finelo.simulator.presentation.screen.asset.AssetViewModel
import io.telvador.finelo.simulator.presentation.screen.brokerage.BrokerageViewModel
import io.telvador.finelo.simulator.presentation.screen.discovery.DiscoveryViewModel
import io.telvador.finelo.simulator.presentation.screen.guide_lesson.GuideLessonViewModel
import io.telvador.finelo.simulator.presentation.screen.home.SimulatorHomeViewModel
import io.telvador.finelo.simulator.presentation.screen.order.OrderViewModel
import io.telvador.finelo.simulator.presentation.screen.order.complete.OrderCompleteViewModel
import io.telvador.finelo.simulator.presentation.screen.portfolio.PortfolioViewModel
import io.telvador.finelo.simulator.presentation.screen.search.SearchAssetsViewModel
import java.math.BigDecimal
import java.math.RoundingMode
import model.GuideFilter
import orderui.OrderCompleteAction
import orderui.OrderCompleteEffect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import portfolioui.AssetTradeRequest
import portfolioui.PortfolioAction
import portfolioui.PortfolioEffect
import searchassets.ClearFiltersAction
import searchassets.EndSessionAction
import searchassets.OpenGuideAction
import searchassets.OpenGuideEffect
import searchassets.SearchQueryAction
import searchassets.SetCategoryAction
import searchassets.ShowAssetDetailsAction
import searchassets.ShowAssetDetailsEffect
import trading.AssetDetails
import trading.BrokerageArgs
import trading.OrderArgs
import trading.OrderCompleteArgs

class SimulatorTest : AppTest() {
    /**
     * A buy of AAPL. At the default price of 190, a total of 1900 gives the 10 units the asset
     * test expects, and a total of 950 gives 5.
     */
    private fun orderArgs(price: Double = 190.0) = OrderArgs(price, 10_000.0, AssetType.STOCK, OrderSide.BUY, "AAPL", "Apple", "", "NASDAQ")

    /**
     * The test walks one asset screen through a position's whole life: it opens a long, closes it,
     * reopens a smaller one, clears it on the backend and then holds a short. It ends by checking
     * that clearing the store shuts the price socket.
     */
    @Test
    fun assetShowsLivePricesAndThePositionAndClosesItsSocket() {
        signIn()
        // The 10-unit long is opened before the screen exists, so its first loads already include
        // a position and a reduced balance.
        run { container.pathwayRepository.placeOrder(orderArgs(), true, BigDecimal(1900)) }
        // Owning the store lets the end of the test call store.clear(), which runs the view
        // model's onCleared.
        val store = ViewModelStore()
        val route = SimulatorRoute.TradingRoute(AssetDetails("AAPL", "Apple"))
        val vm = ViewModelProvider(store, container.viewModelFactory(route, SimulatorRoute.TradingRoute.typeMap))[AssetViewModel::class.java]
        val effects = collect(vm.effects)
        // The price, the position and the balance arrive separately, so the test waits for all
        // three before it reads them.
        waitUntil { vm.state.value.price.isNotEmpty() && vm.state.value.hasPosition && vm.state.value.balance > 0 }
        with(vm.state.value) {
            assertEquals("Apple", name)
            assertEquals("10", position!!.quantityText)
            assertEquals("$190.00", position!!.averagePrice)
            // This is 10,000 minus the 1,900 order total.
            assertEquals(8_100.0, balance, 0.001)
        }
        vm.onAction(AssetAction.Buy)
        vm.onAction(AssetAction.Sell)
        vm.onAction(AssetAction.ChangePeriod("1W"))
        // ChangePeriod only changes state, so the three actions give exactly two OpenOrder
        // effects.
        waitUntil { effects.size == 2 }
        val (buy, sell) = effects.map { (it as AssetEffect.OpenOrder).args }
        // Buy must carry the higher quoted price and Sell the lower, so the two order args differ
        // by the spread.
        assertTrue(buy.side == OrderSide.BUY && sell.side == OrderSide.SELL && buy.price > sell.price)
        assertEquals("1W", vm.state.value.period)
        run { vm.loadGuide(GuideRequest(GuideType.ASSET, "AAPL")) }
        assertEquals("asset", vm.state.value.guide!!.guideId)
        vm.onAction(AssetAction.GuideHintClose)
        // Closing the hint must persist that the ASSET guide was shown.
        waitUntil { container.appPreferencesRepository.isGuideShown(GuideType.ASSET.name) }
        // The position is closed by the id the backend holds for the single position. Afterwards
        // the screen must drop the position and match the backend's balance after the close.
        vm.onAction(AssetAction.PositionClick(vm.state.value.position!!.let { backend.account("ann@example.com")!!.positions.single().id }))
        waitUntil { !vm.state.value.hasPosition && vm.state.value.balance == backend.account("ann@example.com")!!.balance }
        // The 950 order at 190 should show up as a 5-unit position without any action on the
        // screen.
        run { container.pathwayRepository.placeOrder(orderArgs(), true, BigDecimal(950)) }
        waitUntil { vm.state.value.position?.quantityText == "5" }
        // The position is removed on the backend directly, so only the reload that Retry triggers
        // can make the screen drop it.
        backend.account("ann@example.com")!!.positions.clear()
        vm.onAction(AssetAction.Retry())
        waitUntil { !vm.state.value.hasPosition }
        // With false as the second argument, the new position is a short, opened at 100 for a
        // total of 1000.
        run { container.pathwayRepository.placeOrder(orderArgs(100.0), false, BigDecimal(1000)) }
        waitUntil { vm.state.value.position?.type == PositionType.SHORT }
        with(vm.state.value) {
            // Because this short opened at 100, the pnl per unit equals the pnl as a percentage of
            // cost. For example, 10 units with a pnl of -5 give -0.50 either way. The 0.011 delta
            // lets the two roundings differ by one hundredth.
            assertEquals(position!!.pnl.divide(position!!.quantity, 2, RoundingMode.HALF_EVEN).toDouble(), positionPnlPercentage.removeSuffix("%").toDouble(), 0.011)
        }
        // Clearing the store runs onCleared. A false from this second close shows the socket was
        // already shut.
        store.clear()
        assertFalse(vm.priceSocket.close(1000, "again"))
    }

    @Test
    fun orderComputesAmountsAndPlacesTheOrder() {
        signIn()
        val vm = viewModel<OrderViewModel>(SimulatorRoute.OrderRoute(orderArgs(100.0)), SimulatorRoute.OrderRoute.typeMap)
        // The price comes from the route's OrderArgs, formatted as dollars with two decimals.
        assertEquals("$100.00", vm.state.value.price)
        vm.onAmountChanged("2")
        // The total is the amount times the price: 2 × 100 = 200.
        assertEquals("$200.00", vm.state.value.total)
        vm.onTotalChanged("10.019")
        // 10.019 / 100 = 0.10019, which is shown as 0.1001, so the amount is cut to four decimals
        // rather than rounded up.
        assertEquals("0.1001", vm.state.value.amount)
        vm.onAmountChanged("3")
        vm.submit(true)
        waitUntil { backend.account("ann@example.com")!!.positions.isNotEmpty() }
        // An amount of 3 at a price of 100 spends 300 and opens a 3-unit position.
        assertEquals(3.0, backend.account("ann@example.com")!!.positions.single().quantity, 0.0001)
        vm.onAmountChanged("")
        // An empty amount still reaches the backend as a second POST /orders, and that request
        // must not add a position.
        vm.submit(true)
        waitUntil { backend.calls.count { it == "POST /orders" } == 2 }
        // The pause gives a late position time to appear before the count is checked.
        Thread.sleep(200)
        assertEquals(1, backend.account("ann@example.com")!!.positions.size)
        val courses = viewModel<AllCoursesViewModel>(CoursesRoute.AllCoursesRoute(AllCoursesArgs("beginner", "all")), CoursesRoute.AllCoursesRoute.typeMap)
        waitUntil { courses.state.value.balance.isNotEmpty() }
        // Another screen reads the same account. After the single 300 order, 10,000 − 300 =
        // 9,700.00, shown with a grouping comma and no currency sign.
        assertEquals("9,700.00", courses.state.value.balance)
    }

    @Test
    fun orderCompleteShowsTheBannerBeforeFinishing() {
        signIn()
        // The profile is refreshed first so the screen can fill in firstName.
        run { container.profileRepository.refreshProfile() }
        val route = SimulatorRoute.OrderCompleteRoute(OrderCompleteArgs("AAPL", OrderSide.BUY, 1.0, 190.0))
        val vm = viewModel<OrderCompleteViewModel>(route, SimulatorRoute.OrderCompleteRoute.typeMap)
        val effects = collect(vm.effects)
        waitUntil { vm.state.value.streak != null && vm.state.value.firstName != null }
        vm.onAction(OrderCompleteAction.Load)
        vm.onAction(OrderCompleteAction.Continue)
        // Continue while the leadgen banner is due must show the banner.
        assertTrue(vm.state.value.isLeadgenBannerVisible)
        container.leadgenBannerRepository.dismiss()
        vm.onAction(OrderCompleteAction.Share("AAPL"))
        waitUntil { effects.size == 2 }
        // The effects are compared as a set, so the order of Finish and Share is not checked.
        assertEquals(setOf(OrderCompleteEffect.Finish, OrderCompleteEffect.Share("AAPL")), effects.toSet())
        // The screen must have stored the order_complete_seen flag by this point.
        assertTrue(container.appPreferencesRepository.getPreference("order_complete_seen", false))
    }

    @Test
    fun portfolioFollowsTheSnapshotGuideAndPrices() {
        signIn()
        // The 1,900 order leaves 8,100 in cash, which the snapshot must show.
        run { container.pathwayRepository.placeOrder(orderArgs(), true, BigDecimal(1900)) }
        val store = ViewModelStore()
        val vm = ViewModelProvider(store, container.viewModelFactory())[PortfolioViewModel::class.java]
        val effects = collect(vm.effects)
        vm.onAction(PortfolioAction.Refresh)
        waitUntil { vm.state.value.snapshot != null }
        assertEquals("8,100.00", vm.state.value.snapshot!!.cash)
        run { vm.showGuideIfNeeded(GuideType.PORTFOLIO) }
        // The guide key joins the guide type with the screen, so both parts read portfolio here.
        assertEquals("portfolio_portfolio", vm.state.value.guide!!.key)
        vm.onAction(PortfolioAction.CloseGuide)
        waitUntil { container.appPreferencesRepository.isGuideShown("PORTFOLIO") }
        vm.reconnectPriceSocket()
        // Reconnecting must feed the shared repository a price for each of the three assets.
        waitUntil { container.simulatorRepository.prices.value.size == 3 }
        val prices = container.simulatorRepository.prices
        // The AAPL row's total must follow each streamed price, times the 10 units held, rather
        // than stay at the snapshot's value.
        waitUntil { vm.state.value.snapshot!!.assets.single().total == 10 * prices.value.getValue("AAPL").price }
        vm.onAction(PortfolioAction.OpenAsset("1", "Apple", "AAPL"))
        waitUntil { effects.isNotEmpty() }
        // OpenAsset's arguments come in as id, name, symbol and leave as name, symbol, id in the
        // request.
        assertEquals(PortfolioEffect.OpenTrade(AssetTradeRequest("Apple", "AAPL", "1")), effects.single())
        store.clear()
        // The first pause lets ticks already in flight land. Two readings taken 300 ms apart must
        // then match, which holds only once the stream has stopped.
        Thread.sleep(300)
        val last = prices.value
        Thread.sleep(300)
        assertEquals(last, prices.value)
    }

    @Test
    fun searchFiltersAssetsAndRunsItsPriceSession() {
        signIn()
        val vm = viewModel<SearchAssetsViewModel>()
        val effects = collect(vm.effects)
        // The first load brings all three assets, the country and a selected guide, each
        // independently.
        waitUntil { vm.state.value.assets.size == 3 && vm.state.value.country == "KZ" && vm.state.value.selectedGuide != null }
        vm.onAction(SearchQueryAction(" bit "))
        // The spaces around the query must not stop it from matching, and the result must be BTC
        // alone.
        waitUntil { vm.state.value.assets.map { it.symbol } == listOf("BTC") }
        vm.onAction(ClearFiltersAction)
        // This AssetType comes from the model package, not from the simulator's domain, so the two
        // enums are not interchangeable.
        vm.onAction(SetCategoryAction(model.AssetType.STOCKS))
        waitUntil { vm.state.value.assets.size == 2 }
        vm.onAction(ShowAssetDetailsAction(vm.state.value.assets.first()))
        vm.onAction(OpenGuideAction)
        vm.onAction(EndSessionAction)
        // The price session must still exist after EndSession.
        assertNotNull(vm.priceSession)
        waitUntil { container.assetsRepository.prices.value.size == 3 && effects.size == 2 }
        // The effects arrive in the order the actions were sent. The first asset's details carry
        // id 1 and country US.
        assertEquals(ShowAssetDetailsEffect(details.AssetDetails("1", "US", "AAPL", "Apple")), effects[0])
        assertEquals(OpenGuideEffect(vm.state.value.selectedGuide!!), effects[1])
    }

    @Test
    fun homeBrokerageDiscoveryAndGuideLesson() {
        signIn()
        val home = viewModel<SimulatorHomeViewModel>()
        run { home.loadAchievements() }
        // The three achievements come from the backend's list.
        assertEquals(3, home.state.value.achievements!!.size)
        val brokerage = viewModel<BrokerageViewModel>(SimulatorRoute.BrokerageRoute(BrokerageArgs(7)), SimulatorRoute.BrokerageRoute.typeMap)
        // The brokerage screen must start in a loading state right after it is built.
        assertTrue(brokerage.state.value.isLoading)
        viewModel<DiscoveryViewModel>()
        // Building DiscoveryViewModel must load the three assets into the shared repository. The
        // brokerage screen must log brokerage_view.
        waitUntil { container.assetsRepository.assets.value.size == 3 && backend.events.any { "brokerage_view" in it.toString() } }

        // Guide a has two steps and guide b has one.
        val selection = GuideSelection("g", listOf(GuideContent("a", "A", listOf("1", "2")), GuideContent("b", "B", listOf("1"))))
        val guide = viewModel<GuideLessonViewModel>(SimulatorRoute.GuideLessonRoute(selection), SimulatorRoute.GuideLessonRoute.typeMap)
        // The expected walk keeps guideIndex null through a's steps, moves to index 1 for b, and
        // holds there for one more call. The two calls that follow then finish the lesson.
        val walk = (1..4).map { guide.nextStep(); guide.state.value.let { it.guideIndex to it.stepIndex } }
        assertEquals(listOf(null to 0, null to 1, 1 to 0, 1 to 0), walk)
        guide.nextStep()
        guide.nextStep()
        assertTrue(guide.state.value.isFinished)
        val search = viewModel<SearchAssetsViewModel>()
        // Finishing the lesson must make the search screen show its guide hint.
        waitUntil { search.state.value.isGuideHintShown }
    }
}
