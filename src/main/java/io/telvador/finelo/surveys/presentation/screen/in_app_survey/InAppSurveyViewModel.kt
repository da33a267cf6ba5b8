/*
 * Declares a ViewModel subclass with no members of its own, so it keeps no state.
 */
package io.telvador.finelo.surveys.presentation.screen.in_app_survey

import androidx.lifecycle.ViewModel

internal class InAppSurveyViewModel : ViewModel()
