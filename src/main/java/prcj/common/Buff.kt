/*
 * Turns nulls, strings, numbers, booleans, dates, lists, arrays, maps, byte arrays and Buffable
 * values into a compact tagged byte stream and reads it back, with hex and 7-bit text forms built
 * on top. Writing goes through a fresh, growing Buff whose writeElement recurses into containers,
 * and bytes() trims the result to the cursor. Reading wraps the given bytes, and readElement
 * advances the same cursor from 0. Each element opens with a control byte: the type code sits in
 * the upper five bits and optionally a size of 1 to 7 in the lower three, so writeType must run
 * right before writeSize.
 */
package prcj.common

import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.util.Date
import kotlin.math.max

/**
 * An instance either writes, with pos marking the end of written data, or reads, with pos marking
 * the next unread byte; the companion entry points create a new instance per call.
 */
class Buff {

    // Byte controls
    companion object {
        /**
         * writeType shifts type codes left by three, so each must stay within 0..31. NULL also
         * stands for an empty string, which therefore reads back as null.
         */
        private const val NULL = 0
        private const val STRING = 1
        /**
         * NUMBER and NEG_NUMBER carry a magnitude; the NEG_ variants are negated on read, and the
         * DECIMAL variants add a decimal-places byte before the value.
         */
        private const val NUMBER = 4
        private const val DECIMAL = 5
        private const val NEG_NUMBER = 6
        private const val NEG_DECIMAL = 7
        private const val BOOLEAN = 3
        /**
         * Dates store epoch milliseconds as a magnitude, with NEG_DATE for instants before the
         * epoch.
         */
        private const val DATE = 2
        private const val NEG_DATE = 17;
        private const val ARRAY = 10
        private const val MAP = 11
        /**
         * Empty containers are a single control byte with no size or payload.
         */
        private const val EMPTY_ARRAY = 12
        private const val EMPTY_MAP = 13
        /**
         * Raw bytes are stored as a size followed by the bytes unchanged.
         */
        private const val BYTES = 14;
        private const val STRING_128 = 15;
        const private val STRING_64 = 16;

        // Runtime flags
        var use_str_128 = true
        /**
         * Turning use_str_128 off forces every string into STRING, and turning use_str_64 off
         * stops STRING_64 from being chosen. Only strType reads these shared flags, so they affect
         * writing but not how existing data decodes.
         */
        var use_str_64 = true

        // Lookup tables for base 62 numbers and the 64-character string alphabet
        private const val b62 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
        /**
         * Maps a character code up to 'z' (122) to its base-62 digit; codes in range that are not
         * in the alphabet keep the default 0.
         */
        private val b62Pos = IntArray(123)

        /**
         * A character's index in this alphabet is the 6-bit value stored by toBytes64 and looked
         * up by toStr64.
         */
        private val b64_chr: CharArray = " _,0123456789ABCDEFGHIJKLMNOPRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
        /**
         * Reverse of b64_chr; codes not in the alphabet hold -1 so that strType can reject them.
         */
        private val b64_pos: IntArray = IntArray(123);

        init {
            for (i in b62.indices) {
                b62Pos[b62[i].code] = i
            }
            // The -1 fill must come before the alphabet pass, which then overwrites the valid
            // positions.
            for (i in b64_pos.indices) { b64_pos[i] = -1; }
            for (i in b64_chr.indices) { b64_pos[b64_chr[i].code] = i; }
        }

        // Stringify
        fun stringify(obj: Any?): String {
            // Type 1 keeps every decoded character, matching parse(String), whose toBytes128 call
            // runs one step fewer. For example, the single byte 65 becomes character codes 32 and
            // 64, and that pair encodes back to 65.
            return toStr128(bytify(obj), 1)
        }

        // Bytify
        fun bytify(obj: Any?): ByteArray {
            // Each call writes into its own new Buff, and bytes() returns a copy cut to the
            // written length.
            val buff = Buff()
            buff.writeElement(obj)
            return buff.bytes()
        }

        fun hexify(obj: Any?): String {
            val bytes = bytify(obj)
            val hexString = StringBuilder()
            // Two uppercase hex digits per byte; the %X conversion treats a negative byte as
            // unsigned, so -1 becomes FF.
            for (byte in bytes) {
                hexString.append(String.format("%02X", byte))
            }
            return hexString.toString()
        }

        // Parse
        fun parse(buf: ByteArray): Any? {
            // The Buff takes the array itself, not a copy, and decodes only the first element,
            // ignoring any bytes after it.
            return Buff(buf).readElement()
        }

        fun parse(str: String): Any? {
            // Expects text produced by stringify, that is, 7-bit character codes in the type 1
            // layout.
            return parse(toBytes128(str, 1))
        }

        fun parseHex(str: String): Any? {
            // Expects pairs of hex digits, high nibble first, as hexify writes them.
            val data = ByteArray(str.length / 2)
            var i = 0
            while (i < str.length) {
                data[i / 2] = ((Character.digit(str[i], 16) shl 4)
                        + Character.digit(str[i+1], 16)).toByte()
                i += 2
            }
            return parse(data)
        }

        fun parseAsMap(str: String): HashMap<String, Any> {
            // The cast holds for MAP and EMPTY_MAP data, which readElement returns as HashMaps;
            // any other top-level result makes the cast throw.
            return parse(str) as HashMap<String, Any>
        }

        // -----------------------
        // STRING ENCODER / DECODER
        // -----------------------

        // Picks the most compact string encoding type for str
        private fun strType(str: String): Int {
            // Starts at STRING_64 and only moves down. Any character outside 1..127, or
            // use_str_128 off, returns STRING at once. A character outside the 64-character
            // alphabet, or use_str_64 off, settles on STRING_128 but keeps scanning for a reason
            // to use STRING. For example, "AB" stays STRING_64, "A-B" becomes STRING_128 and "é"
            // becomes STRING.
            var typ: Int = STRING_64
            for (i in str.indices) {
                val code = str.codePointAt(i)
                if (!use_str_128 || code == 0 || code > 127) {
                    return STRING
                }
                if (!use_str_64 || code >= b64_pos.size || b64_pos[code] == -1) {
                    typ = STRING_128
                }
            }
            return typ
        }

        // Decodes a string encoded with prcj (string_256 type)
        private fun toStr256(bytes: ByteArray): String {
            val str = StringBuilder()
            var i = 0
            var len: Int
            while (i < bytes.size) {
                // A lead byte up to 0x7F is a whole character, 0x80..0xBF starts a two-byte value
                // with 14 payload bits, and 0xC0..0xDF starts a three-byte value with 21 payload
                // bits; len counts the extra bytes to skip.
                var chr = bytes[i].toInt() and 0xFF
                if (chr <= 0b01111111) {
                    len = 0
                } else if (chr <= 0b10111111) {
                    len = 1
                    chr = (chr and 0b00111111) shl 8
                    chr = chr or (bytes[i + 1].toInt() and 0xFF)
                } else if (chr <= 0b11011111) {
                    len = 2
                    chr = (chr and 0b00011111) shl 16
                    chr = chr or ((bytes[i + 1].toInt() and 0xFF) shl 8)
                    chr = chr or (bytes[i + 2].toInt() and 0xFF)
                } else {
                    throw Error("Out of range at encode $chr")
                }
                str.append(chr.toChar())
                i += len + 1
            }
            return str.toString()
        }

        private fun toBytes256(str: String): ByteArray {
            val buff = ByteArrayOutputStream()
            for (i in str.indices) {
                val chr = str.codePointAt(i)
                if (chr <= 0b01111111) {
                    buff.write(chr)
                } else if (chr <= 0b0011111111111111) {
                    buff.write(chr ushr 8 or 0b10000000)
                    buff.write(chr and 0xFF)
                } else if (chr <= 0b000111111111111111111111) {
                    buff.write(chr ushr 16 or 0b11000000)
                    buff.write((chr ushr 8) and 0xFF)
                    buff.write(chr and 0xFF)
                } else {
                    throw Error("Out of range at encode $chr")
                }
            }
            return buff.toByteArray()
        }
        // Decodes a string encoded with prcj (string_128_0 and string_128 types)
        fun toStr128(bytes: ByteArray, typ: Int): String {
            val str = StringBuilder()
            val len = bytes.size
            for (i in 0..<len) {
                // Every 7 bytes hold 8 characters of 7 bits. At each group start (ini 0), the
                // byte's top 7 bits become an extra character. Then each byte yields the 7 bits
                // lying 2 + ini bits up in the 16-bit window of it and the next byte, with zeros
                // past the end.
                val ini = i % 7
                val l8 = bytes[i].toInt() and 0xFF
                val r8 = if (i == bytes.size - 1) 0 else bytes[i + 1].toInt() and 0xFF
                val m16 = (l8 shl 8) or r8
                if (ini == 0) {
                    str.append(Character.toChars((l8 shr 1) and 0b01111111))
                }
                val x7 = (m16 shr (2 + ini)) and 0b01111111
                // Type 2 drops a zero from the last byte as padding. For example, toBytes128("A",
                // 2) gives byte 130, which decodes to 65 and then a trailing 0 that is discarded.
                // Type 1 keeps that character.
                if (typ == 2 && x7 == 0 && i == bytes.size - 1) break
                str.append(x7.toChar())
            }
            return str.toString()
        }

        fun toBytes128(str: String, typ: Int): ByteArray {
            // Type 1 runs one step fewer, so the final character is read only as br, the
            // right-hand neighbour of the one before it.
            val len = if (typ == 1) str.length - 1 else str.length
            val buf = ByteArrayOutputStream()
            for (i in 0..<len) {
                val ind = i % 8
                // Every eighth character (ind 7) produces no byte of its own, because the previous
                // step already took all its bits as br; 8 characters make 7 bytes.
                if (ind == 7) continue
                val ar = str.codePointAt(i)
                val br = if (i == str.length - 1) 0 else str.codePointAt(i + 1)
                val uv16 = (ar shl 7) or br
                // The 14-bit window holds ar then br, and shifting by 6 - ind picks the next 8
                // bits. At ind 0 that is all of ar plus the top bit of br: for example, codes 32
                // and 64 give 4160 >> 6 = 65.
                val rgt = (uv16 shr (6 - ind)) and 0b11111111
                // A zero byte produced at the last character is padding and is not written,
                // mirroring the type 2 stop in toStr128.
                if (rgt == 0 && i == str.length - 1) break
                buf.write(rgt)
            }
            return buf.toByteArray()
        }
        // Decodes a string encoded with prcj (string_64_0 and string_64 types)
        fun toStr64(bytes: ByteArray): String {
            val str = StringBuilder()
            val len = bytes.size
            for (i in 0..<len) {
                // Every 3 bytes hold 4 six-bit alphabet indexes. At each group start, the byte's
                // top 6 bits give an extra character. Then each byte yields the 6 bits lying 4 +
                // 2*ini bits up in the window of it and the next byte.
                val ini = i % 3
                val l8 = bytes[i].toInt() and 0xFF
                val r8 = if (i == bytes.size - 1) 0 else bytes[i + 1].toInt() and 0xFF
                val m16 = (l8 shl 8) or r8
                if (ini == 0) {
                    str.append(b64_chr[(l8 shr 2) and 0b00111111])
                }
                val x= (m16 shr (4 + ini * 2)) and 0b00111111
                // A zero index from the last byte counts as padding and stops decoding. For
                // example, bytes 52, 224 give 'A' (13) and 'B' (14), and the last byte's trailing
                // 0 ends the string.
                if (x == 0 && i == bytes.size - 1) break
                str.append(b64_chr[x])
            }
            return str.toString()
        }

        fun toBytes64(str: String): ByteArray {
            val buf = ByteArrayOutputStream()
            for (i in str.indices) {
                val m = i % 4
                // Every fourth character (m 3) adds no byte, because the previous step took all 6
                // of its bits as the right half of x; 4 characters make 3 bytes.
                if (m == 3) continue
                val x = (b64_pos[str.codePointAt(i)] shl 6) or
                        (if (i == str.length - 1) 0 else b64_pos[str.codePointAt(i + 1)])
                // x is 12 bits, left index then right index, and the shift 4 - 2m picks 8 of them.
                // For "AB": (13 << 6 | 14) >> 4 = 52, then (14 << 6) >> 2 = 224.
                val rgt = (x shr (4 - m*2)) and 0b11111111
                buf.write(rgt)
            }
            return buf.toByteArray()
        }

        // Numbers
        // Bytes in BE order, decimal places (if any) before the value bytes:
        // 0xTT[SS][PP][BB...]

        // Works with number in BASE 62
        fun numToStr(num: Long): String {
            // Builds digits from the least significant end, prepending each, and runs at least
            // once, so 0 gives "0".
            var n = num
            var str = ""
            while (true) {
                val digit = (n % 62).toInt()
                // For a non-negative n, the Long division rounds down. For example, 125 gives "21".
                n = n / 62
                str = b62[digit].toString() + str
                if (n == 0L) {
                    break
                }
            }
            return str
        }

        fun strToNum(str: String): Long {
            val len = str.length
            var num = 0L
            for (i in 0..<len) {
                val chr = str[i]
                // Each character shifts the total one base-62 place left, so "1A" gives 1 * 62 +
                // 10 = 72.
                num = (num * 62) + b62Pos[chr.code]
            }
            return num
        }
    }

    // Buffer state
    private var buf: ByteArray;
    /**
     * readSize, readElement and readNumber advance pos past what they consume, while readByte only
     * peeks.
     */
    private var pos = 0;

    // Initialize buffer
    constructor() {
        // Starts with 32 bytes; ensureSize grows the array as writes need.
        buf = ByteArray(32);
    }

    // Initialize with bytes
    constructor(bf: ByteArray) {
        // Reading starts at index 0 of the given array, used as-is.
        this.buf = bf;
        this.pos = 0;
    }

    // Returns this buffer's bytes
    fun bytes(): ByteArray { return buf.copyOf(pos); }

    // Array manipulation
    private fun ensureSize(siz: Int) {
        val full_size = siz + pos;
        if (buf.size >= full_size) return;
        // Grows by at least 32 bytes, so single-byte writes do not copy each time; a full 32-byte
        // buffer needing 1 more byte grows to 64.
        val new_size = max(buf.size + 32, full_size);
        this.buf = this.buf.copyOf(new_size);
    }

    private fun add(vl: Int) {
        ensureSize(1);
        // Keeps only the low 8 bits, so callers pass shifted values such as size ushr 8 without
        // masking.
        buf[pos++] = (vl and 0xFF).toByte();
    }

    private fun append(arr: ByteArray) {
        ensureSize(arr.size);
        System.arraycopy(arr, 0, this.buf, this.pos, arr.size);
        this.pos += arr.size;
    }

    private fun writeType(ctrl: Int) {
        // Leaves the low three bits zero so that writeSize can OR a small size into this same
        // byte, which must be the last byte written.
        this.add(ctrl shl 3);
    }

    private fun readByte(): Int {
        return buf[pos].toInt() and 0xFF;
    }

    private fun readByte(at: Int): Int {
        return buf[at].toInt() and 0xFF;
    }

    private fun readType(): Int {
        // Drops the size bits and leaves pos on the control byte, so readSize or the caller
        // consumes it.
        return readByte() shr 3;
    }

    /**
     * Sizes 1..7 cost no extra byte, and 0 and 8..250 take one byte. 251..255 take marker 251 plus
     * a byte; larger sizes take marker 252 or 253 plus 2 or 3 big-endian bytes, so 300 writes 252,
     * 1, 44. Sizes above 16777215 throw.
     */
    private fun writeSize(size: Int) {
        // Previous ctrl byte has available space on LSB
        if (size in 1..7) {
            buf[pos - 1] = ((buf[pos - 1].toInt() and 0xFF) or size).toByte();
        } else if (size <= 250) {
            this.add(size);
        } else if (size <= 255) {
            this.add(251);
            this.add(size);
        } else if (size <= 65535) {
            this.add(252);
            this.add(size ushr 8);
            this.add(size);
        } else if (size <= 0b00000000111111111111111111111111) {
            this.add(253);
            this.add(size ushr 16);
            this.add(size ushr 8);
            this.add(size);
        } else {
            throw Error("Error at writeSize " + size.toString())
        }
    }

    private fun readSize(): Int {
        // Nonzero low bits mean the size was folded into the control byte; otherwise the next byte
        // is the size or a 251..253 marker, so a size of 0 reads back from its own byte. Either
        // way, pos ends past the whole size field.
        var size = readByte() and 0b00000111
        pos += 1;
        if (size != 0) {
            return size;
        } else {
            size = readByte();
            pos += 1;
            if (size <= 250) {
                return size;
            } else if (size == 251) {
                size = readByte();
                pos += 1;
                return size;
            } else if (size == 252) {
                size = (readByte(pos + 0) shl 8)
                size = size or (readByte(pos + 1))
                pos += 2
                return size;
            } else if (size == 253) {
                size = (readByte(pos + 0) shl 16)
                size = size or (readByte(pos + 1) shl 8)
                size = size or (readByte(pos + 2))
                pos += 3
                return size;
            }
            // writeSize puts 254 or 255 in a marker position only as a value after 251, so
            // reaching this means the bytes were not written by writeSize.
            throw Error("Error at readSize " + size.toString())
        }
    }

    // Element
    private fun writeElement(vl: Any?) {
        // Checks the runtime type in this order. A Buffable is replaced by its buffData and
        // encoded recursively, any Number goes to writeNumber, and anything unmatched throws.
        if (vl == null) {
            writeType(NULL);
        } else if (vl is Buffable) {
            writeElement(vl.buffData);
        } else if (vl is String) {
            // An empty string is stored as NULL, so it reads back as null and, as a map value, is
            // dropped.
            if (vl == "") {
                writeType(NULL);
            } else {
                val typ = strType(vl)
                val bytes: ByteArray;
                when (typ) {
                    STRING_64 -> bytes = toBytes64(vl)
                    STRING_128 -> bytes = toBytes128(vl, 2)
                    else -> bytes = toBytes256(vl)
                }
                // Type, then byte length rather than character count, then the packed bytes.
                writeType(typ);
                writeSize(bytes.size);
                append(bytes);
            }
        } else if (vl is Number) {
            writeNumber(vl);
        } else if (vl is Boolean) {
            writeType(BOOLEAN);
            // The boolean lives entirely in the control byte's size bits: 1 for true, 2 for false.
            writeSize(if (vl) 1 else 2);
        } else if (vl is Date) {
            writeDate(vl);
        } else if (vl is List<*>) {
            // Lists and arrays share one layout, a count followed by each element, so both read
            // back as an ArrayList.
            if (vl.size == 0) {
                writeType(EMPTY_ARRAY);
            } else {
                writeType(ARRAY);
                writeSize(vl.size);
                for (elem in vl) {
                    writeElement(elem);
                }
            }
        } else if (vl is Array<*>) {
            if (vl.size == 0) {
                writeType(EMPTY_ARRAY);
            } else {
                writeType(ARRAY);
                writeSize(vl.size);
                for (elem in vl) {
                    writeElement(elem);
                }
            }
        } else if (vl is Map<*, *>) {
            if (vl.size == 0) {
                writeType(EMPTY_MAP);
            } else {
                writeType(MAP);
                writeSize(vl.size);
                // Keys and values alternate after the count; any encodable key is written, but
                // readElement casts each key to String.
                for ((k,v) in vl) {
                    writeElement(k);
                    writeElement(v);
                }
            }
        } else if (vl is ByteArray) {
            writeType(BYTES);
            writeSize(vl.size);
            append(vl);
        } else {
            throw Error("Invalid type " + vl.javaClass.name);
        }
    }

    
    fun readElement(): Any? {
        val type = readType();
        // NULL and the empty types consume only their control byte.
        if (type == NULL) {
            pos += 1;
            return null;
        } else if (type == EMPTY_ARRAY) {
            pos += 1;
            return ArrayList<Any?>();
        } else if (type == EMPTY_MAP) {
            pos += 1;
            return HashMap<String, Any?>();
        } else if (type == STRING || type == STRING_64 || type == STRING_128) {
            val len = readSize();
            var bytes = ByteArray(len)
            // Copies exactly the stored byte length, then uses the decoder matching the writer's
            // choice, with type 2 for STRING_128 as on write.
            System.arraycopy(buf, pos, bytes, 0, len);
            pos += len;
            return when (type) {
                STRING_64 -> toStr64(bytes)
                STRING_128 -> toStr128(bytes, 2)
                STRING -> toStr256(bytes)
                else -> toStr64(bytes)
            }
        } else if (
            type == NUMBER ||
            type == DECIMAL ||
            type == NEG_NUMBER ||
            type == NEG_DECIMAL){
            return readNumber(type);
        } else if (type == BOOLEAN) {
            // Any size other than 1, including the 2 written for false, reads as false.
            return readSize() == 1;
        } else if (type == DATE || type == NEG_DATE) {
            // Dates decode as integer milliseconds, and readNumber has already negated NEG_DATE.
            return Date(readNumber(type).toLong());
        } else if (type == ARRAY) {
            var len = readSize();
            var val_array: ArrayList<Any?> = arrayListOf();
            for (i in 1..len) {
                val_array.add(readElement());
            }
            return val_array;
        } else if (type == MAP) {
            var len = readSize();
            var val_map: HashMap<String, Any?> = hashMapOf();
            for (i in 1..len) {
                // Each key must decode to a String or the cast throws; entries whose value decodes
                // to null are left out of the map.
                var key = readElement() as String;
                var value = readElement();
                if (value != null) val_map[key] = value;
            }
            return val_map;
        } else if (type == BYTES) {
            val len = readSize()
            // copyOfRange returns a separate array, so the result does not share storage with the
            // buffer.
            val bytes = buf.copyOfRange(pos, pos + len)
            pos += len;
            return bytes
        } else {
            Util.log("Invalid type " + type.toString());
            throw Error("Invalid type " + type.toString())
        }
    }
    // Writes a number
    private fun writeNumber(vl: Number) {
        var decimal: BigDecimal? = null
        // Only Double, Float and BigDecimal take the decimal path; other Numbers are truncated by
        // toLong. Float goes through its string form, so 0.1f scales as 0.1 rather than as its
        // binary expansion.
        if (vl is Double) { decimal = BigDecimal.valueOf(vl) }
        if (vl is Float) { decimal = BigDecimal(vl.toString()) }
        if (vl is BigDecimal) { decimal = vl }
        var decimalPlaces: Int = 0
        if (decimal != null) {
            decimal = decimal.stripTrailingZeros();
            // Whole values such as 100.0 strip to a negative scale
            if (decimal.scale() < 0) decimal = decimal.setScale(0)
            // The scale after stripping becomes the places count, capped at 10 by the table below.
            // 12.34 has scale 2, is multiplied by 100 and is written as DECIMAL 1234; a whole
            // value ends at scale 0, is written as NUMBER and reads back as a Long.
            decimalPlaces = decimal.scale()
            val factor = when (decimalPlaces) {
                0 -> 1L
                1 -> 10L
                2 -> 100L
                3 -> 1000L
                4 -> 10000L
                5 -> 100000L
                6 -> 1000000L
                7 -> 10000000L
                8 -> 100000000L
                9 -> 1000000000L
                10 -> 10000000000L
                else -> throw Error("Invalid decimalPlaces $decimalPlaces")
            }
            decimal = decimal.multiply(BigDecimal(factor))
        }
        var absValue: Long
        if (decimal != null) {
            absValue = decimal.toLong()
        } else {
            absValue = vl.toLong()
        }

        var typ: Int
        // The sign goes into the type and the magnitude is stored, so the byte count depends only
        // on the absolute value.
        if (absValue < 0) {
            absValue = -absValue
            typ = NEG_NUMBER
        } else {
            typ = NUMBER
        }
        // Any decimal places switch to the DECIMAL variant of the same sign.
        if (decimalPlaces > 0) {
            if (typ == NUMBER) {
                typ = DECIMAL
            } else {
                typ = NEG_DECIMAL
            }
        }
        writeNumber(absValue, decimalPlaces, typ)
    }

    // Writes a number
    private fun writeNumber(vl: Long, decimalPlaces: Int, typ: Int) {
        var bytes = 0;
        // Picks the fewest bytes, 1 to 8, that hold vl, with 0 still using one; sizes up to 7 fold
        // into the control byte, while 8 takes a separate size byte.
        if      (vl <= 0x00000000000000FF) bytes = 1;
        else if (vl <= 0x000000000000FFFF) bytes = 2;
        else if (vl <= 0x0000000000FFFFFF) bytes = 3;
        else if (vl <= 0x00000000FFFFFFFF) bytes = 4;
        else if (vl <= 0x000000FFFFFFFFFF) bytes = 5;
        else if (vl <= 0x0000FFFFFFFFFFFF) bytes = 6;
        else if (vl <= 0x00FFFFFFFFFFFFFF) bytes = 7;
        else bytes = 8;
        writeType(typ);
        writeSize(bytes);
        if (decimalPlaces > 0) {
            // The places byte sits between the size and the value bytes, where readNumber expects
            // it.
            add(decimalPlaces);
        }
        for (i in (bytes - 1) downTo 0) {
            // Most significant byte first. For 12.34 the full element is 0x2A (type 5, size 2),
            // 0x02, 0x04, 0xD2.
            this.add((vl shr (i * 8)).toInt());
        }
    }

    // Writes a date
    private fun writeDate(vl: Date) {
        var msecs = vl.time
        // Mirrors writeNumber: the sign selects DATE or NEG_DATE, and only the magnitude is
        // stored.
        if (msecs >= 0) {
            writeNumber(msecs, 0, DATE);
        } else {
            writeNumber(-1 * msecs, 0, NEG_DATE);
        }
    }

    // Reads a number
    private fun readNumber(typ: Int): Number {
        // The order must match writeNumber: size, then the places byte for decimal types, then the
        // value bytes.
        var siz = this.readSize();
        
        var decimalPlaces: Int = 0
        if (typ == DECIMAL || typ == NEG_DECIMAL) {
            decimalPlaces = readByte()
            pos += 1;
        }

        var val_num: Long = 0;
        for (i in (siz - 1) downTo 0) {
            val bval = (readByte().toLong() shl (i * 8))
            pos += 1;
            // Rebuilds the big-endian magnitude by ORing each byte in at its shift.
            val_num = val_num or bval
        }
        if (typ == NEG_NUMBER || typ == NEG_DATE) {
            val_num = -1 * val_num;
        }
        // Integer and date types return Long. Decimal types return a Double divided by 10^places,
        // so 1234 with 2 places gives 12.34, negated for NEG_DECIMAL.
        if (typ == NUMBER || typ == NEG_NUMBER || typ == DATE || typ == NEG_DATE) {
            return val_num;
        } else {
            var float_val = val_num.toDouble();
            if ((typ == DECIMAL || typ == NEG_DECIMAL) && decimalPlaces > 0) {
                var factor = 1L
                for (i in 0..<decimalPlaces) {
                    factor *= 10
                }
                float_val = float_val / factor;
            }
            if (typ == NEG_DECIMAL) {
                float_val = -1 * float_val;
            }
            return float_val;
        }
    }
}
