package eu.talvetra.pivot.settings

/** egressBind names the interface that the proxy listens on, empty for all. */
data class AppSettings(
    val egressPort: Int = 1080,
    val egressBind: String = "",
    val egressAuth: Boolean = false,
    val egressUser: String = "",
    val egressPass: String = "",
)
