/*
 * Acts as several factories in one class, chosen by kind: a ViewModel factory, a source of JCA
 * engine instances and a flag value source, plus a static MIME type lookup. For ViewModels, kinds
 * 23 and 27 have fixed results, while other kinds build the requested class through its
 * no-argument constructor. getInstanceWithProvider maps kinds 15 to 20 to Cipher, KeyAgreement,
 * KeyFactory, KeyPairGenerator, Mac and MessageDigest, and any other kind to Signature.
 * DelegateAdapter.create calls it once for each candidate provider.
 */
package app.core

import androidx.fragment.app.FragmentManagerViewModel
import androidx.lifecycle.SavedStateHandlesVM
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.google.android.gms.internal.measurement.zzpb
import com.google.android.gms.internal.measurement.zzph
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.Provider
import java.security.Signature
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.NoSuchPaddingException
import kotlin.reflect.KClass

class ProviderFactory(@JvmField val kind: Int) : FlagValueSource, ViewModelProvider.Factory {
    
    companion object {
        /**
         * Exposed as a plain static field, so Java code reads and writes it directly. It starts
         * null.
         */
        @JvmField
        var instance: ProviderFactory? = null

        /**
         * Matching is exact and case-sensitive. "custom" and "any" both map to all types, "media"
         * joins image and video with a comma, and any other name, such as "Audio", gives null.
         */
        @JvmStatic
        fun mimeTypeFor(type: String): String? = when (type) {
            "custom", "any" -> "*/*"
            "dir" -> "dir"
            "audio" -> "audio/*"
            "image" -> "image/*"
            "media" -> "image/*,video/*"
            "video" -> "video/*"
            else -> null
        }
    }
    
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return when (kind) {
            23 -> FragmentManagerViewModel(true) as T
            27 -> throw UnsupportedOperationException("`Factory.create(String, CreationExtras)` is not implemented. You may need to override the method and provide a custom implementation. Note that using `Factory.create(String)` is not supported and considered an error.")
            else -> try {
                modelClass.getDeclaredConstructor().newInstance()
            } catch (e: NoSuchMethodException) {
                throw RuntimeException("Cannot create an instance of $modelClass", e)
            } catch (e: InstantiationException) {
                throw RuntimeException("Cannot create an instance of $modelClass", e)
            } catch (e: IllegalAccessException) {
                throw RuntimeException("Cannot create an instance of $modelClass", e)
            }
        }
    }
    
    @Throws(NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    fun getInstanceWithProvider(algorithm: String, provider: Provider?): Any {
        return when(kind) {
            15 -> if (provider == null) {
                Cipher.getInstance(algorithm)
            } else {
                Cipher.getInstance(algorithm, provider)
            }
            16 -> if (provider == null) {
                KeyAgreement.getInstance(algorithm)
            } else {
                KeyAgreement.getInstance(algorithm, provider)
            }
            17 -> if (provider == null) {
                KeyFactory.getInstance(algorithm)
            } else {
                KeyFactory.getInstance(algorithm, provider)
            }
            18 -> if (provider == null) {
                KeyPairGenerator.getInstance(algorithm)
            } else {
                KeyPairGenerator.getInstance(algorithm, provider)
            }
            19 -> if (provider == null) {
                Mac.getInstance(algorithm)
            } else {
                Mac.getInstance(algorithm, provider)
            }
            20 -> if (provider == null) {
                MessageDigest.getInstance(algorithm)
            } else {
                MessageDigest.getInstance(algorithm, provider)
            }
            else -> if (provider == null) {
                Signature.getInstance(algorithm)
            } else {
                Signature.getInstance(algorithm, provider)
            }
        }
    }
    
    /**
     * Kinds 23 and 27 defer to the interface default. The rest go through the Class-and-extras
     * overload, which for every kind but 27 ends in create(Class).
     */
    override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
        return when (kind) {
            23, 27 -> super.create(modelClass, extras)
            else -> create(modelClass.java, extras)
        }
    }
    
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        return when (kind) {
            27 -> SavedStateHandlesVM() as T
            else -> create(modelClass)
        }
    }
    
    /**
     * Kinds 0, 1 and 4 are narrowed with toInt() before being returned, kinds 2 and 3 are returned
     * unchanged, and any other kind falls to the last branch.
     */
    override fun value(): Any {
        return when(kind) {
            0 -> zzpb.zzp().toInt()
            1 -> zzpb.zzo().toInt()
            2 -> zzpb.zzat()
            3 -> zzpb.zzau()
            4 -> zzpb.zzu().toInt()
            else -> zzph.zzc()
        }
    }
    
}
