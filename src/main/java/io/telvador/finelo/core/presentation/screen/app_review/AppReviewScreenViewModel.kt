/*
 * View model holding the app review manager and the app event bus, with a plain Any as its state.
 */
package io.telvador.finelo.core.presentation.screen.app_review

import appreview.AppReviewManager
import base.BaseViewModel
import eventbus.AppEventBus

internal class AppReviewScreenViewModel(
    private val appReviewManager: AppReviewManager,
    private val appEventBus: AppEventBus,
) : BaseViewModel<Any>(Any())
