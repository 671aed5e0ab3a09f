/*
 * Parses the bytes once, in the constructor, into one flat tag-to-text map that subclasses query.
 */
package app.nfc

import java.io.ByteArrayInputStream
import net.sf.scuba.tlv.TLVInputStream
import net.sf.scuba.tlv.TLVUtil

/**
 * A data group as read from the chip: BER-TLV whose constructed objects hold primitive text
 * fields. Each field's text is kept under its tag; data that ends inside an object throws.
 */
open class TlvRecord(bytes: ByteArray) {
    /**
     * Declared above the init block so that it exists when read runs, since Kotlin runs
     * initializers in textual order.
     */
    private val fields = HashMap<Int, String>()

    init {
        read(bytes)
    }

    private fun read(bytes: ByteArray) {
        val input = TLVInputStream(ByteArrayInputStream(bytes))
        while (input.available() > 0) {
            val tag = input.readTag()
            // The length must still be read because readValue takes that many bytes; its result
            // isn't needed otherwise.
            input.readLength()
            val value = input.readValue()
            // A constructed value is parsed again as its own stream, so nested fields land in the
            // same map; a tag met twice keeps the last text read.
            if (TLVUtil.isPrimitive(tag)) fields[tag] = String(value, Charsets.UTF_8) else read(value)
        }
    }

    /** The text under [tag], or null when the group has no such field. */
    fun text(tag: Int): String? = fields[tag]
}
