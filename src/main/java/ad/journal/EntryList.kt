package ad.journal

import java.util.LinkedList

class EntryList : LinkedList<EventJournal.Entry>() {
    // Keeps the list sorted by timestamp: the element goes right after the last older entry.
    override fun add(element: EventJournal.Entry): Boolean = indexOfLast {
        // The comparison is strict, so a new entry lands before existing entries with an equal
        // timestamp.
        it.timestamp < element.timestamp
    }.let {
        add(it + 1, element)
        true
    }
}
