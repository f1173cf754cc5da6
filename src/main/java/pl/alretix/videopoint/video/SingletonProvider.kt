/*
 * Hands out the shared Singleton instance each time it is invoked.
 */
package pl.alretix.videopoint.video

import pl.alretix.videopoint.Singleton

object SingletonProvider : () -> Singleton {
    override fun invoke(): Singleton = Singleton.getInstance()
}
