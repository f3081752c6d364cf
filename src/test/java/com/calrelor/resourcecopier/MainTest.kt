/*
 * Tests Main's zip extraction. One helper writes named text entries into a zip file, and another
 * compares the extracted files with those entries. One test runs Main.main with "-server" and then
 * with no arguments, and expects the files under "resources"; the others call Main.unzip on a temp
 * file's URL.
 */
package com.calrelor.resourcecopier

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse

class MainTest {
    private fun zip(path: Path, entries: Map<String, String>): Path {
        // Closing the stream through use writes the zip's trailing directory, without which the
        // archive could not be read.
        ZipOutputStream(Files.newOutputStream(path)).use { out ->
            entries.forEach { (name, text) ->
                out.putNextEntry(ZipEntry(name))
                out.write(text.toByteArray())
            }
        }
        return path
    }

    private fun assertExtracted(dest: Path, entries: Map<String, String>) {
        // Names ending in "/" are folder entries with no content, so they are skipped.
        entries.filterKeys { !it.endsWith("/") }.forEach { (name, text) ->
            assertEquals(text, Files.readString(dest.resolve(name)))
        }
    }

    @Test
    fun serveAndFetch() {
        // "sub/b.txt" has no "sub/" entry, so extraction must create that folder itself.
        val entries = mapOf("dir/" to "", "dir/a.txt" to "in a folder", "sub/b.txt" to "no folder entry", "root.txt" to "at the root")
        zip(Paths.get("resources.zip"), entries)
        File("resources").deleteRecursively()
        Main.main(arrayOf("-server"))
        Main.main(emptyArray())
        assertExtracted(Paths.get("resources"), entries)
    }

    @Test
    fun refusesEntryOutsideDestination() {
        val tmp = Files.createTempDirectory("unzip")
        val zip = zip(tmp.resolve("evil.zip"), mapOf("../evil.txt" to "evil"))
        // "../evil.txt" resolves outside dest, so unzip must throw before writing anything.
        assertFailsWith<IOException> { Main.unzip(zip.toUri().toURL(), tmp.resolve("dest")) }
        assertFalse(Files.exists(tmp.resolve("evil.txt")))
    }

    @Test
    fun createsMissingNestedDestination() {
        val tmp = Files.createTempDirectory("unzip")
        val entries = mapOf("a.txt" to "a", "b.txt" to "b")
        val zip = zip(tmp.resolve("flat.zip"), entries)
        // Neither "out" nor "dest" exists yet.
        Main.unzip(zip.toUri().toURL(), tmp.resolve("out/dest"))
        assertExtracted(tmp.resolve("out/dest"), entries)
    }
}
