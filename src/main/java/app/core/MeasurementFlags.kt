package app.core

/**
 * Every measurement flag, each loaded through the ProviderFactory of its kind.
 */
object MeasurementFlags {
    @JvmField
    val ALL_FLAGS: List<LazyFlag> = listOf<Any>(100, 500, true, false, 10000, true)
        .mapIndexed { kind, default -> LazyFlag("measurement.flag_$kind", default, ProviderFactory(kind)) }
}
