// Stand-in for the bundled crypto library's immutable byte sequence: it keeps its own copy.
package bytes

class ImmutableBytes private constructor(private val data: ByteArray) {
    fun toByteArray(): ByteArray = data.copyOf()

    companion object {
        @JvmStatic
        fun copyFrom(bytes: ByteArray?): ImmutableBytes = ImmutableBytes(bytes!!.copyOf())
    }
}
