/*
 * Checks that each pair of Room type converters gives back an equal value after a round trip, for
 * a whole quote, its author and a tag list.
 */
package com.garvavia.lovequotes

import com.garvavia.lovequotes.data.db.Converters
import com.garvavia.lovequotes.data.db.entity.Author
import com.garvavia.lovequotes.data.db.entity.Quote
import com.garvavia.lovequotes.data.db.entity.Tag
import org.junit.Assert.assertEquals
import org.junit.Test

class ConvertersTest {
    @Test
    fun roomColumnsRoundTrip() {
        val c = Converters()
        val tags = arrayListOf(Tag("1", "love", "20"), Tag("2", "heart", null))
        // The quote text holds double quotes and a trailing newline, and null counts appear on the
        // author and on one tag, so those cases must survive conversion.
        val quote = Quote("7", "q \"x\"\n", "http://h/7.png", Author("3", "A B", null), tags)
        assertEquals(quote, c.toQuote(c.fromQuote(quote)))
        assertEquals(quote.author, c.toAuthor(c.fromAuthor(quote.author)))
        assertEquals(tags, c.toTag(c.fromTag(tags)))
    }
}
