/*
 * Bundles many small, unrelated implementations behind one class: each instance stores a wrapped
 * object in target and an integer kind, and each interface method casts target to the one type it
 * needs, such as a content provider client, a file, a layout manager, a WebView provider factory,
 * a crypto factory or a measurement component. Only collect and accept branch on kind. Every other
 * method assumes the instance was built with a matching target, and a wrong pairing fails at call
 * time with a cast exception. The constructors and companion factories set kind and target
 * together, so use the matching one rather than the primary constructor. The deferred deep link
 * handler is the longest path: it validates the HTTP result, parses JSON, checks that an activity
 * resolves the link, records an event, saves the link and then broadcasts.
 */
package app.core

import ads.AdLoadListener
import android.app.Activity
import android.app.BroadcastOptions
import android.app.Service
import android.content.ContentProviderClient
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.RemoteException
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.webkit.WebView
import channels.ChannelSource
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.internal.RemoteCall
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.common.internal.TelemetryData
import com.google.android.gms.common.util.BiConsumer
import com.google.android.gms.internal.base.zaa
import com.google.android.gms.internal.base.zac
import com.google.android.gms.tasks.TaskCompletionSource
import bytes.ImmutableBytes
import datastream.DataStream
import engines.EnginePolicy
import fontprovider.ProviderQuery
import keyaccess.KeyAccessToken
import layoutcallbacks.LayoutCallback
import org.chromium.net.WebViewProviderFactory
import org.chromium.support_lib_boundary.StaticsBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil
import recycler.BoundsCallback
import recycler.ListLayoutManager
import recycler.ListLayoutParams
import sqlite.DatabaseObserver
import sqlite.OpenHelperFactory
import sqlite.SqliteOpenHelper
import sqliteframework.FrameworkDatabase
import sqliteframework.FrameworkOpenHelper
import streams.ForwardingCollector
import streams.MutableStateStream
import streams.Stream
import streams.StreamCollector
import telemetry.TelemetryServiceClient
import text.TextSource
import windowlayout.ListenerSubscription
import windowlayout.ProxyConsumerHandler
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.net.HttpURLConnection
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.nio.channels.FileChannel
import java.security.GeneralSecurityException
import java.security.Provider
import java.security.Security
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.reflect.KClass
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds one of several small delegates; [kind] selects the behaviour and [target] the wrapped object.
 */
class DelegateAdapter(@JvmField var target: Any?, @JvmField val kind: Int) :
    EventLogger,
    DeepLinkResponseListener,
    ProviderQuery,
    ChannelSource,
    Stream,
    DatabaseObserver,
    AdLoadListener,
    EnginePolicy,
    RemoteCall<Any, Any?>,
    TextSource,
    BoundsCallback,
    WebViewProviderFactory,
    OpenHelperFactory
{
    // Leaves target null, so any method that casts target to a non-null type throws on such an
    // instance.
    constructor(kind: Int) : this(null, kind)

    // Kind 7 holds an unstable client for the provider that serves uri. The client is null when no
    // provider matches, which close and query both handle. Call close to release a client that was
    // acquired.
    constructor(context: Context, uri: Uri) : this(context.contentResolver.acquireUnstableContentProviderClient(uri), 7)
    
    // The check runs after the primary constructor has already stored service, so a null from a
    // Java caller fails here rather than in a later cast.
    constructor(service: Service) : this(service, 2) {
        Preconditions.checkNotNull(service)
    }
    
    // Kind 14 wraps the flag in a new AtomicBoolean, so the state can be changed in place without
    // replacing target.
    constructor(value: Boolean) : this(AtomicBoolean(value), 14)
    
    companion object {
        @JvmStatic
        fun fromCharString(value: String?): DelegateAdapter {
            // Only a string of exactly one character is parsed. Null or empty input, or anything
            // longer such as "ab" with length 2, yields UNINITIALIZED.
            val status: ConsentStatus = if (!TextUtils.isEmpty(value) && value!!.length <= 1)
                ConsentParser.fromCode(value[0])
            else 
                ConsentStatus.UNINITIALIZED
            return DelegateAdapter(status, 0)
        }
        
        @JvmStatic
        fun ofSecretKeyBytes(bytes: ByteArray?, access: KeyAccessToken?): DelegateAdapter {
            if (access != null) {
                return DelegateAdapter(ImmutableBytes.copyFrom(bytes), 16)
            }
            throw NullPointerException("SecretKeyAccess required")
        }
    }
    
    // Releases the client from the (Context, Uri) constructor. A null target, as when no provider
    // was found, makes this a no-op.
    override fun close() {
        val client = target as ContentProviderClient?
        if (client != null) {
            client.release()
        }
    }

    // The selection is fixed to "query = ?", and selectionArgs supplies the value for that
    // placeholder. A missing client and a RemoteException both return null, so the result alone
    // does not tell them apart.
    override fun query(uri: Uri, projection: Array<String>?, selectionArgs: Array<String>?): Cursor? {
        val client = target as ContentProviderClient? ?: return null
        return try {
            client.query(uri, projection, "query = ?", selectionArgs, null, null)
        } catch (e: RemoteException) {
            Log.w("FontsProvider", "Unable to query the content provider", e)
            null
        }
    }

    @Throws(FileNotFoundException::class)
    override fun openChannel(): FileChannel {
        return FileInputStream(target as File).channel
    }
    
    // Does nothing, so invalidation events are dropped for this instance.
    override fun onInvalidate(database: FrameworkDatabase) {
    }
    
    // The parent start is the target manager's left padding. getParentEnd below is width minus
    // right padding: a width of 300 with right padding 16 gives 284.
    override fun getParentStart(): Int {
        return (target as ListLayoutManager).getPaddingLeft()
    }
    
    // Counts the decoration inset and the margin beyond the view's right edge: right 100, inset 4
    // and margin 8 give 112.
    override fun getChildEnd(view: View): Int {
        val layoutParams = view.layoutParams as ListLayoutParams
        return view.right + layoutParams.decorInsets.right + layoutParams.rightMargin
    }
    
    // Target must be the pending load that issued the request. The loaded ad is stored under that
    // request's key among the data provider's previously loaded ads.
    override fun onAdLoaded() {
        val pending = target as PendingAdLoad
        pending.dataProvider.previouslyLoadedAds.put(pending.request.key, pending.ad)
    }
    
    // A null target or a non-String target throws instead of returning a value.
    override fun getText(): String {
        return target as String
    }
    
    override fun getChildAt(pos: Int): View {
        return (target as ListLayoutManager).getChildAt(pos)
    }
    
    // Feature names come straight from the wrapped boundary factory, with no filtering.
    override fun getWebViewFeatures(): Array<String> {
        return (target as WebViewProviderFactoryBoundaryInterface).supportedFeatures
    }
    
    override fun getParentEnd(): Int {
        val manager = target as ListLayoutManager
        return manager.width - manager.getPaddingRight()
    }
    
    @Throws(GeneralSecurityException::class)
    override fun create(algorithm: String?): Any {
        // Providers are tried in this fixed order, and names that are not installed are skipped.
        // The first instance that is built successfully is returned.
        val providerNames = arrayOf(
            "GmsCore_OpenSSL",
            "AndroidOpenSSL",
            "Conscrypt"
        )
        val providers = ArrayList<Provider>()
        for (name in providerNames) {
            val provider = Security.getProvider(name)
            if (provider != null) {
                providers.add(provider)
            }
        }
        val it = providers.iterator()
        // Only the first failure is kept as the cause; later failures are discarded.
        var exception: Exception? = null
        while (it.hasNext()) {
            val provider = it.next()
            try {
                // A null algorithm or null target throws inside the try and is caught like any
                // provider failure, so callers see a GeneralSecurityException rather than an NPE.
                return (target as ProviderFactory).getInstanceWithProvider(algorithm!!, provider)
            } catch (e: Exception) {
                if (exception == null) {
                    exception = e
                }
            }
        }
        // Reached when every installed candidate failed, or when none of the three is installed,
        // in which case the cause is null. A null provider, meaning the platform default, is never
        // tried here.
        throw GeneralSecurityException("No good Provider found.", exception)
    }
    
    // Converts the object returned by the wrapped factory to the support-library boundary
    // interface through the reflection helper. getStatics and getWebkitToCompatConverter do the
    // same for their objects.
    override fun createWebView(view: WebView): WebViewProviderBoundaryInterface {
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(
            WebViewProviderBoundaryInterface::class.java,
            (target as WebViewProviderFactoryBoundaryInterface).createWebView(view)
        ) as WebViewProviderBoundaryInterface
    }
    
    override fun getStatics(): StaticsBoundaryInterface {
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(
            StaticsBoundaryInterface::class.java,
            (target as WebViewProviderFactoryBoundaryInterface).statics
        ) as StaticsBoundaryInterface
    }
    
    // The continuation is passed straight through. Kind 8 treats target as a MutableStateStream
    // and always returns COROUTINE_SUSPENDED, whatever that collect returned. Any other kind
    // treats target as a DataStream, maps a completed result to Unit and passes the suspension
    // marker through. The two paths also pass different second arguments, 0 and 1, to
    // ForwardingCollector.
    override fun collect(collector: StreamCollector, continuation: Continuation<*>): Any? {
        if (kind != 8) {
            val forwarding = ForwardingCollector(collector, 1)
            val obj = (this.target as DataStream).collect(forwarding, continuation)
            return if (obj !== COROUTINE_SUSPENDED) Unit else obj
        } else {
            val forwarding = ForwardingCollector(collector, 0)
            (this.target as MutableStateStream).collect(forwarding, continuation)
            return COROUTINE_SUSPENDED
        }
    }
    
    override fun getWebkitToCompatConverter(): WebkitToCompatConverterBoundaryInterface {
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(
            WebkitToCompatConverterBoundaryInterface::class.java,
            (target as WebViewProviderFactoryBoundaryInterface).webkitToCompatConverter
        ) as WebkitToCompatConverterBoundaryInterface
    }
    
    override fun getChildStart(view: View): Int {
        val layoutParams = view.layoutParams as ListLayoutParams
        return view.left - layoutParams.decorInsets.left - layoutParams.leftMargin
    }
    
    // Checks run in this order: callback, then context, then name, so the first missing piece is
    // the one reported. An empty name fails the same way as a null one.
    override fun createConfiguration(configuration: DatabaseConfiguration): SqliteOpenHelper {
        val callback = configuration.mCallback
        if (callback == null) {
            throw IllegalArgumentException("Must set a callback to create the configuration.")
        }
        val context = target as Context?
        if (context == null) {
            throw IllegalArgumentException("Must set a non-null context to create the configuration.")
        }
        val databaseName = configuration.mDatabaseName
        if (TextUtils.isEmpty(databaseName)) {
            throw IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.")
        }
        // The no-backup flag is always true, so the helper always uses the no-backup directory,
        // whatever the incoming configuration asked for.
        return FrameworkOpenHelper(context, databaseName, callback, true)
    }
    
    // With a null or empty appId nothing is posted. An error is logged only when the component has
    // an app; otherwise the call is dropped silently. With an appId, a task holding this adapter
    // is posted to the scheduler instead of logging here.
    override fun logEvent(appId: String?, name: String?, params: Bundle?) {
        val component = target as MeasurementComponent
        if (TextUtils.isEmpty(appId)) {
            val app = component.app
            if (app != null) {
                val logger = app.logger
                MeasurementApp.checkService(logger)
                logger.error.logValue(name, "AppId not known when logging event")
            }
            return
        }
        component.scheduler().post(LogEventTask(this, appId, name, params))
    }
    
    // Builds a proxy implementing java.util.function.Consumer, loaded through the target
    // ClassLoader, and registers it on component by reflection together with activity. The
    // subscription keeps the remove method, component and this same proxy instance, because
    // removal must pass the exact object that was added. A missing method surfaces as
    // NoSuchMethodException from getMethod.
    fun subscribe(component: Any, kotlinClass: KClass<*>, activity: Activity, callback: LayoutCallback): ListenerSubscription {
        val handler = ProxyConsumerHandler(kotlinClass, callback)
        val proxy = Proxy.newProxyInstance(target as ClassLoader, arrayOf(consumerClass()), handler)
        component.javaClass.getMethod("addWindowLayoutInfoListener", Activity::class.java, consumerClass()).invoke(component, activity, proxy)
        val method: Method = component.javaClass.getMethod("removeWindowLayoutInfoListener", consumerClass())
        return ListenerSubscription(method, component, proxy)
    }
    
    // Loads Consumer through the target ClassLoader on each call. The proxy interface and both
    // reflective lookups use this same Class object, so their types agree.
    @Throws(ClassNotFoundException::class)
    fun consumerClass(): Class<*> {
        return (target as ClassLoader).loadClass("java.util.function.Consumer")
    }
    
    // Kind 17 forwards to the wrapped BiConsumer, which then has to complete source itself. Every
    // other kind takes the telemetry path.
    override fun accept(client: Any, source: TaskCompletionSource<Any?>) {
        when (kind) {
            17 -> {
                @Suppress("UNCHECKED_CAST")
                (target as BiConsumer<Api.AnyClient, TaskCompletionSource<Any?>>).accept(client as Api.AnyClient, source)
            }
            else -> {
                // Writes target, which must be TelemetryData, into a parcel obtained from the
                // client's service and passes that parcel to zad with 1. Source is completed with
                // null only after that call returns, so an exception from it leaves source
                // incomplete here.
                val service: zaa = (client as TelemetryServiceClient).service
                val parcel: Parcel = service.zaa()
                zac.zac(parcel, target as TelemetryData)
                service.zad(1, parcel)
                source.setResult(null)
            }
        }
    }
    
    override fun onDeferredDeepLinkResponse(code: Int, error: IOException?, body: ByteArray?) {
        val app = this.target as MeasurementApp
        // Success means 200, 204 or 304 with no IOException. Any other code, or a success code
        // paired with an exception, falls through to the warning at the end.
        val succeeded = code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_NO_CONTENT || code == HttpURLConnection.HTTP_NOT_MODIFIED
        if (succeeded) {
            if (error == null) {
                val preferences = app.preferences
                MeasurementApp.checkComponent(preferences)
                // The retrieved flag is set before the body is examined, so an empty or invalid
                // body still marks the link as retrieved.
                preferences.deepLinkRetrieved.set(true)
                val logger = app.logger
                if (body != null && body.isNotEmpty()) {
                    // Kotlin decodes the bytes as UTF-8.
                    val json = String(body)
                    try {
                        val response = JSONObject(json)
                        // Missing fields default to empty strings and a missing timestamp defaults
                        // to 0.0. Only an empty deeplink stops processing.
                        val deepLink = response.optString("deeplink", "")
                        if (!TextUtils.isEmpty(deepLink)) {
                            val gclid = response.optString("gclid", "")
                            val gbraid = response.optString("gbraid", "")
                            val gadSource = response.optString("gad_source", "")
                            val timestamp = response.optDouble("timestamp", 0.0)
                            val bundle = Bundle()
                            val utils = app.utils
                            MeasurementApp.checkComponent(utils)
                            val utilsApp = utils.host as MeasurementApp
                            val context = utilsApp.context
                            // The deep link is only accepted when some activity can handle it.
                            val handlers: List<ResolveInfo>? = context.packageManager
                                .queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)), 0)
                            // When no activity resolves the link, only a warning is logged:
                            // nothing is recorded, stored or broadcast.
                            if (handlers == null || handlers.isEmpty()) {
                                MeasurementApp.checkService(logger)
                                logger.warning.logArgs("Deferred Deep Link validation failed. gclid, gbraid, deep link", gclid, gbraid, deepLink)
                            } else {
                                // gbraid and gad_source are added only when they are non-empty,
                                // while gclid is always put, even when empty, and _cis is fixed to
                                // ddp.
                                if (!TextUtils.isEmpty(gbraid)) {
                                    bundle.putString("gbraid", gbraid)
                                }
                                if (!TextUtils.isEmpty(gadSource)) {
                                    bundle.putString("gad_source", gadSource)
                                }
                                bundle.putString("gclid", gclid)
                                bundle.putString("_cis", "ddp")
                                // The event is recorded before the link is saved, so it stays
                                // recorded even if saving fails below.
                                app.frontend.recordEvent("auto", "_cmp", bundle)
                                if (!TextUtils.isEmpty(deepLink)) {
                                    try {
                                        val editor: SharedPreferences.Editor = context.getSharedPreferences(
                                            "google.analytics.deferred.deeplink.prefs",
                                            Context.MODE_PRIVATE
                                        ).edit()
                                        editor.putString("deeplink", deepLink)
                                        // The double is stored as its raw bit pattern in a long,
                                        // so readers must convert it back with longBitsToDouble;
                                        // for example, 0.0 is stored as 0.
                                        editor.putLong("timestamp", java.lang.Double.doubleToRawLongBits(timestamp))
                                        // commit writes synchronously and reports success. On
                                        // failure the method returns without broadcasting.
                                        if (!editor.commit()) {
                                            return
                                        }
                                    } catch (e: RuntimeException) {
                                        val utilsLogger = utilsApp.logger
                                        MeasurementApp.checkService(utilsLogger)
                                        utilsLogger.error.logValue(e, "Failed to persist Deferred Deep Link. exception")
                                        return
                                    }
                                    val intent = Intent("android.google.analytics.action.DEEPLINK_ACTION")
                                    // From API 34 the broadcast is sent with a basic
                                    // BroadcastOptions bundle; older versions use the plain
                                    // sendBroadcast.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                        val options = BroadcastCompat.prepareOptions(BroadcastOptions.makeBasic()).toBundle()
                                        BroadcastCompat.sendBroadcastWithOptions(context, intent, options)
                                    } else {
                                        context.sendBroadcast(intent)
                                    }
                                }
                            }
                        } else {
                            MeasurementApp.checkService(logger)
                            logger.debug.log("Deferred Deep Link is empty.")
                        }
                    } catch (e: JSONException) {
                        MeasurementApp.checkService(logger)
                        logger.error.logValue(e, "Failed to parse the Deferred Deep Link response. exception")
                    }
                } else {
                    MeasurementApp.checkService(logger)
                    logger.debug.log("Deferred Deep Link response empty.")
                }
                return
            }
        }
        // The failure path logs the response code and the exception together, and the exception
        // may be null.
        val logger = app.logger
        MeasurementApp.checkService(logger)
        logger.warning.logValues(code, "Network Request for Deferred Deep Link failed. response, exception", error)
    }
}
