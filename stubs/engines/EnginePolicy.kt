// Stand-in for the bundled crypto library's engine lookup.
package engines

import java.security.GeneralSecurityException

interface EnginePolicy {
    @Throws(GeneralSecurityException::class)
    fun create(algorithm: String?): Any
}
