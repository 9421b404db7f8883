/*
 * Declares one callback that receives a result as a plain string.
 */
package raltevo.`in`.eaglelive.interfaces

interface NetworkInterface {
    fun callback(result: String)
}
