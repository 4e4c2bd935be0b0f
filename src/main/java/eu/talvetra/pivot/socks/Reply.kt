/*
 * Names the SOCKS reply status codes, each a single-byte value from 0x00 to 0x08, that tell the
 * client how its request ended.
 */
package eu.talvetra.pivot.socks

object Reply {
    /**
     * Only zero means success; every other code names a failure cause.
     */
    const val SUCCEEDED: Int = 0x00
    const val GENERAL_FAILURE: Int = 0x01
    const val CONNECTION_NOT_ALLOWED: Int = 0x02
    const val NETWORK_UNREACHABLE: Int = 0x03
    const val HOST_UNREACHABLE: Int = 0x04
    const val CONNECTION_REFUSED: Int = 0x05
    const val TTL_EXPIRED: Int = 0x06
    const val COMMAND_NOT_SUPPORTED: Int = 0x07
    const val ADDRESS_TYPE_NOT_SUPPORTED: Int = 0x08
}
