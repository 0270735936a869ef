package ad.journal

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter

/**
 * An append-only journal file used to persist events. Mutations append newline separated records
 * that are replayed on startup to recover the in-memory state.
 *
 *   * A [maxCachingSize] constraint which limits the total data length of the entries.
 *   * A [maxCachingTime] constraint which specifies the maximum time to keep an entry.
 *
 * The entries are kept in chronological order and are evicted starting with the oldest one.
 * This implementation is **not** thread safe.
 */
class EventJournal(
    directoryPath: String,
    private val maxCachingSize: Long = 4 * 1024 * 1024L,
    private val maxCachingTime: Long = 24 * 60 * 60 * 1000L
) {
    /**
     * The directory into which the journal files are placed.
     */
    private val directory = File(directoryPath)

    /**
     * The journal file which holds the in-progress journal.
     */
    private val journalFile = File(directory, "event_journal")

    /**
     * A temporary file that will be renamed to [journalFile] when the journal is rewritten. This is
     * used as a staging area when the journal is being compacted.
     */
    private val tempFile = File(directory, "event_journal.tmp")

    /**
     * A backup of the previous journal kept while the journal is rewritten. It is restored when the
     * journal file is missing.
     */
    private val backupFile = File(directory, "event_journal.bkp")

    /**
     * The writer is used to record operations. This is `null` when closed.
     */
    private var writer: BufferedWriter? = null

    /**
     * The live entries, sorted by timestamp.
     */
    private val entries = EntryList()

    /**
     * The number of redundant operations that will be purged on [rewriteJournal].
     */
    private var redundantOps: Int = 0

    /**
     * The total data length of the live entries.
     */
    var size: Long = 0
        private set

    /**
     * Creates the directory if needed and restores the state of the journal, using the backup while
     * the journal file is missing.
     */
    init {
        // mkdirs() reports false on failure, so an unusable directory fails construction here
        // rather than on the first journal write.
        if (!directory.exists() && !directory.mkdirs()) {
            throw IOException("Failed to create the cache directory [path = $directory]")
        }
        // A backup is dropped when the journal file exists, otherwise it becomes the journal file.
        if (backupFile.exists()) {
            // A backup only survives an interrupted rewrite. If the journal file also exists, that
            // journal is kept and the backup dropped.
            if (journalFile.exists()) {
                backupFile.delete()
            } else { // Only the backup exists.
                // The journal was renamed away but the new one never arrived, so the previous
                // journal is restored from the backup.
                backupFile.renameTo(journalFile)
            }
        }
        if (journalFile.exists()) {
            try { // Restore the entries from the journal.
                readJournal()
                writer = openAppendWriter(journalFile, true)
            } catch (e: IOException) {
                // Whatever entries were replayed before the failure stay in memory and count toward
                // size, and rewriteJournal() writes them to a new journal.
                size = entries.sumOf { it.dataLength }
                System.err.println("$journalFile is corrupt, removing :: $e")
                journalFile.delete()
                rewriteJournal()
            }
        } else {
            rewriteJournal()
        }
    }

    /**
     * Initializes [entries] by replaying the journal.
     */
    private fun readJournal() {
        BufferedReader(InputStreamReader(FileInputStream(journalFile), Charsets.UTF_8), BUFFER_SIZE).use {
            // Check if it's compatible.
            val header = it.readLine()
            val version = it.readLine()
            // The expected layout is the MAGIC line followed by a blank line, which is what
            // rewriteJournal() writes.
            if (MAGIC != header || !version.isBlank()) {
                throw IOException("unexpected journal header: [\"$header\", \"$version\"]")
            }
            var lineCount: Int = 0
            // Every line after the header is one ADDED or REMOVED record, and each counts toward
            // lineCount.
            it.lineSequence().forEach { op ->
                replayLine(op)
                lineCount++
            }
            entries.forEach { size += it.dataLength }
            // Every line not matched by a live entry is redundant. For example, 3 ADDED and 1
            // REMOVED give 4 lines and 2 entries, so 2 redundant lines.
            redundantOps = lineCount - entries.size
        }
        // A leftover temp file comes from an interrupted rewrite and is not the journal, so it is
        // discarded.
        if (tempFile.exists()) {
            tempFile.delete()
        }
    }

    /**
     * Replay the operation in this line into the cache. It assumes that every operation
     * is one of the following formats:
     *   * `timestamp data ADDED`
     *   * `timestamp data REMOVED`
     */
    private fun replayLine(line: String) {
        // The first space ends the timestamp and the last space starts the operation, so data may
        // contain spaces but never a newline.
        val timestampEnd = line.indexOf(' ')
        if (timestampEnd == -1)
            throw IOException("unexpected journal line: $line")
        val timestamp = try {
            line.substring(0, timestampEnd).toLong()
        } catch (e: NumberFormatException) {
            throw IOException("unexpected journal line: $line")
        }
        val dataStart = timestampEnd + 1
        val dataEnd = line.lastIndexOf(' ')
        // Empty data is rejected because dataStart would equal dataEnd.
        if (dataEnd == -1 || dataStart >= dataEnd)
            throw IOException("unexpected journal line: $line")
        // For example, "1700 a b ADDED" has a length of 14 and a last space at 8, giving an
        // operation length of 5 and the data "a b".
        val operationLength = line.length - (dataEnd + 1)
        when {
            operationLength == 5 && line.endsWith("ADDED") -> entries.add(Entry(timestamp, line.substring(dataStart, dataEnd)))
            // Entry equality covers only timestamp and data, not the read flag, so a REMOVED
            // record matches its ADDED entry.
            operationLength == 7 && line.endsWith("REMOVED") -> entries.remove(Entry(timestamp, line.substring(dataStart, dataEnd)))
            else -> throw IOException("unexpected journal line: $line")
        }
    }

    /**
     * Rewrites the journal with the live entries only. The new journal is written to [tempFile] and
     * replaces [journalFile], whose previous content is kept in [backupFile] meanwhile. Then the writer
     * is reopened on the new journal.
     */
    private fun rewriteJournal() {
        // The old writer is closed before the file under it is renamed away.
        writer?.close()
        BufferedWriter(OutputStreamWriter(FileOutputStream(tempFile), Charsets.UTF_8), BUFFER_SIZE).use {
            writer -> writer.writeLine(MAGIC).newLine()
            entries.forEach {
                writer.writeLine("${it.timestamp} ${it.data} ADDED")
            }
        }
        // Order matters. The old journal becomes the backup, then the temp file becomes the
        // journal, and only then is the backup deleted. A crash in between leaves a file that init
        // can recover.
        if (journalFile.exists()) {
            deleteIfExists(backupFile)
            journalFile.renameTo(backupFile)
        }
        tempFile.renameTo(journalFile)
        deleteIfExists(backupFile)
        writer = openAppendWriter(journalFile, true)
        // The rewritten journal has no redundant operations.
        redundantOps = 0
    }

    /**
     * Remove the entry in the specified [position], and updates size and journal with correct events.
     */
    private fun evictEntry(position: Int) {
        ensureOpen()
        val entry = entries.removeAt(position)
        size -= entry.dataLength
        // The entry is removed in memory first, then a REMOVED record is flushed so a replay drops
        // it too.
        redundantOps++
        writer!!.writeLine("${entry.timestamp} ${entry.data} REMOVED").flush()
    }

    private fun shouldCompact(): Boolean {
        // Compaction needs at least 1000 redundant lines and no fewer than the live entry count.
        // With 5000 live entries it waits for 5000 redundant lines.
        return redundantOps >= 1000 && redundantOps >= entries.size
    }

    /**
     * Throws an [IllegalArgumentException] if [BufferedWriter] is null, meaning the cache is already closed.
     */
    private fun ensureOpen() {
        writer ?: throw IllegalArgumentException("Cache is already closed")
    }

    /**
     * Return true if the timestamp is expired or lies in the future.
     */
    private fun isExpired(timestamp: Long): Boolean {
        val age = System.currentTimeMillis() - timestamp
        // A negative age means the timestamp is ahead of the clock, and such entries are treated
        // as expired. The default limit is 86,400,000 ms.
        return 0 > age || maxCachingTime < age
    }

    companion object {
        /**
         * The header that marks a compatible journal file.
         */
        private const val MAGIC = "com.kakao.ad.signature.v1"

        private const val BUFFER_SIZE = 8192

        /**
         * Opens a buffered UTF-8 writer for [file]. The [append] parameter decides whether the
         * writer appends to the file or truncates it.
         */
        private fun openAppendWriter(file: File, append: Boolean) = BufferedWriter(
                OutputStreamWriter(FileOutputStream(file, append), Charsets.UTF_8), BUFFER_SIZE)

        /**
         * Appends the given [line] and a newline to this [BufferedWriter].
         */
        private fun BufferedWriter.writeLine(line: String): BufferedWriter =
            apply { write(line); newLine() }

        /**
         * Deletes the file if it exists. Throws an [IOException] when the deletion fails.
         */
        private fun deleteIfExists(file: File) {
            if (file.exists() && !file.delete()) {
                throw IOException("Failed to delete the file($file)")
            }
        }
    }

    /**
     * Represents a reader capable of removing the corresponding entry.
     */
    interface Reader {
        /**
         * Returns the data for this entry.
         */
        val data: String

        /**
         * Remove this entry.
         */
        fun remove()

        /**
         * Abort the reader.
         */
        fun abort()
    }

    /**
     * The [Entry] represents a pair of the [timestamp] and the [data] for this entry. This also
     * contains the data length and a flag holding the read state.
     */
    data class Entry(
            val timestamp: Long,
            val data: String
    ) {
        /**
         * Represents the length of the data.
         */
        val dataLength = data.length.toLong()

        /**
         * The value of this field is `true` while a [Reader] is open for this entry.
         */
        var read = false
    }

    /**
     * Adds an entry and logs it to the journal.
     */
    fun addEntry(timestamp: Long, data: String) {
        ensureOpen()
        val entry = Entry(timestamp, data)
        entries.add(entry)
        // Size counts UTF-16 chars of the data, not encoded bytes.
        size += entry.dataLength
        // The record is flushed at once so it survives a crash.
        writer!!.writeLine("${entry.timestamp} ${entry.data} ADDED").flush()
    }

    /**
     * Returns a reader with the next unread entry, if any.
     */
    fun openReader(): Reader? {
        ensureOpen()
        // Entries are sorted, so this picks the oldest entry that is not held by another reader.
        val nextEntry = entries.firstOrNull { !it.read } ?: return null
        // Marking the entry read keeps the next openReader() call from returning the same entry.
        nextEntry.read = true
        return object : Reader {
            private val timestamp = nextEntry.timestamp
            override val data = nextEntry.data

            private fun checkReadable() = check(nextEntry.read) { "Reader is already closed" }

            override fun remove() {
                ensureOpen()
                checkReadable()
                // The entry may already be gone after a trim, in which case no REMOVED record is
                // written.
                entries.indexOf(nextEntry).takeIf { it >= 0 }?.let {
                    evictEntry(it)
                }
                // Clearing the flag makes any later remove() or abort() on this reader fail
                // checkReadable().
                nextEntry.read = false
            }

            override fun abort() {
                ensureOpen()
                checkReadable()
                // The entry stays in the list and becomes available to the next openReader().
                nextEntry.read = false
            }
        }
    }

    /**
     * Return true if this file should be trimmed.
     */
    fun needsTrim(): Boolean = (entries.isNotEmpty() && (isExpired(entries[0].timestamp) || size > maxCachingSize)) || shouldCompact()

    /**
     * Evicts the expired entries and the oldest entries while the size exceeds [maxCachingSize],
     * then compacts the journal if needed.
     */
    fun trim() {
        ensureOpen()
        // Evict all expired entries.
        while (entries.isNotEmpty() && isExpired(entries[0].timestamp)) {
            evictEntry(0)
        }
        // Evict entries that exceed the cache size limit.
        while (entries.isNotEmpty() && size > maxCachingSize) {
            evictEntry(0)
        }
        // Compact the journal.
        if (shouldCompact()) {
            // Compaction runs after the evictions so the rewrite leaves out the entries just
            // evicted.
            rewriteJournal()
        }
    }
}
