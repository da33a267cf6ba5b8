/*
 * Gives the process one AppContainer, built on first access.
 */
package io.telvador.finelo.app

import android.app.Application

class FineloApp : Application() {
    val container: AppContainer by lazy { AppContainer(this) }
}
