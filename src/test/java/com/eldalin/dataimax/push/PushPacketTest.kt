/*
 * Pins PushPacket's wire format. encode writes a 4-byte big-endian length of everything after it.
 * decode takes those remaining bytes and restores headers and body. decode must throw IOException
 * for a header length that is negative or runs past the data.
 */
package com.eldalin.dataimax.push

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.nio.ByteBuffer

class PushPacketTest {

    @Test
    fun encodeDecodeRoundTrip() {
        val packet = object : PushPacket() {
            init {
                setHeader("buss", "notifyImax")
                setHeader("deviceID", "02:FC:00:00:00:01")
                body = "{\"type\":2}".toByteArray()
            }
        }
        val bytes = PushPacket.encode(packet)
        // ByteBuffer reads big-endian, so the prefix must equal the array size minus its own 4
        // bytes.
        assertEquals(bytes.size - 4, ByteBuffer.wrap(bytes).int)

        val decoded = PushPacket.decode(bytes.copyOfRange(4, bytes.size))
        assertEquals("notifyImax", decoded.getHeader("buss"))
        assertEquals("02:FC:00:00:00:01", decoded.getHeader("deviceID"))
        assertArrayEquals(packet.body, decoded.body)
        // Decoding only the 4 bytes after an empty packet's prefix, with nothing beyond them, must
        // give a null body, not an empty array.
        assertNull(PushPacket.decode(PushPacket.encode(PushPacket()).copyOfRange(4, 8)).body)
    }

    @Test
    fun decodeRefusesHeaderLengthOutsideThePacket() {
        // -1 is negative and 6 exceeds the 5 header bytes of "buss=", so both must be refused.
        for (headerLen in intArrayOf(-1, 6)) {
            val bytes = ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(headerLen); write("buss=".toByteArray()) } }
            try {
                PushPacket.decode(bytes.toByteArray())
                // fail throws AssertionError, which the IOException catch does not swallow.
                fail("header length $headerLen accepted")
            } catch (expected: IOException) {
            }
        }
    }
}
