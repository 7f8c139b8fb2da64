// Stand-in for the bundled measurement library's lookup of the measurement service client.
package support

import app.core.MeasurementApp
import app.core.ServiceClient

object ServiceLocator {
    @JvmStatic
    fun serviceClient(app: MeasurementApp): ServiceClient = ServiceClient(app)
}
