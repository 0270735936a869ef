/*
 * Adapts a Kotlin lambda to Runnable for the Handler and Executor APIs.
 */
package ads.util

internal class BlockRunnable(private val block: () -> Unit) : Runnable {

    override fun run() {
        block()
    }

}
