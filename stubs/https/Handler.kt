/*
 * Stand-in (tests and start only). With the JVM setting -Djava.protocol.handler.pkgs=stubs, every
 * https link opened in the JVM goes through this handler, which sends it as plain http, same path,
 * to the stand-in of yt-dlp's release server (stubs.Releases) whose address the property
 * stubs.releases holds. The library asks a fixed https address that this machine can't reach.
 */
package stubs.https

import java.io.IOException
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

class Handler : URLStreamHandler() {
    override fun openConnection(u: URL): URLConnection {
        val to = System.getProperty("stubs.releases") ?: throw IOException("no server for $u on this machine")
        return URL("http://$to${u.file}").openConnection()
    }
}
