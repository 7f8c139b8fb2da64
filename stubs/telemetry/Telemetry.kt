// Stand-in for Google Play services' client telemetry client and service proxy.
package telemetry

import android.os.IBinder
import com.google.android.gms.common.internal.BaseGmsClient
import com.google.android.gms.internal.base.zaa

class TelemetryServiceProxy(remote: IBinder) : zaa(remote, "telemetry.TelemetryService")

class TelemetryServiceClient(service: TelemetryServiceProxy) : BaseGmsClient<TelemetryServiceProxy>(service)
