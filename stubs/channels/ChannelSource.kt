// Stand-in for the bundled library's source of file channels.
package channels

import java.nio.channels.FileChannel

interface ChannelSource {
    fun openChannel(): FileChannel
}
