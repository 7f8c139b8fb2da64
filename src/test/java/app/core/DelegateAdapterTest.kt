/*
 * Checks how DelegateAdapter behaves for each kind of object it can be built around: consent
 * codes, key bytes, font queries, files, list layout bounds, loaded ads, text, the WebView bridge,
 * crypto engines, streams, database helpers and picker MIME types. Each test builds the adapter
 * from a target object, plus a number where one is given, and then calls the one method that fits
 * that target. Robolectric supplies working content providers, views, files and SQLite.
 */
package app.core

import adcache.AdDataProvider
import adformat.LoadedAd
import ads.LoadRequest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import bytes.ImmutableBytes
import database.DatabaseCallback
import datastream.DataStream
import keyaccess.KeyAccessToken
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import recycler.ListLayoutManager
import recycler.ListLayoutParams
import streams.MutableStateStream
import streams.StreamCollector
import java.io.File
import java.io.FileNotFoundException
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

@RunWith(RobolectricTestRunner::class)
class DelegateAdapterTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Echoes back what a query sends. Its one row holds the selection and the single selection
     * argument, so the test can check the exact selection the adapter builds. single() throws if
     * more than one argument arrives.
     */
    class FontProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
            MatrixCursor(arrayOf("selection", "arg")).apply { addRow(arrayOf(selection, args?.single())) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /**
     * Does nothing when resumed; the collect test only looks at the values emitted and at what
     * collect returns right away.
     */
    private val continuation = object : Continuation<Any?> {
        override val context = EmptyCoroutineContext
        override fun resumeWith(result: Result<Any?>) {}
    }

    /**
     * Only a one-character string maps to a status. Null, empty and two-character strings all fall
     * back to UNINITIALIZED, the same fallback that ConsentParser uses for unknown codes.
     */
    @Test
    fun fromCharStringParsesOnlyOneCharacterCodes() {
        assertEquals(ConsentStatus.GRANTED, DelegateAdapter.fromCharString("1").target)
        assertEquals(ConsentStatus.DENIED, DelegateAdapter.fromCharString("0").target)
        for (code in listOf(null, "", "ab")) {
            assertEquals(ConsentStatus.UNINITIALIZED, DelegateAdapter.fromCharString(code).target)
        }
    }

    @Test
    fun ofSecretKeyBytesKeepsACopyAndNeedsAToken() {
        val bytes = byteArrayOf(1, 2, 3)
        val key = DelegateAdapter.ofSecretKeyBytes(bytes, KeyAccessToken())
        // Changing the caller's array after the call must not reach the key, so the key keeps its
        // own copy of 1, 2, 3.
        bytes[0] = 9
        assertArrayEquals(byteArrayOf(1, 2, 3), (key.target as ImmutableBytes).toByteArray())
        assertThrows(NullPointerException::class.java) { DelegateAdapter.ofSecretKeyBytes(bytes, null) }
    }

    @Test
    fun fontQueryReachesTheProviderOfTheAuthority() {
        // Registers FontProvider under the authority fonts.test so that the adapter's query
        // resolves to it.
        Robolectric.buildContentProvider(FontProvider::class.java)
            .create(ProviderInfo().apply { authority = "fonts.test" })
        val uri = Uri.parse("content://fonts.test/fonts")
        val query = DelegateAdapter(app, uri)
        query.query(uri, null, arrayOf("Roboto"))!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("query = ?", it.getString(0))
            assertEquals("Roboto", it.getString(1))
        }
        query.close()

        // This adapter is queried with the same fonts.test uri yet finds nothing. So the authority
        // given at construction, not the query's uri, picks the provider, and an unknown authority
        // gives null rather than an exception.
        val missing = DelegateAdapter(app, Uri.parse("content://absent.test/fonts"))
        assertNull(missing.query(uri, null, arrayOf("Roboto")))
        missing.close()
    }

    @Test
    fun openChannelReadsTheFile() {
        val file = File(app.filesDir, "data.bin").apply { writeBytes(byteArrayOf(4, 5, 6)) }
        // The file holds three bytes, so the channel reports size 3; a file that doesn't exist
        // throws FileNotFoundException.
        DelegateAdapter(file, 5).openChannel().use { assertEquals(3L, it.size()) }
        assertThrows(FileNotFoundException::class.java) { DelegateAdapter(File(app.filesDir, "none"), 5).openChannel() }
    }

    @Test
    fun listBoundsFollowTheParentAndChildLayout() {
        val parent = object : ViewGroup(app) {
            override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}
        }
        parent.setPadding(24, 0, 16, 0)
        val child = View(app)
        parent.addView(child)
        child.layoutParams = ListLayoutParams(200, 50).apply {
            leftMargin = 8
            rightMargin = 8
            decorInsets.set(4, 0, 4, 0)
        }
        parent.layout(0, 0, 1080, 200)
        child.layout(100, 0, 300, 50)
        // Expected bounds: parent start is the left padding, 24. Parent end is 1080 minus the
        // right padding of 16, which is 1064. Child start is its left edge 100 minus margin 8 and
        // inset 4, which is 88. Child end is its right edge 300 plus margin 8 and inset 4, which
        // is 312.
        val bounds = DelegateAdapter(ListLayoutManager(parent), 9)

        assertEquals(24, bounds.getParentStart())
        assertSame(child, bounds.getChildAt(0))
        assertEquals(1064, bounds.getParentEnd())
        assertEquals(88, bounds.getChildStart(child))
        assertEquals(312, bounds.getChildEnd(child))
    }

    @Test
    fun onAdLoadedKeepsTheAdUnderTheRequestKey() {
        val provider = AdDataProvider()
        val ad = LoadedAd("unit-1")
        DelegateAdapter(PendingAdLoad(provider, LoadRequest("key-1"), ad), 10).onAdLoaded()
        // The ad is stored in the provider's map under the request's key, not under the ad unit
        // name.
        assertSame(ad, provider.previouslyLoadedAds["key-1"])
    }

    @Test
    fun getTextReturnsTheHeldText() {
        assertEquals("hello", DelegateAdapter("hello", 11).getText())
    }

    @Test
    fun webViewBridgeTypesTheProviderObjects() {
        val calls = ArrayList<String>()
        val handler = InvocationHandler { _, method, _ -> calls.add(method.name); null }
        val factory = Proxy.newProxyInstance(
            javaClass.classLoader, arrayOf(WebViewProviderFactoryBoundaryInterface::class.java)
        ) { _, method, _ -> if (method.name == "getSupportedFeatures") arrayOf("FEATURE") else handler }
        val bridge = DelegateAdapter(factory, 12)

        assertArrayEquals(arrayOf("FEATURE"), bridge.getWebViewFeatures())
        bridge.createWebView(WebView(app)).webViewClient
        bridge.getStatics().safeBrowsingPrivacyPolicyUrl
        bridge.getWebkitToCompatConverter().convertSettings(null)
        // Each typed object forwards its one call to the handler in the order the calls were made;
        // the handler returns null for all of them.
        assertEquals(listOf("getWebViewClient", "getSafeBrowsingPrivacyPolicyUrl", "convertSettings"), calls)
    }

    @Test
    fun createFindsEachEngineInAPreferredProvider() {
        // Pairs each adapter kind with an algorithm name and the engine class that the created
        // object must be an instance of.
        val engines = mapOf(
            15 to ("AES/GCM/NoPadding" to Cipher::class.java),
            16 to ("ECDH" to KeyAgreement::class.java),
            17 to ("EC" to KeyFactory::class.java),
            18 to ("EC" to KeyPairGenerator::class.java),
            19 to ("HmacSHA256" to Mac::class.java),
            20 to ("SHA-256" to MessageDigest::class.java),
            21 to ("SHA256withECDSA" to Signature::class.java)
        )
        for ((kind, engine) in engines) {
            assertTrue(engine.second.isInstance(DelegateAdapter(ProviderFactory(kind), 13).create(engine.first)))
        }
        // An unknown algorithm fails with a GeneralSecurityException that carries the message
        // below and the underlying lookup error as its cause; a null name also fails.
        val error = assertThrows(GeneralSecurityException::class.java) {
            DelegateAdapter(ProviderFactory(20), 13).create("NO-SUCH-DIGEST")
        }
        assertEquals("No good Provider found.", error.message)
        assertNotNull(error.cause)
        assertThrows(GeneralSecurityException::class.java) { DelegateAdapter(ProviderFactory(20), 13).create(null) }
    }

    @Test
    fun collectForwardsEachValue() {
        val seen = ArrayList<Any?>()
        val collector = object : StreamCollector {
            override fun emit(value: Any?, continuation: Continuation<*>): Any? = seen.add(value)
        }
        // The finite stream emits a and b and then returns Unit. The state stream emits its
        // current value c and then returns COROUTINE_SUSPENDED instead of finishing.
        assertEquals(Unit, DelegateAdapter(DataStream("a", "b"), 1).collect(collector, continuation))
        assertSame(COROUTINE_SUSPENDED, DelegateAdapter(MutableStateStream("c"), 8).collect(collector, continuation))
        assertEquals(listOf("a", "b", "c"), seen)
    }

    @Test
    fun createConfigurationOpensInTheNoBackupDirectoryOrRefuses() {
        val created = ArrayList<String>()
        val callback = object : DatabaseCallback(1) {
            override fun onCreate(db: SQLiteDatabase) { created.add(db.path) }
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }
        val factory = DelegateAdapter(app, 15)
        // The configuration's context is null and its no-backup flag is false. Even so, the
        // database is created in the no-backup directory of the adapter's own context, as the path
        // recorded by onCreate shows.
        val helper = factory.createConfiguration(DatabaseConfiguration(null, "events.db", callback, false))
        // Opening the database for writing is what runs onCreate for the new file.
        helper.writableDatabase.close()
        assertEquals(listOf(File(app.noBackupFilesDir, "events.db").path), created)

        // Each case lacks one input and must throw IllegalArgumentException: a null callback, an
        // adapter built without a context, and an empty database name.
        for ((adapter, configuration) in listOf(
            factory to DatabaseConfiguration(app, "events.db", null, false),
            DelegateAdapter(15) to DatabaseConfiguration(app, "events.db", callback, false),
            factory to DatabaseConfiguration(app, "", callback, false)
        )) {
            assertThrows(IllegalArgumentException::class.java) { adapter.createConfiguration(configuration) }
        }
    }

    @Test
    fun mimeTypeForMapsEachPickerType() {
        val types = mapOf(
            "custom" to "*/*", "any" to "*/*", "dir" to "dir", "audio" to "audio/*",
            "image" to "image/*", "media" to "image/*,video/*", "video" to "video/*", "text" to null
        )
        for ((type, mime) in types) assertEquals(mime, ProviderFactory.mimeTypeFor(type))
    }
}
