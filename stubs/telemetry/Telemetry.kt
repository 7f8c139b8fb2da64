// Stand-in for Google Play services' client telemetry API, client and service proxy.
package telemetry

import android.os.IBinder
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.internal.BaseGmsClient
import com.google.android.gms.internal.base.zaa

object TelemetryLogging {
    @JvmField val API: Api<*> = Api<Any>("ClientTelemetry.API")
}

class TelemetryServiceProxy(remote: IBinder) : zaa(remote, "telemetry.TelemetryService")

class TelemetryServiceClient(service: TelemetryServiceProxy) : BaseGmsClient<TelemetryServiceProxy>(service)
