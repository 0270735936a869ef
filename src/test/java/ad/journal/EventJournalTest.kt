/*
 * Tests the on-disk journal directly. Entries outlive the instance and a lone .bkp file is
 * restored. trim removes expired entries and then the oldest until the data fits. Many removed
 * entries make needsTrim true, and an entry held by a reader is hidden until abort.
 */
package ad.journal

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class EventJournalTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * A getter, because folder.root is usable only after the rule has created the folder, which
     * happens after construction.
     */
    private val path get() = folder.root.path
    private val now = System.currentTimeMillis()

    @Test
    fun entriesSurviveANewJournalAndABackupIsRestored() {
        EventJournal(path).addEntry(now, "a b")
        assertEquals("a b", EventJournal(path).openReader()!!.data)
        File(path, "event_journal").renameTo(File(path, "event_journal.bkp"))
        assertEquals("a b", EventJournal(path).openReader()!!.data)
    }

    @Test
    fun expiredAndOversizedEntriesAreTrimmedOldestFirst() {
        val journal = EventJournal(path, maxCachingSize = 4)
        // 25 hours old is past the age limit, so trim drops this entry whatever the size.
        journal.addEntry(now - 25 * 60 * 60 * 1000L, "old")
        journal.addEntry(now - 2, "ab")
        journal.addEntry(now - 1, "cd")
        assertTrue(journal.needsTrim())
        journal.trim()
        // What is left is ab and cd, 2 + 2 = 4 characters, exactly the limit.
        assertEquals(4, journal.size)
        assertEquals("ab", journal.openReader()!!.data)
        journal.addEntry(now, "e")
        // Adding e makes 5 characters, over 4, so the oldest entry, ab, goes.
        journal.trim()
        assertEquals("cd", journal.openReader()!!.data)
        assertFalse(journal.needsTrim())
    }

    @Test
    fun thousandRedundantLinesRewriteTheJournal() {
        val journal = EventJournal(path)
        repeat(1000) {
            assertFalse(journal.needsTrim())
            journal.addEntry(now, "x$it")
            journal.openReader()!!.remove()
        }
        journal.addEntry(now, "live")
        // needsTrim was false with up to 999 removed entries and is true after the 1000th.
        assertTrue(journal.needsTrim())
        journal.trim()
        assertEquals(3, File(path, "event_journal").readLines().size)
        assertEquals("live", EventJournal(path).openReader()!!.data)
    }

    @Test
    fun anAbortedEntryGoesToTheNextReader() {
        val journal = EventJournal(path)
        journal.addEntry(now, "a")
        val reader = journal.openReader()!!
        assertNull(journal.openReader())
        reader.abort()
        assertEquals("a", journal.openReader()!!.data)
    }

}
