package com.zaltaria.tiksync

import com.zaltaria.util.StringUtils
import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource
import okio.internal.commonToUtf8String
import java.io.IOException
import java.io.InputStream

/**
 * This is glorified HashMap<String,String> Map that can read and write
 * itself to a tabular text format.
 *
 * The class also helps to serialize simple lists and maps via a concept
 * of key-subset so that a list can be represented onto a set of Strings.
 * For example, a list might be represented as:
 * Map<String,String> record;
 * record.put("products.0", "productA");
 * record.put("products.0.price", "1.0");
 * record.put("products.1", "product2");
 * record.put("products.1.price", "2.83");
 * // calling getStringList("products") will reconstruct a List
 */
open class SyncRecord : HashMap<String, String?>() {

/**
 * This is the name that should be used to look up the record.
 *
 * @return a record label
 */
var label: String = ""
    set(newLabel) {
        // Labels are interned, so equal labels share one String instance.
        field = newLabel.intern()
    }

/**
 * A method that copies the contents of the given map into this SyncRecord.  This
 * method will only work on maps that have keys that are Strings or are already implementing toString()
 * and values that are:
 * - Strings
 * - Lists of Strings or other supported objects (e.g., Map, List, etc)
 * - Map implementations
 * - Objects that implement toString()
 *
 *
 * In the case of recursive maps or lists, the method handles the flattening of the
 * tree into keys joined with '.'.
 */
open fun putAllFromMap(map: Map<*, *>, excludingKeys: List<Any>?) {
    for (key in map.keys) {
        val value = map[key]
        if (excludingKeys != null && excludingKeys.contains(key))
            continue
        // Lists and maps are smart-cast here, so the flattening overloads handle them. Anything
        // else is stored via toString().
        if (value is List<*>)
            put(key.toString(), value)
        else if (value is Map<*, *>)
            put(key.toString(), value)
        else
            put(key.toString(), value)
    }
}

/**
 * Seriealize the list into separate keys.
 */
fun put(name: String, sublist: List<*>?) {
    var name = name
    // Old entries under name are cleared first so a shorter list leaves no stale indexes behind. A
    // null list only clears.
    removeSubset(name)
    if (sublist == null)
        return
    name = name + '.'
    var i = 0
    for (value in sublist) {
        // Null elements are skipped without using an index, so indexes stay dense: [a, null, b]
        // gives name.0=a and name.1=b. getStringList needs this because it stops at the first gap.
        if (value != null) {
            if (value is Map<*, *>)
                put(name + i, value)
            else if (value is List<*>)
                put(name + i, value)
            else
                put(name + i, value)
            i++
        }
    }
}

/**
 * Removes any keys from this object that start with "prefix."
 */
fun removeSubset(prefix: String?) {
    if (prefix == null)
        return
    var prefix = prefix
    // The '.' keeps "products" from matching "productsX.0". The key equal to prefix itself is not
    // removed.
    prefix += '.'
    val iter = keys.iterator()
    while (iter.hasNext()) {
        val key = iter.next()
        if (key.startsWith(prefix))
            iter.remove()
    }
}

/**
 * Seriealize the childSet into separate keys.
 */
fun put(name: String, value: SyncRecord) {
    put(name, value as Map<*, *>?)
}

/**
 * Seriealize the map into separate keys.
 */
fun put(name: String, value: Map<*, *>?) {
    var name = name
    // Existing subkeys are removed first. Nested maps and lists are flattened further; other
    // entries go through put(String, Any?), so each is stored by toString(), or removed when null.
    removeSubset(name)
    if (value == null)
        return
    name = name + '.'
    for (key in value.keys) {
        val v = value[key]
        if (v is Map<*, *>) put(name + key, v) else if (v is List<*>) put(name + key, v) else put(name + key, v)
    }
}

/**
 * Put a serialized version of passed value
 */
open fun putInline(name: String?, value: SyncRecord) {
    // The record becomes one line. When this record is written, the inner '=', '&' and newline
    // chars are escaped, and getSubset(name) parses it back.
    put(name!!, value.writeToString())
}

/**
 * Every overload ends here. A null value removes the key, so the map never holds null values.
 */
final override fun put(key: String, value: String?): String? {
    return if (value == null) remove(key) else super.put(key, value)
}

fun put(key: String, vectorValue: com.zaltaria.util.StreamVector?) {
    put(key, vectorValue as List<*>?)
}

open fun put(key: String, value: Any?) {
    if (value == null)
        remove(key)
    else
        put(key, value.toString())
}

fun put(key: String, value: Long) {
    put(key, value.toString())
}

fun put(key: String, value: Double) {
    put(key, value.toString())
}

fun put(key: String, value: Int) {
    put(key, value.toString())
}

fun put(key: String, value: IntArray?) {
    if (value == null)
        remove(key)
    else {
        // Comma-joined, e.g. [1, 2, 3] becomes "1,2,3". An empty array stores an empty string.
        val sb = StringBuilder()
        for (i in value) {
            if (sb.isNotEmpty())
                sb.append(',')
            sb.append(i)
        }
        put(key, sb.toString())
    }
}

open fun put(key: String?, value: ByteArray?) {
    if (value == null)
        remove(key)
    else
        put(key!!, StringUtils.encodeHex(value, false))
}

fun put(key: String, value: Boolean) {
    // Stored as "1" or "0", which getBoolean reads back.
    put(key, stringValueFor(value))
}

@Synchronized
@Throws(IOException::class)
fun writeSet(out: BufferedSink) {
    // One line per record: the label, ':', then key=value pairs joined by '&', ending with a
    // newline. Pair order follows HashMap iteration and is not stable.
    writeEscapedTxt(out, label)
    out.writeUtf8(":")
    var firstItem = true
    for (key in keys) {
        if (!firstItem)
            out.writeUtf8("&")
        firstItem = false
        writeEscapedTxt(out, key)
        val v = get(key)
        if (v != null) {
            out.writeUtf8("=")
            writeEscapedTxt(out, v)
        }
    }
    out.writeByte(newlineByte.toInt())
}

/**
 * Read a set from an inputstream.
 */
@Throws(IOException::class)
fun readSet(source: InputStream): Boolean {
    // Only this record's line is taken from the stream, so the next call reads the next record.
    val line = Buffer()
    var content = false
    var b = source.read()
    while (b >= 0 && !(b == newlineByte.toInt() && content)) {
        line.writeByte(b)
        content = content || !Character.isWhitespace(b.toChar())
        b = source.read()
    }
    if (b >= 0) line.writeByte(b)
    return readSet(line)
}

/**
 * Reads one line of the form "label:key=value&key=value" into this record.
 * Returns false if the source ended before the label was terminated.
 */
@Throws(IOException::class)
fun readSet(source: BufferedSource): Boolean {
    var b: Byte = 0
    this.clear()
    this.label = ""
    // Leading whitespace, including blank lines, is skipped before the label.
    do {
        if (source.exhausted())
            return false
        b = source.readByte()
    } while (Character.isWhitespace(b.toInt().toChar()))
    val bout = Buffer()
    while (true) {
        if (b == newlineByte) {
            // the line holds only a label
            this.label = unescapeAndDecodeUTF8(bout.readByteArray())
            bout.clear()
            return true
        }
        if (b == colonByte) {
            this.label = unescapeAndDecodeUTF8(bout.readByteArray())
            bout.clear()
            var key: String? = null
            // pairs
            while (true) {
                // The pair loop ends at a newline or at the end of source, and either way returns
                // true, so an inline record stored without its trailing newline still parses.
                var finishedLine = source.exhausted()
                if (!finishedLine) {
                    b = source.readByte()
                    finishedLine = b == newlineByte
                }
                if (finishedLine) {
                    // A trailing key without '=' is stored with an empty value, as is a key ending
                    // at '&'. A line ending right after ':' or '&' adds no entry.
                    if (key == null) {
                        if (bout.size > 0) put(unescapeAndDecodeUTF8(bout.readByteArray()).intern(), "")
                        bout.clear()
                    } else {
                        put(key, unescapeAndDecodeUTF8(bout.readByteArray()))
                        bout.clear()
                        key = null
                    }
                    return true
                }
                // Only the first '=' of a pair splits key from value; later ones become part of
                // the value.
                if (key == null && b == equalsByte) {
                    key = unescapeAndDecodeUTF8(bout.readByteArray())
                    bout.clear()
                    continue
                }
                if (b == ampersandByte) {
                    if (key == null) {
                        put(unescapeAndDecodeUTF8(bout.readByteArray()).intern(), "")
                        bout.clear()
                        continue
                    }
                    put(key.intern(), unescapeAndDecodeUTF8(bout.readByteArray()))
                    bout.clear()
                    key = null
                    continue
                }
                bout.writeByte(b.toInt())
            }
        }
        bout.writeByte(b.toInt())
        // If the source ends before ':' or a newline, the partial label is kept and false is
        // returned.
        if (source.exhausted()) {
            if (bout.size > 0) {
                label = unescapeAndDecodeUTF8(bout.readByteArray())
                bout.clear()
            }
            return false
        }
        b = source.readByte()
    }
}

@Throws(IOException::class)
fun printHumanReadableContents(out: BufferedSink) {
    out.writeUtf8("label: " + label)
    for (key in keys) {
        out.writeUtf8("  " + key + ": " + get(key))
    }
}

/**
 * If prefix itself holds a value, it is parsed as an inline record (as written by putInline) and
 * returned even when it yields no pairs, so the dotted keys are not consulted. Only a parse
 * exception falls back to collecting "prefix." keys with the prefix stripped.
 */
@Synchronized
fun getSubset(prefix: String): SyncRecord {
    var prefix = prefix
    val subset = SyncRecord()
    val prefixVal = get(prefix)
    if (prefixVal != null) {
        try {
            val bout = Buffer()
            bout.writeString(prefixVal, Charsets.UTF_8)
            subset.readSet(bout)
            return subset
        } catch (e: Exception) {
            System.err.println("unable to parse subset: " + e)
        }
    }

    prefix += '.'
    for (key in keys) {
        if (key.startsWith(prefix)) {
            val subkey = key.substring(prefix.length)
            subset.put(subkey, this[key])
        }
    }
    return subset
}

/**
 * interprets serialized children: key.0,key.1,... into a list
 */
fun getStringList(keyString: String): List<String> {
    var key = keyString
    var i = 0
    val strings = ArrayList<String>()
    key += '.'
    // Stops at the first missing index.
    while (true) {
        val string = getString(key + i)
        if (string != null) {
            strings.add(string)
            i++
        } else
            return strings
    }
}

/**
 * interprets serialized children: prefix.0,prefix.1,... into a list
 */
fun getSublist(prefix: String): List<SyncRecord> {
    var i = 0
    var subrecord: SyncRecord
    val subrecords = ArrayList<SyncRecord>()
    while (true) {
        subrecord = getSubset(prefix + '.' + i)
        i++
        if (subrecord.size <= 0)
            break
        subrecords.add(subrecord)
    }
    return subrecords
}

fun getInt(key: String, defaultValue: Int): Int {
    val s = get(key) ?: return defaultValue
    return try {
        Integer.parseInt(s)
    } catch (t: Throwable) {
        defaultValue
    }

}

fun getIntArray(key: String): IntArray {
    val s = get(key) ?: return IntArray(0)
    // A field that does not parse as an Int becomes 0 instead of failing the whole array.
    val result = IntArray(StringUtils.countFields(s, ','))
    var i = 0
    val len = result.size
    while (i < len) {
        try {
            result[i] = Integer.parseInt(StringUtils.fieldIndex(s, ',', i))
        } catch (t: Throwable) {
            result[i] = 0
        }

        ++i
    }
    return result
}

fun getLong(key: String, defaultValue: Long): Long {
    val s = get(key) ?: return defaultValue
    return try {
        java.lang.Long.parseLong(s)
    } catch (t: Throwable) {
        defaultValue
    }

}

fun getDouble(key: String, defaultValue: Double): Double {
    val s = get(key) ?: return defaultValue
    return try {
        java.lang.Double.parseDouble(s)
    } catch (t: Throwable) {
        defaultValue
    }

}

/**
 * Only the first non-blank character counts. "yes", "true" and "1" read as true; "no", "false" and
 * "0" read as false. Anything else, or a blank value, gives defaultValue.
 */
fun getBoolean(key: String, defaultValue: Boolean): Boolean {
    val s = get(key) ?: return defaultValue
    val result = s.trimStart()
    if (result.length == 0)
        return defaultValue
    val firstChar = result[0]
    if (firstChar == '1' || firstChar == 'y' || firstChar == 't' || firstChar == 'Y' || firstChar == 'T') {
        return true
    } else if (firstChar == '0' || firstChar == 'n' || firstChar == 'f' || firstChar == 'N' || firstChar == 'F') {
        return false
    } else
        return defaultValue
}

/**
 * Returns a shallow copy
 * @return copy
 */
override fun clone(): SyncRecord {
    val clone = SyncRecord()
    clone.label = label
    // Values are Strings, so sharing them between the two maps is harmless.
    clone.putAll(this) // shallow
    return clone
}

fun getString(key: String, defaultValue: String?): String? {
    return get(key) ?: defaultValue
}

fun getString(key: String): String? {
    return get(key)
}

fun getStr(key: String, defaultValue: String?): String? {
    return getString(key, defaultValue)
}

fun writeToString(): String {
    return this.getBuffer().readString(standardCharset)
}

@Throws(IOException::class)
fun writeToBytes(): ByteArray {
    val infoWriter = Buffer()
    writeSet(infoWriter)
    infoWriter.flush()
    infoWriter.close()
    return infoWriter.readByteArray()
}

fun getBuffer(): Buffer {
    val buffer = Buffer()
    writeSet(buffer)
    return buffer
}

override fun toString(): String {
    val str = writeToString()
    // Drops the trailing newline added by writeSet.
    return str.substring(0, str.length - 1)
}

fun toMultilineHumanReadableString(): String {
    val sb = StringBuilder()
    if (!label.isEmpty()) {
        sb.append(label).append("\n")
    }
    val keys = ArrayList(this.keys)
    // Keys are sorted so this output is stable, unlike the order from writeSet.
    keys.sort()
    for (key in keys) {
        sb.append(key).append(": ")
        sb.append(getString(key)).append('\n')
    }
    return sb.toString()
}

fun getByteArray(key: String): ByteArray? {
    val result = get(key) ?: return null
    return StringUtils.decodeHex(result)
}

private companion object {

    /**
     * Keys are the element indexes "0", "1" and so on. Nested maps and lists become their own
     * records and are stored under the index.
     */
    @JvmStatic
    fun createFrom(list: List<*>): SyncRecord {
        val record = SyncRecord()
        var i = 0
        for (value in list) {
            if (value is Map<*, *>)
                record.put(i.toString(), createFrom(value))
            else if (value is List<*>)
                record.put(i.toString(), createFrom(value))
            else
                record.put(i.toString(), value.toString())
            i++
        }
        return record
    }

    @JvmStatic
    fun createFrom(map: Map<*, *>): SyncRecord {
        val record = SyncRecord()
        for (key in map.keys) {
            val value = map[key]
            if (value is List<*>)
                record.put(key.toString(), value)
            else if (value is Map<*, *>)
                record.put(key.toString(), value)
            else
                record.put(key.toString(), value)
        }
        return record
    }

    @JvmStatic
    val standardCharset = Charsets.UTF_8

    val newlineByte: Byte = 10
    val linefeedByte: Byte = 13
    val colonByte: Byte = 0x3A
    val equalsByte: Byte = 0x3D
    val ampersandByte: Byte = 0x26

    @JvmStatic
    fun stringValueFor(value: Boolean): String? {
        return if (value) "1" else "0"
    }

    private fun decodeUTF8(buf: ByteArray): String {
        return buf.commonToUtf8String()
    }

    private fun unescapeAndDecodeUTF8(buf: ByteArray): String {
        return unescapeAndDecodeUTF8(buf, 0, buf.size)
    }

    /**
     * Decodes %XX escapes in place, overwriting buf, then decodes the shortened range as UTF-8.
     * Each escape shrinks the length by 2, so "a%3Db" (5 bytes) yields "a=b" (3 bytes). A '%'
     * without two more bytes after it in buf is kept as is.
     */
    fun unescapeAndDecodeUTF8(buf: ByteArray, offset: Int, length: Int): String {
        var strLoc = offset
        var strLen = length
        var b: Byte = 0
        var i = offset
        while (i < offset + length) {
            b = buf[i]
            if (b == '%'.toByte() && (i + 2) < buf.size) {
                buf[strLoc++] = decodeHexBytes(buf[i + 1], buf[i + 2])
                i += 2
                strLen -= 2
            } else
                buf[strLoc++] = b
            i++
        }
        return buf.commonToUtf8String(offset, strLen + offset)
    }

    private fun unescapeAndReset(sb: StringBuilder): String {
        var strLen = sb.length
        val buf = ByteArray(strLen)
        var bufLoc = 0
        var ch: Char = 0.toChar()
        var strLoc = 0
        while (strLoc < strLen) {
            ch = sb[strLoc]
            if (ch == '%' && strLoc + 2 < strLen) {
                ch = decodeHexChar(sb[strLoc + 1], sb[strLoc + 2])
                sb.setCharAt(strLoc, ch)
                sb.delete(strLoc + 1, strLoc + 3)
                strLen -= 2
            }
            buf[bufLoc++] = ch.toByte()
            strLoc++
        }
        sb.setLength(0)
        return String(buf, 0, bufLoc, Charsets.UTF_8)
    }

    private fun decodeHexChar(ch1: Char, ch2: Char): Char {
        var c1 = ch1.toInt()
        var c2 = ch2.toInt()
        if (c1 in '0'.toInt()..'9'.toInt())
            c1 = c1 - '0'.toInt()
        else if (c1 in 'a'.toInt()..'z'.toInt())
            c1 = c1 - 'a'.toInt() + 10
        else
            c1 = c1 - 'A'.toInt() + 10

        if (c2 in '0'.toInt()..'9'.toInt())
            c2 = c2 - '0'.toInt()
        else if (c2 in 'a'.toInt()..'z'.toInt())
            c2 = c2 - 'a'.toInt() + 10
        else
            c2 = c2 - 'A'.toInt() + 10

        return (c1 shl 4 or c2).toChar()
    }

    /**
     * Accepts hex digits in either case, so ('3','D') gives 3 shl 4 or 13 = 0x3D. Infix calls
     * evaluate left to right, so the mask applies to the combined value.
     */
    private fun decodeHexBytes(ch1: Byte, ch2: Byte): Byte {
        var c1 = ch1.toInt()
        var c2 = ch2.toInt()
        if (c1 in '0'.toInt()..'9'.toInt())
            c1 = c1 - '0'.toInt()
        else if (c1 in 'a'.toInt()..'z'.toInt())
            c1 = c1 - 'a'.toInt() + 10
        else
            c1 = c1 - 'A'.toInt() + 10

        if (c2 in '0'.toInt()..'9'.toInt())
            c2 = c2 - '0'.toInt()
        else if (c2 in 'a'.toInt()..'z'.toInt())
            c2 = c2 - 'a'.toInt() + 10
        else
            c2 = c2 - 'A'.toInt() + 10

        return (c1 shl 4 or c2 and 255).toByte()
    }

    /**
     * Each of CR, LF, '=', '&', '%', '?', ';' and ':' is written as '%' plus two uppercase hex digits
     * of the char's low byte, so '=' (0x3D) becomes "%3D". Every other char is written as UTF-8.
     * These escapes keep readSet from splitting a label, key or value early.
     */
    @Throws(IOException::class)
    private fun writeEscapedTxt(out: BufferedSink, str: String) {
        val strlen = str.length
        var ch: Char
        for (i in 0..strlen - 1) {
            ch = str[i]
            when (ch) {
                '\r', '\n', '=', '&', '%', '?', ';', ':' -> {
                    out.writeUtf8("%")
                    out.writeByte(HEX[(ch.toInt() and 0xF0).ushr(4)].toInt())
                    out.writeByte(HEX[ch.toInt() and 0x0F].toInt())
                }
                else -> if (!Character.isLowSurrogate(ch)) out.writeUtf8CodePoint(str.codePointAt(i))
            }
        }
    }

    private val HEX = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F')
}

}
