// Stand-in for the bundled library's source of text.
package text

interface TextSource {
    fun getText(): String
}
