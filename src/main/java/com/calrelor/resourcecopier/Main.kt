/*
 * Serves or downloads and unpacks a zip archive, depending on the first argument. With "-server"
 * it listens on port 55995 and returns the bytes of a local resources.zip for any path. Otherwise
 * it streams the archive from the fixed URL and extracts each entry under the resources directory,
 * printing progress along the way. Every entry name goes through resolveEntry, both when creating
 * directories and when writing files, so extraction rejects names that would land outside the
 * destination.
 */
package com.calrelor.resourcecopier

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.zip.ZipInputStream

object Main {
    private val url = URL("http://resources.example:55995/resources.zip")
    private val dst = Paths.get("resources")

    private const val BUFFER_SIZE = 4096

    @JvmStatic
    fun main(args: Array<String>) {
        // Only an exact "-server" as the first argument selects server mode, and any other input
        // runs the client.
        if (args.isNotEmpty() && args[0] == "-server") {
            println("Found path: ${Files.exists(Paths.get("resources.zip"))}")
            HttpServer.create().apply {
                bind(InetSocketAddress(55995), 0)
                createContext("/") {
                    // The file is read again on each request, so changes to it show up without
                    // restarting the server.
                    val resources = Files.readAllBytes(Paths.get("resources.zip"))

                    // The declared length equals the byte count, so the client reads a
                    // fixed-length body.
                    it.sendResponseHeaders(200, resources.size.toLong())
                    it.responseBody.write(resources)
                    it.responseBody.flush()
                    it.close()
                }
                start()
            }
        } else {
            println("Beginning extraction...")
            println("Source: $url")
            println("Dest: ${dst.toAbsolutePath()}")
            unzip(url, dst)
            println("Done!")
        }
    }

    fun unzip(zipFilePath: URL, destDirectory: Path) {
        Files.createDirectories(destDirectory)

        val conn = zipFilePath.openConnection()
        println("Connected...")

        var unitSize = 1.0
        // The total comes from the response header and is the base for both the unit choice and
        // the percentage.
        val contentSize = conn.contentLength.toLong()
        var needToRead = contentSize.toDouble()
        var pos = 0
        val units = listOf("B", "KB", "MB", "GB")

        // Pick the unit in which the total size is at most 1024
        while (needToRead > 1024) {
            // For example, 3,000,000 bytes gives 2929.7 KB, then 2.86 MB, so pos ends at 2 and
            // unitSize at 1048576.
            needToRead /= 1024.0
            unitSize *= 1024.0
            pos++
        }

        var read = 0L
        var lastUpdSz = 0L
        // This is one twenty-fifth of the total, so a line prints about every 4 percent.
        val updThreshold = contentSize / 25

        fun printUpdate() {
            println("Read ${String.format("%.2f", read / unitSize)} ${units[pos]} of ${String.format("%.2f", contentSize / unitSize)} ${units[pos]} (${String.format("%.2f%%", 100.0 * read / contentSize)})")
        }
        printUpdate()

        ZipInputStream(conn.getInputStream()).use { zf ->
            var entry = zf.nextEntry
            while (entry != null) {
                val filePath = resolveEntry(destDirectory, entry.name)

                if (!entry.isDirectory) {
                    Files.createDirectories(filePath.parent)
                    extractFile(zf, entry.name, destDirectory)
                } else {
                    Files.createDirectories(filePath)
                }

                // Progress counts the compressed size of each entry, because the total is the size
                // of the archive as sent.
                read += entry.compressedSize
                zf.closeEntry()
                entry = zf.nextEntry

                // Only one threshold step is taken per entry, even if a large entry crosses
                // several of them.
                if (lastUpdSz + updThreshold <= read) {
                    lastUpdSz += updThreshold
                    printUpdate()
                }
            }
        }
    }

    private fun resolveEntry(destDirectory: Path, name: String): Path {
        // Both paths are absolute and normalized before comparing, so segments like ".." are
        // already resolved.
        val base = destDirectory.toAbsolutePath().normalize()
        val target = base.resolve(name).normalize()
        // For example, the entry "../x" normalizes to a sibling of the base and is rejected.
        if (!target.startsWith(base)) {
            throw IOException("Zip entry is outside of the target directory: $name")
        }
        return target
    }

    private fun extractFile(zipIn: InputStream, filePath: String, destDir: Path) {
        val bytesIn = ByteArray(BUFFER_SIZE)
        Files.newOutputStream(resolveEntry(destDir, filePath)).use { bos ->
            var read = zipIn.read(bytesIn)
            // Reading stops at -1, which the zip stream returns at the end of the current entry,
            // not at the end of the archive.
            while (read != -1) {
                bos.write(bytesIn, 0, read)
                read = zipIn.read(bytesIn)
            }
        }
    }
}
