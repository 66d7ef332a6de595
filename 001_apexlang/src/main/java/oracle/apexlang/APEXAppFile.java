/*
 * Wraps one file's content as a byte array, which can also be read and written as a UTF-8 string,
 * an uppercase hex string or a string in a chosen charset; every setter replaces the whole array.
 */
package oracle.apexlang;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Holds file content as raw bytes; strings are encoded and decoded as UTF-8.
 */
public class APEXAppFile {

    /**
     * Stays null after the no-argument constructor or a null string; the byte constructor and
     * setter keep the given array itself.
     */
    private byte[] contentBytes;

    public APEXAppFile() {
    }

    public APEXAppFile(byte[] bytes) {
        this.contentBytes = bytes;
    }

    public APEXAppFile(String content) {
        if (content != null) {
            this.contentBytes = content.getBytes(StandardCharsets.UTF_8);
        }
    }

    public byte[] getContentBytes() {
        return this.contentBytes;
    }

    protected void setContentBytes(byte[] bytes) {
        this.contentBytes = bytes;
    }

    @Override
    public String toString() {
        return this.getContentString();
    }

    public String getContentString() {
        if (this.contentBytes == null) {
            return null;
        }

        return new String(this.contentBytes, StandardCharsets.UTF_8);
    }

    public void setContentString(String contentString) {
        if (contentString != null) {
            this.contentBytes = contentString.getBytes(StandardCharsets.UTF_8);
        } else {
            this.contentBytes = null;
        }
    }

    /**
     * Decodes with the given charset rather than UTF-8; unlike the no-argument form it does not
     * test for null content first.
     */
    public String getContentString(Charset charset) {
        return new String(this.contentBytes, charset);
    }

    /**
     * Each byte becomes exactly two uppercase digits, so the bytes {10, -1} give "0AFF".
     */
    public String getContentHex() {
        if (this.contentBytes == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (byte b : this.contentBytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * Null or empty input yields an empty array, not null. For "ABC", padding gives "0ABC", which
     * becomes bytes 0x0A and 0xBC; a non-hex pair makes parseInt throw NumberFormatException.
     */
    protected void setContentHex(String hexString) {
        if (hexString == null || hexString.isEmpty()) {
            this.contentBytes = new byte[0];
            return;
        }

        // Pad odd-length input so every byte has two hex digits
        if (hexString.length() % 2 != 0) {
            hexString = "0" + hexString;
        }

        byte[] rawBytes = new byte[hexString.length() / 2];
        for (int i = 0; i < hexString.length(); i += 2) {
            String byteString = hexString.substring(i, i+2);
            rawBytes[i / 2] = (byte)Integer.parseInt(byteString, 16);
        }

        this.contentBytes = rawBytes;
    }
}
