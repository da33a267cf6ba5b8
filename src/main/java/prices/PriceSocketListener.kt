package prices

import io.telvador.finelo.simulator.domain.model.AssetPrice

/** Hears each price the stream sends. */
fun interface PriceSocketListener {
    /**
     * Called from OkHttp's socket thread, once for each decoded message.
     */
    fun onPrice(price: AssetPrice)
}
