/*
 * Builds the app's object graph once and gives each screen's ViewModel its dependencies.
 * Properties are created top to bottom, one shared instance each, most of them over the single
 * BackendClient, and the init block then copies the stored token into that client. The companion
 * turns a navigation route or a plain map into a SavedStateHandle. viewModelFactory passes that
 * handle to create, which matches the requested class and calls its constructor with the shared
 * instances, while small validators and formatters are built fresh for each ViewModel.
 * PathwayViewModel is built outside the factory, from a pathway id.
 */
package io.telvador.finelo.app

import appdata.RemoteConfigRepository
import appdata.UserDataRepository
import features.FeatureFlagManager
import analytics.AnalyticsRepository
import analytics.LeaderboardAnalyticsManager
import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavDestinationBuilder
import androidx.navigation.NavGraphNavigator
import androidx.navigation.NavType
import androidx.navigation.NavigatorProvider
import androidx.navigation.serialization.generateNavArguments
import androidx.navigation.serialization.generateRouteWithArgs
import appdata.GeoRepository
import features.TestFeatureManager
import auth.RegistrationRepository
import validation.EmailValidator
import validation.PasswordValidator
import achievements.AchievementRepository
import analytics.AuthAnalyticsManager
import auth.AuthRepository
import billing.BillingRepository
import lesson.LessonRepository
import io.telvador.finelo.MainViewModel
import io.telvador.finelo.core.presentation.screen.app_review.AppReviewScreenViewModel
import io.telvador.finelo.mentor.presentation.screen.mentor_chat.MentorViewModel
import io.telvador.finelo.surveys.presentation.screen.course_finish.CourseFinishSurveyViewModel
import io.telvador.finelo.surveys.presentation.screen.csat.CsatViewModel
import io.telvador.finelo.surveys.presentation.screen.in_app_survey.InAppSurveyViewModel
import appreview.AppReviewManager
import mentor.MentorRepository
import io.telvador.finelo.certificates.presentation.screen.claiming.ClaimingCertificateViewModel
import io.telvador.finelo.certificates.presentation.screen.list.CertificatesViewModel
import io.telvador.finelo.leaderboard.presentation.screen.home.LeaderboardHomeViewModel
import io.telvador.finelo.leaderboard.presentation.screen.lesson_leaderboard.LessonLeaderboardViewModel
import io.telvador.finelo.quests.presentation.screen.quest_home.QuestHomeViewModel
import io.telvador.finelo.quests.presentation.screen.quest_updates.QuestUpdateViewModel
import io.telvador.finelo.streaks.presentation.screen.calendar.StreakCalendarViewModel
import io.telvador.finelo.streaks.presentation.screen.streak_updates.StreakUpdateViewModel
import certificatedata.CertificateRepository
import io.telvador.finelo.quiz.presentation.screen.paywall.PaywallViewModel
import io.telvador.finelo.quiz.presentation.viewmodel.QuizViewModel
import io.telvador.finelo.subscription.presentation.UpsellViewModel
import io.telvador.finelo.subscription.presentation.screen.expired.SubscriptionExpiredViewModel
import billing.PurchaseResultProvider
import subscription.SubscriptionManager
import io.telvador.finelo.challenges.presentation.screen.active.ActiveChallengeViewModel
import io.telvador.finelo.challenges.presentation.screen.details.ChallengeDetailsViewModel
import io.telvador.finelo.challenges.presentation.screen.home.ChallengesViewModel
import io.telvador.finelo.challenges.presentation.screen.result.ChallengeTaskResultViewModel
import io.telvador.finelo.challenges.presentation.screen.task.ChallengeTaskViewModel
import io.telvador.finelo.books.presentation.screen.chapters.ChaptersViewModel
import io.telvador.finelo.books.presentation.screen.completed.ReadingCompletedViewModel
import io.telvador.finelo.books.presentation.screen.details.BookDetailsViewModel
import io.telvador.finelo.books.presentation.screen.home.BooksViewModel
import io.telvador.finelo.books.presentation.screen.reading.ReadingViewModel
import analytics.AnalyticsManager
import analytics.ChallengesAnalyticsManager
import bookdata.BooksRepository
import repository.ChallengesRepository
import io.telvador.finelo.learning_journey.presentation.screens.details.LearningPathDetailsViewModel
import io.telvador.finelo.learning_journey.presentation.screens.paths.LearningPathsViewModel
import io.telvador.finelo.learning_pathway_v2.presentation.viewmodel.PathwayViewModel
import certificateanalytics.CertificatesAnalyticsManager
import io.telvador.finelo.lesson.presentation.screen.lesson_complete.LessonCompleteViewModel
import io.telvador.finelo.lesson.presentation.screen.lesson_review.LessonReviewViewModel
import io.telvador.finelo.lesson.presentation.viewmodel.LessonViewModel
import io.telvador.finelo.quiz_lesson.presentation.screens.quiz_lesson.viewmodel.QuizLessonViewModel
import io.telvador.finelo.quiz_lesson.presentation.screens.quiz_loading.viewmodel.QuizLoadingViewModel
import io.telvador.finelo.quiz_lesson.presentation.screens.quiz_result.viewmodel.QuizLessonResultViewModel
import io.telvador.finelo.leaderboard.domain.repository.LeaderboardRepository
import analytics.LessonAnalytics
import kotlinx.serialization.json.Json
import validation.InputRequestValidator
import io.telvador.finelo.simulator.presentation.screen.asset.AssetViewModel
import io.telvador.finelo.simulator.presentation.screen.brokerage.BrokerageViewModel
import io.telvador.finelo.simulator.presentation.screen.discovery.DiscoveryViewModel
import io.telvador.finelo.simulator.presentation.screen.guide_lesson.GuideLessonViewModel
import io.telvador.finelo.simulator.presentation.screen.home.SimulatorHomeViewModel
import io.telvador.finelo.simulator.presentation.screen.order.OrderViewModel
import io.telvador.finelo.simulator.presentation.screen.order.complete.OrderCompleteViewModel
import io.telvador.finelo.simulator.presentation.screen.portfolio.PortfolioViewModel
import io.telvador.finelo.simulator.presentation.screen.search.SearchAssetsViewModel
import io.telvador.finelo.learning_journey.domain.repository.LearningJourneyRepository
import analytics.SimulatorAnalyticsManager
import assets.AssetsRepository
import brokerageanalytics.BrokerageAnalyticsManager
import data.LeadgenBannerRepository
import data.PortfolioSnapshotMapper
import format.PortfolioFormatter
import format.SimulatorCurrencyFormatter
import formatting.AmountFormatter
import mapper.AssetMapper
import network.SocketClient
import prices.PriceSocketListener
import pricestream.AssetsListPriceWebSocketFactory
import remote.SimulatorClient
import repository.SimulatorRepository
import sellvalidation.SellAmountsValidator
import socket.SocketConfig
import tradevalidation.TradeAmountsValidatorImpl
import transformation.OrderVisualTransformation
import io.telvador.finelo.profile.presentation.screen.achievement_list.AchievementsListViewModel
import io.telvador.finelo.profile.presentation.screen.edit.EditEmailUsernameViewModel
import io.telvador.finelo.profile.presentation.screen.edit.email.ChangeEmailViewModel
import io.telvador.finelo.profile.presentation.screen.edit_avatar.EditAvatarViewModel
import io.telvador.finelo.profile.presentation.screen.home.ProfileViewModel
import io.telvador.finelo.profile.presentation.screen.payment_history.PaymentHistoryViewModel
import io.telvador.finelo.profile.presentation.screen.pdf_reports.PDFReportsViewModel
import io.telvador.finelo.profile.presentation.screen.settings.SettingsViewModel
import certificatedata.CertificatesRepository
import certificateanalytics.CertificateAnalyticsManager
import brokerage.BrokerageAnalytics
import download.PdfFileDownloader
import pathway.PathwayRepository
import payments.PaymentsRepository
import io.telvador.finelo.courses.presentation.screen.all.AllCoursesViewModel
import io.telvador.finelo.courses.presentation.screen.details.CourseDetailsViewModel
import io.telvador.finelo.courses.presentation.screen.home.CoursesViewModel
import io.telvador.finelo.home.presentation.screen.HomeScreenViewModel
import io.telvador.finelo.main.presentation.screen.MainScreenViewModel
import analytics.CoursesAnalyticsManager
import coursesdata.CoursesRepository
import eventbus.AppEventBus
import profile.ProfileRepository
import subscription.SubscriptionRepository
import java.text.DecimalFormat
import io.telvador.finelo.auth.presentation.screen.login.LoginViewModel
import io.telvador.finelo.auth.presentation.screen.registration.RegistrationViewModel
import io.telvador.finelo.onboarding.presentation.screens.onboarding_skills.viewmodel.SkillsViewModel
import io.telvador.finelo.onboarding.presentation.screens.onboarding_welcome.OnboardingWelcomeViewModel
import io.telvador.finelo.onboarding.presentation.viewmodel.OnboardingViewModel
import io.telvador.finelo.welcome.presentation.viewmodel.WelcomeViewModel
import auth.LoginUseCase
import analytics.OnboardingAnalyticsManager
import streak.StreakRepository
import onboarding.OnboardingRepository
import usernamevalidation.UsernameValidator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.serializer
import preferences.AppPreferencesRepository
import settings.ProfileSettingsRepository
import kotlin.reflect.KType

/** Creates each repository, manager and service once, and every screen's ViewModel. */
class AppContainer(private val context: Context) {
    /**
     * A SupervisorJob lets one failed child fail alone instead of cancelling its siblings. Nothing
     * in this class cancels the scope, and here it goes only to AnalyticsRepository.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * One client shared by every backend-based repository, manager and downloader below. Its token
     * is set by init only after every property has been built.
     */
    val backend = BackendClient()
    /** The app's number format: grouped thousands and two decimals. */
    val numberFormatter = DecimalFormat("#,##0.00")
    /**
     * Properties are initialized in declaration order, so each one must stay below every property
     * it takes as an argument. This store also keeps the first-open time read further down.
     */
    val appPreferencesRepository = AppPreferencesRepository(context)
    /**
     * Supplies the saved token that init copies into the client. Its userId is read each time
     * create builds the settings, upsell or expired-subscription ViewModel.
     */
    val userDataRepository = UserDataRepository(context)
    val remoteConfigRepository = RemoteConfigRepository(backend)
    /**
     * Most analytics managers below wrap this one repository, and it is the only property given
     * appScope.
     */
    val analyticsRepository = AnalyticsRepository(backend, appScope)
    /**
     * Although its name mentions screenshots, this is a LeaderboardAnalyticsManager. It goes to
     * MainViewModel and to the leaderboard, streak, survey and mentor ViewModels.
     */
    val screenshotAnalyticsManager = LeaderboardAnalyticsManager(context, analyticsRepository)
    val geoRepository = GeoRepository(backend, appPreferencesRepository)
    val profileSettingsRepository = ProfileSettingsRepository(backend)
    /**
     * Shared by MainViewModel and five other ViewModels. The container never calls initialize, so
     * isEnabled stays false until some holder does. The flag lives in the companion, so every
     * instance reads the same value.
     */
    val testFeatureManager = TestFeatureManager(backend)
    /**
     * Its flags start empty and change only when initialize runs, which the container itself never
     * calls. MainViewModel is the only ViewModel that receives it.
     */
    val featureFlagManager = FeatureFlagManager(remoteConfigRepository)
    /**
     * The same instance goes to BillingRepository and to the paywall, upsell and
     * expired-subscription ViewModels.
     */
    val purchaseResultProvider = PurchaseResultProvider()
    val billingRepository = BillingRepository(purchaseResultProvider)
    /**
     * LoginUseCase and every UsernameValidator built in create sit on top of this one repository.
     */
    val authRepository = AuthRepository(backend, userDataRepository, appPreferencesRepository, analyticsRepository)
    /**
     * One LoginUseCase serves the login, registration and paywall ViewModels.
     */
    val loginUseCase = LoginUseCase(authRepository)
    val registrationRepository = RegistrationRepository(backend)
    val authAnalyticsManager = AuthAnalyticsManager(analyticsRepository)
    val onboardingRepository = OnboardingRepository(backend)
    val onboardingAnalyticsManager = OnboardingAnalyticsManager(analyticsRepository)
    val achievementRepository = AchievementRepository(backend)
    val streakRepository = StreakRepository(backend)
    /**
     * Built with the IO dispatcher. portfolioPriceSocketFactory below is a second, separate
     * LessonRepository that carries a price listener, so state held in one is not seen by the
     * other.
     */
    val lessonRepository = LessonRepository(backend, appPreferencesRepository, Dispatchers.IO, Unit)
    /**
     * One bus for the whole app. The subscription manager, main screen, lesson review, CSAT, app
     * review and pathway ViewModels all get this instance. The bus has no replay, so an event
     * posted while nobody collects is not kept for later subscribers.
     */
    val appEventBus = AppEventBus()
    val profileRepository = ProfileRepository(backend)
    val subscriptionRepository = SubscriptionRepository(backend)
    val coursesRepository = CoursesRepository(backend)
    val coursesAnalyticsManager = CoursesAnalyticsManager(analyticsRepository)
    val learningJourneyRepository = LearningJourneyRepository(backend, profileRepository)
    /**
     * Needs billingRepository and learningJourneyRepository, and the latter needs
     * profileRepository, so these must stay declared above it.
     */
    val pathwayRepository = PathwayRepository(backend, billingRepository, learningJourneyRepository)
    /**
     * CertificatesRepository and CertificateRepository below are different classes. The profile
     * screen gets this one, and the certificate list and claiming screens get the other.
     */
    val certificatesRepository = CertificatesRepository(backend)
    val certificateAnalyticsManager = CertificateAnalyticsManager(analyticsRepository)
    val brokerageAnalytics = BrokerageAnalytics(analyticsRepository)
    val paymentsRepository = PaymentsRepository(backend)
    val pdfFileDownloader = PdfFileDownloader(context, backend)
    val socketClient = SocketClient(backend)
    val lessonAnalytics = LessonAnalytics(analyticsRepository)
    val leaderboardRepository = LeaderboardRepository(backend)
    /**
     * ignoreUnknownKeys makes decoding skip fields that the target class lacks instead of failing.
     * The quiz lesson, quiz loading and pathway ViewModels share this instance.
     */
    val json = Json { ignoreUnknownKeys = true }
    /**
     * CertificateAnalyticsManager above is a different class. This one goes to the certificate
     * list and pathway screens, and that one goes to the profile screen.
     */
    val certificatesAnalyticsManager = CertificatesAnalyticsManager(analyticsRepository)
    val challengesRepository = ChallengesRepository(backend)
    val challengesAnalyticsManager = ChallengesAnalyticsManager(analyticsRepository)
    val booksRepository = BooksRepository(backend)
    /**
     * The book screens' analytics: a plain AnalyticsManager over the shared analytics repository.
     */
    val booksAnalyticsManager = AnalyticsManager(analyticsRepository)
    /**
     * Takes the same event bus the screens get, plus billing. The paywall and expired-subscription
     * ViewModels share this one manager.
     */
    val subscriptionManager = SubscriptionManager(backend, billingRepository, appEventBus)
    val certificateRepository = CertificateRepository(backend)
    val mentorRepository = MentorRepository(backend)
    val appReviewManager = AppReviewManager()
    /**
     * Its prices value is the map that the portfolio price listener below adds each incoming price
     * to, keyed by symbol.
     */
    val simulatorRepository = SimulatorRepository(backend, learningJourneyRepository)
    val simulatorClient = SimulatorClient(backend, socketClient)
    val assetsRepository = AssetsRepository(backend)
    /**
     * One instance is shared by the order-complete and portfolio ViewModels.
     */
    val leadgenBannerRepository = LeadgenBannerRepository()
    val simulatorAnalyticsManager = SimulatorAnalyticsManager(analyticsRepository)
    val brokerageAnalyticsManager = BrokerageAnalyticsManager(analyticsRepository)
    /**
     * Given the shared numberFormatter. The discovery, search, simulator home and portfolio
     * ViewModels all use this one mapper.
     */
    val assetMapper = AssetMapper(numberFormatter)
    /**
     * The cast runs while the container is built. If socketConfig is not a SocketConfig, including
     * null, it throws ClassCastException, and no container is created. Discovery and asset search
     * share the resulting factory.
     */
    val assetsPriceSocketFactory = AssetsListPriceWebSocketFactory(socketClient, assetsRepository.socketConfig as SocketConfig)

    /** The portfolio's price stream: its prices go to the portfolio's price cache. */
    val portfolioPriceSocketFactory = LessonRepository(
        backend, appPreferencesRepository, socketClient,
        PriceSocketListener { simulatorRepository.prices.value += it.symbol to it },
    )

    /** When the app was first opened on this device. */
    val firstOpenTimeMs: Long = appPreferencesRepository.getPreference(KEY_FIRST_OPEN, 0L).takeIf { it > 0 }
        ?: System.currentTimeMillis().also { appPreferencesRepository.setPreference(KEY_FIRST_OPEN, it) }

    /**
     * Runs after every property above, so the client gets the stored token before any ViewModel
     * can be created. The token is read once, and nothing in this class copies a later change.
     */
    init {
        backend.token = userDataRepository.token
    }

    /** A factory for the screen of [route]: its arguments reach the ViewModel's SavedStateHandle. */
    fun viewModelFactory(route: Any? = null, typeMap: Map<KType, NavType<*>> = emptyMap()) =
        object : ViewModelProvider.Factory {
            // The cast to T holds because each branch of create builds exactly the class it
            // matched. Every create call also makes a new SavedStateHandle from the same route.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                create(modelClass, savedStateHandle(route, typeMap)) as T
        }

    /**
     * Matching uses exact class equality, so a subclass or any class not listed reaches the error
     * branch. Adding a screen means adding a branch here. Each call returns a new ViewModel built
     * from the shared instances, while validators and formatters written inline are made anew per
     * ViewModel.
     */
    private fun create(modelClass: Class<*>, handle: SavedStateHandle): ViewModel = when (modelClass) {
        // The only ViewModel given featureFlagManager and the remote config repository, along with
        // testFeatureManager.
        MainViewModel::class.java -> MainViewModel(
            userDataRepository, appPreferencesRepository, remoteConfigRepository, analyticsRepository,
            screenshotAnalyticsManager, geoRepository, profileSettingsRepository, testFeatureManager,
            featureFlagManager, context,
        )
        WelcomeViewModel::class.java -> WelcomeViewModel(context, analyticsRepository, billingRepository)
        LoginViewModel::class.java -> LoginViewModel(
            authRepository, userDataRepository, appPreferencesRepository, EmailValidator(), loginUseCase,
            authAnalyticsManager, analyticsRepository,
        )
        // Each RegistrationViewModel gets its own email, username and password validators, and the
        // username validator is built over the shared authRepository.
        RegistrationViewModel::class.java -> RegistrationViewModel(
            appPreferencesRepository, registrationRepository, EmailValidator(), UsernameValidator(authRepository),
            PasswordValidator(), registrationRepository, loginUseCase, authAnalyticsManager,
        )
        OnboardingViewModel::class.java -> OnboardingViewModel(
            onboardingRepository, achievementRepository, appPreferencesRepository, analyticsRepository,
            onboardingAnalyticsManager, streakRepository, lessonRepository,
        )
        SkillsViewModel::class.java -> SkillsViewModel(onboardingAnalyticsManager)
        OnboardingWelcomeViewModel::class.java -> OnboardingWelcomeViewModel(onboardingAnalyticsManager)
        // firstOpenTimeMs was fixed when the container was built, so every MainScreenViewModel
        // sees the same value for the whole process.
        MainScreenViewModel::class.java -> MainScreenViewModel(
            handle, profileRepository, subscriptionRepository, appPreferencesRepository, appEventBus,
            analyticsRepository, profileSettingsRepository, lessonRepository, firstOpenTimeMs,
        )
        // Given the one-minute refresh interval from the companion, the same value the simulator
        // home screen gets.
        HomeScreenViewModel::class.java -> HomeScreenViewModel(
            profileRepository, subscriptionRepository, numberFormatter, HOME_REFRESH_INTERVAL_MILLIS, testFeatureManager,
        )
        CoursesViewModel::class.java -> CoursesViewModel(
            coursesRepository, geoRepository, appPreferencesRepository, coursesAnalyticsManager, achievementRepository,
        )
        AllCoursesViewModel::class.java -> AllCoursesViewModel(
            handle, coursesRepository, profileRepository, numberFormatter, appPreferencesRepository,
        )
        CourseDetailsViewModel::class.java -> CourseDetailsViewModel(handle, coursesRepository, coursesAnalyticsManager)
        // Takes CertificatesRepository and CertificateAnalyticsManager, not the similarly named
        // CertificateRepository and CertificatesAnalyticsManager.
        ProfileViewModel::class.java -> ProfileViewModel(
            context, profileRepository, achievementRepository, userDataRepository, appPreferencesRepository,
            pathwayRepository, lessonRepository, certificatesRepository, authAnalyticsManager, brokerageAnalytics,
            certificateAnalyticsManager, numberFormatter,
        )
        EditEmailUsernameViewModel::class.java -> EditEmailUsernameViewModel(
            appPreferencesRepository, userDataRepository, profileSettingsRepository, UsernameValidator(authRepository),
            authAnalyticsManager,
        )
        ChangeEmailViewModel::class.java -> ChangeEmailViewModel(
            handle, appPreferencesRepository, userDataRepository, profileSettingsRepository, EmailValidator(),
            authAnalyticsManager,
        )
        EditAvatarViewModel::class.java -> EditAvatarViewModel(handle, authAnalyticsManager, profileRepository)
        AchievementsListViewModel::class.java -> AchievementsListViewModel(authAnalyticsManager, achievementRepository)
        // The user id is read at creation. A missing id gives 0L, and a later change does not
        // reach a ViewModel already built.
        SettingsViewModel::class.java -> SettingsViewModel(
            authRepository, userDataRepository, appPreferencesRepository, authAnalyticsManager, subscriptionRepository,
            userDataRepository.userId?.toLong() ?: 0L,
        )
        PaymentHistoryViewModel::class.java -> PaymentHistoryViewModel(paymentsRepository, numberFormatter, pdfFileDownloader)
        // When the route carries no subscriptionId, the handle returns null and the screen gets
        // 0L.
        PDFReportsViewModel::class.java -> PDFReportsViewModel(subscriptionRepository, handle[SUBSCRIPTION_ID] ?: 0L)
        // Gets a fresh SimulatorCurrencyFormatter with its own DecimalFormat rather than the
        // shared numberFormatter.
        AssetViewModel::class.java -> AssetViewModel(
            context, handle, simulatorClient, userDataRepository, learningJourneyRepository, simulatorRepository,
            profileRepository, simulatorClient, lessonRepository, appPreferencesRepository, SimulatorCurrencyFormatter(),
            simulatorAnalyticsManager,
        )
        BrokerageViewModel::class.java -> BrokerageViewModel(handle, lessonRepository, brokerageAnalyticsManager)
        // Shares assetsPriceSocketFactory, the factory built from the assets repository's socket
        // config, with SearchAssetsViewModel.
        DiscoveryViewModel::class.java -> DiscoveryViewModel(
            assetsPriceSocketFactory, profileRepository, assetsRepository, geoRepository, authAnalyticsManager, assetMapper,
            numberFormatter,
        )
        GuideLessonViewModel::class.java -> GuideLessonViewModel(handle, appPreferencesRepository, authAnalyticsManager, lessonRepository)
        // Shares portfolioPriceSocketFactory with PortfolioViewModel, so prices it streams land in
        // the same simulator repository map. It refreshes on the one-minute interval.
        SimulatorHomeViewModel::class.java -> SimulatorHomeViewModel(
            portfolioPriceSocketFactory, profileRepository, subscriptionRepository, simulatorRepository, achievementRepository,
            authAnalyticsManager, assetMapper, AmountFormatter(), numberFormatter, HOME_REFRESH_INTERVAL_MILLIS,
        )
        // Every order screen gets new AmountFormatter, trade and sell validators and visual
        // transformation instances, so none of their state is shared between orders.
        OrderViewModel::class.java -> OrderViewModel(
            handle, pathwayRepository, profileRepository, AmountFormatter(), TradeAmountsValidatorImpl(), SellAmountsValidator(),
            authAnalyticsManager, OrderVisualTransformation(),
        )
        OrderCompleteViewModel::class.java -> OrderCompleteViewModel(
            handle, streakRepository, profileRepository, leadgenBannerRepository, appPreferencesRepository, authAnalyticsManager,
        )
        // System.currentTimeMillis() is evaluated on each create, so every new PortfolioViewModel
        // gets the time it was built, not the container's start. The snapshot mapper,
        // PortfolioFormatter and the last argument all take the one shared numberFormatter.
        PortfolioViewModel::class.java -> PortfolioViewModel(
            context, portfolioPriceSocketFactory, profileRepository, subscriptionRepository, simulatorRepository,
            leadgenBannerRepository, lessonRepository, achievementRepository, authAnalyticsManager, appPreferencesRepository,
            assetMapper, PortfolioSnapshotMapper(numberFormatter), PortfolioFormatter(numberFormatter), numberFormatter,
            System.currentTimeMillis(),
        )
        // Uses the same assets price factory and asset mapper as discovery.
        SearchAssetsViewModel::class.java -> SearchAssetsViewModel(
            assetsPriceSocketFactory, profileRepository, assetsRepository, geoRepository, lessonRepository,
            simulatorAnalyticsManager, appPreferencesRepository, assetMapper, numberFormatter,
        )
        // Gets Dispatchers.IO directly, the same dispatcher the shared lessonRepository was built
        // with.
        LessonViewModel::class.java -> LessonViewModel(
            handle, Dispatchers.IO, context, lessonRepository, profileRepository, numberFormatter, lessonAnalytics, brokerageAnalytics,
        )
        LessonCompleteViewModel::class.java -> LessonCompleteViewModel(
            handle, appPreferencesRepository, leaderboardRepository, streakRepository, profileSettingsRepository,
            testFeatureManager, lessonAnalytics,
        )
        // Gets the shared event bus and its own InputRequestValidator.
        LessonReviewViewModel::class.java -> LessonReviewViewModel(
            handle, profileRepository, numberFormatter, lessonAnalytics, appEventBus, InputRequestValidator(),
        )
        // Gets the shared json, so decoding through it skips unknown keys.
        QuizLessonViewModel::class.java -> QuizLessonViewModel(streakRepository, profileRepository, numberFormatter, analyticsRepository, json, handle)
        QuizLoadingViewModel::class.java -> QuizLoadingViewModel(streakRepository, analyticsRepository, json, handle)
        QuizLessonResultViewModel::class.java -> QuizLessonResultViewModel(
            handle, streakRepository, streakRepository, profileSettingsRepository, numberFormatter, testFeatureManager,
        )
        LearningPathsViewModel::class.java -> LearningPathsViewModel(learningJourneyRepository, appPreferencesRepository, authAnalyticsManager, handle)
        LearningPathDetailsViewModel::class.java -> LearningPathDetailsViewModel(
            learningJourneyRepository, appPreferencesRepository, authAnalyticsManager, handle,
        )
        ChallengesViewModel::class.java -> ChallengesViewModel(challengesRepository, numberFormatter)
        ChallengeDetailsViewModel::class.java -> ChallengeDetailsViewModel(handle, challengesRepository, challengesAnalyticsManager)
        ActiveChallengeViewModel::class.java -> ActiveChallengeViewModel(
            handle, challengesRepository, profileRepository, challengesAnalyticsManager, numberFormatter,
        )
        ChallengeTaskViewModel::class.java -> ChallengeTaskViewModel(handle, challengesRepository)
        ChallengeTaskResultViewModel::class.java -> ChallengeTaskResultViewModel(handle, challengesRepository, challengesAnalyticsManager)
        BooksViewModel::class.java -> BooksViewModel(booksRepository, booksAnalyticsManager)
        BookDetailsViewModel::class.java -> BookDetailsViewModel(handle, booksRepository, booksAnalyticsManager)
        ChaptersViewModel::class.java -> ChaptersViewModel(handle, booksAnalyticsManager)
        ReadingViewModel::class.java -> ReadingViewModel(handle, booksRepository, booksAnalyticsManager)
        ReadingCompletedViewModel::class.java -> ReadingCompletedViewModel(handle, booksRepository, booksAnalyticsManager)
        QuizViewModel::class.java -> QuizViewModel(authRepository, analyticsRepository)
        // Gets two formats. The shared numberFormatter shows 1234.5 as "1,234.50", and the new
        // "#,##0" format shows it as "1,234", since DecimalFormat rounds half-even by default and
        // 1234 is even.
        PaywallViewModel::class.java -> PaywallViewModel(
            handle, purchaseResultProvider, subscriptionManager, analyticsRepository, authRepository, loginUseCase,
            numberFormatter, DecimalFormat("#,##0"),
        )
        // The user id is read at creation, with 0L when it is missing, as for the settings and
        // expired-subscription screens.
        UpsellViewModel::class.java -> UpsellViewModel(
            handle, purchaseResultProvider, pathwayRepository, userDataRepository.userId?.toLong() ?: 0L, analyticsRepository,
        )
        SubscriptionExpiredViewModel::class.java -> SubscriptionExpiredViewModel(
            handle, purchaseResultProvider, subscriptionManager, userDataRepository.userId?.toLong() ?: 0L, authRepository,
        )
        // A route without leaderboardId falls back to 1L, unlike the 0L fallback used for
        // subscriptionId.
        LeaderboardHomeViewModel::class.java -> LeaderboardHomeViewModel(
            subscriptionRepository, profileRepository, numberFormatter, leaderboardRepository, screenshotAnalyticsManager,
            handle[LEADERBOARD_ID] ?: 1L,
        )
        LessonLeaderboardViewModel::class.java -> LessonLeaderboardViewModel(handle, leaderboardRepository, numberFormatter, testFeatureManager)
        StreakCalendarViewModel::class.java -> StreakCalendarViewModel(screenshotAnalyticsManager, streakRepository, numberFormatter)
        StreakUpdateViewModel::class.java -> StreakUpdateViewModel(
            handle, profileRepository, streakRepository, screenshotAnalyticsManager, testFeatureManager,
        )
        QuestHomeViewModel::class.java -> QuestHomeViewModel(profileSettingsRepository, authAnalyticsManager)
        QuestUpdateViewModel::class.java -> QuestUpdateViewModel(
            handle, profileSettingsRepository, profileRepository, numberFormatter, authAnalyticsManager,
        )
        CertificatesViewModel::class.java -> CertificatesViewModel(
            context, certificateRepository, profileRepository, certificatesAnalyticsManager, numberFormatter,
        )
        ClaimingCertificateViewModel::class.java -> ClaimingCertificateViewModel(handle, certificateRepository)
        CourseFinishSurveyViewModel::class.java -> CourseFinishSurveyViewModel(profileRepository, screenshotAnalyticsManager, InputRequestValidator())
        // Gets the shared event bus, as the app review screen does.
        CsatViewModel::class.java -> CsatViewModel(profileRepository, appEventBus, InputRequestValidator(), screenshotAnalyticsManager)
        InAppSurveyViewModel::class.java -> InAppSurveyViewModel()
        AppReviewScreenViewModel::class.java -> AppReviewScreenViewModel(appReviewManager, appEventBus)
        MentorViewModel::class.java -> MentorViewModel(context, mentorRepository, screenshotAnalyticsManager, InputRequestValidator())
        else -> error("No ViewModel ${modelClass.name} in the container")
    }

    /** The screen of one learning pathway. */
    fun pathwayViewModel(pathwayId: Long) = PathwayViewModel(
        context, appEventBus, profileRepository, numberFormatter, pathwayRepository, achievementRepository, pathwayRepository,
        appPreferencesRepository, analyticsRepository, authAnalyticsManager, brokerageAnalytics, certificatesAnalyticsManager,
        json, subscriptionRepository, pathwayId,
    )

    /**
     * The keys and savedStateHandle need no container instance, so callers can build a handle or
     * read a key without one.
     */
    companion object {
        /** The SavedStateHandle key of the subscription whose reports a screen shows. */
        const val SUBSCRIPTION_ID = "subscriptionId"

        /** The SavedStateHandle key of the leaderboard a screen follows. */
        const val LEADERBOARD_ID = "leaderboardId"
        // A stored value of 0 or less counts as unset. On that first launch the current time is
        // written, and later launches read it back unchanged.
        private const val KEY_FIRST_OPEN = "first_open_time_ms"
        // 60_000 ms is one minute. It goes to both the home and simulator home ViewModels.
        private const val HOME_REFRESH_INTERVAL_MILLIS = 60_000L

        /**
         * Stores [route]'s arguments as navigation does: the route is written as its URL, matched
         * against its destination's pattern, and each argument parsed by its NavType.
         */
        @OptIn(InternalSerializationApi::class)
        @Suppress("UNCHECKED_CAST")
        fun savedStateHandle(route: Any?, typeMap: Map<KType, NavType<*>> = emptyMap()): SavedStateHandle {
            // With no route the handle is empty, so screens fall back to their own defaults, such
            // as 0L for subscriptionId or 1L for leaderboardId.
            if (route == null) return SavedStateHandle()
            // A map skips NavType parsing, and its values go in with their own types. Keys are
            // turned to strings, so mapOf("leaderboardId" to 5L) gives the leaderboard screen 5L,
            // and an Int key 1 becomes "1".
            if (route is Map<*, *>) return SavedStateHandle(route.mapKeys { it.key.toString() })
            // The destination exists only to hold the route pattern derived from the route's
            // class. It uses a fresh navigator provider and is not added to any graph.
            val destination = NavDestinationBuilder(NavGraphNavigator(NavigatorProvider()), route::class, typeMap).build()
            val arguments = route::class.serializer().generateNavArguments(typeMap)
            // Maps each argument name to its NavType. A property whose type has no built-in
            // NavType needs an entry in typeMap.
            val types = arguments.associate { it.name to it.argument.type as NavType<Any?> }
            // Writing the route as a string and matching it back parses every argument through its
            // NavType, so the handle holds the same values navigation would store. A route that
            // failed to match its own pattern stops here with an error.
            val args = destination.matchRoute(generateRouteWithArgs(route, types))?.matchingArgs
                ?: error("Route $route does not match its own pattern")
            // Copies every bundle entry into a plain map. For example, a route object with id = 5L
            // gives a handle where "id" reads 5L.
            return SavedStateHandle(args.keySet().associateWith { args.get(it) })
        }
    }
}
