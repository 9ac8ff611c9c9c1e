// Host stand-in for Minecraft's RegistryFriendlyByteBuf: a growable byte buffer written at its end and read from its start.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Minecraft's class wraps a Netty ByteBuf and carries registry access; this stub keeps its own
 * array and has neither.
 */
public class RegistryFriendlyByteBuf {
    private byte[] bytes = new byte[64];
    private int writerIndex;
    private int readerIndex;

    private void ensureRoom(int count) {
        if (writerIndex + count > bytes.length) {
            bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, writerIndex + count));
        }
    }

    private void writeByte(int value) {
        ensureRoom(1);
        bytes[writerIndex++] = (byte) value;
    }

    private byte readByte() {
        if (readerIndex >= writerIndex) {
            throw new IndexOutOfBoundsException("No bytes left to read");
        }
        return bytes[readerIndex++];
    }

    // Seven bits a byte, lowest first; the top bit says another byte follows.
    public void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalArgumentException("VarInt too big");
    }

    /**
     * These are private here, while Minecraft's buffer offers writeInt and readInt publicly.
     */
    private void writeInt(int value) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            writeByte(value >>> shift);
        }
    }

    private int readInt() {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | (readByte() & 0xFF);
        }
        return value;
    }

    public void writeFloat(float value) {
        writeInt(Float.floatToIntBits(value));
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public void writeByteArray(byte[] array) {
        writeVarInt(array.length);
        ensureRoom(array.length);
        System.arraycopy(array, 0, bytes, writerIndex, array.length);
        writerIndex += array.length;
    }

    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength) {
            throw new IllegalArgumentException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        }
        if (length > writerIndex - readerIndex) {
            throw new IndexOutOfBoundsException("ByteArray with size " + length + " but only " + (writerIndex - readerIndex) + " bytes left");
        }
        byte[] array = Arrays.copyOfRange(bytes, readerIndex, readerIndex + length);
        readerIndex += length;
        return array;
    }

    // UTF-8 bytes after their count; maxLength counts characters.
    public void writeUtf(String text, int maxLength) {
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        writeByteArray(text.getBytes(StandardCharsets.UTF_8));
    }

    public String readUtf(int maxLength) {
        String text = new String(readByteArray(maxLength * 3), StandardCharsets.UTF_8);
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        }
        return text;
    }
}
