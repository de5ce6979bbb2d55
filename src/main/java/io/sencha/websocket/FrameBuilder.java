/*
 * Builds one client-to-server WebSocket text frame from a string. The frame holds the FIN bit and
 * text opcode, then a length field sized to the UTF-8 payload, then a random four-byte mask key,
 * then the payload XORed with that key. Any failure is rethrown as an unchecked exception carrying
 * the original's text.
 */
package io.sencha.websocket;

import java.io.ByteArrayOutputStream;
import java.util.Random;

public class FrameBuilder {
	/**
	 * Shared across calls and seeded from the clock; it supplies each frame's mask key.
	 */
	private static Random r = new Random(System.currentTimeMillis());
	
    /**
     * Writes the low bytecount bytes of val, most significant first; for example, 300 with 2 bytes
     * gives 0x01 0x2C.
     */
    private static byte[] toByteArray(long val, int bytecount) {
        byte[] buffer = new byte[ bytecount ];

        int highest = (8 * bytecount) - 8;
        for (int i = 0; i < bytecount; i++) {
            buffer[i] = (byte) ( val >>> ( highest - (8 * i) ) );
        }
        return buffer;
    }

    public static byte[] constructTextFrame(String payload) {
    	final boolean masking = true;
    	
    	try {
            byte[] content = payload.getBytes( "UTF8" );

            // Setup lengths
            int sizebytes = 1;
            // Up to 125 bytes fit the 7-bit length field, up to 65535 use a 16-bit extension, and
            // longer payloads use a 64-bit one.
            if (content.length <= 125) {
                sizebytes = 1;
            } else if (content.length <= 65535) {
                sizebytes = 2;
            } else {
                sizebytes = 8;
            }

        	byte opcode = 0x1;

            final byte finalFrameBit = (byte) 0b10000000;
            // Gives 0x81, a final frame with the text opcode, so each message goes out as a single
            // unfragmented frame.
            final byte firstByte = (byte) (finalFrameBit | opcode);

            ByteArrayOutputStream baos = new ByteArrayOutputStream( sizebytes );

            baos.write( firstByte );
            byte[] payloadlengthbytes = toByteArray(content.length, sizebytes);

            if( sizebytes == 1 ) {
                // The mask bit is ORed into the 7-bit length; for example, a 10-byte payload gives
                // 0x8A.
                baos.write( (byte) ( payloadlengthbytes[0] | ( masking ? (byte)0x80 : (byte)0 ) ) );
            } else if( sizebytes == 2 ) {
                // 0xFE is the mask bit plus the marker 126; the 0xFF below is the mask bit plus
                // the marker 127.
                baos.write( (byte) ((masking ? (byte)0xFE : (byte)0x7E)) );
                baos.write( payloadlengthbytes );
            } else if( sizebytes == 8 ) {
                baos.write( (byte) ((masking ? (byte)0xFF : (byte)0x7F)) );
                baos.write( payloadlengthbytes );
            } else {
                throw new RuntimeException( "Size representation not supported/specified" );
            }

            if( masking ) {
                byte[] maskkey = new byte[4];
                r.nextBytes(maskkey);
                baos.write( maskkey );
                // Byte i of the payload is XORed with mask key byte i mod 4.
                for( int i = 0; i < content.length; i++ ) {
                    baos.write( (byte) ( content[ i ] ^ maskkey[ i % 4 ] ) );
                }
            }
            else {
                baos.write( content );
            }
            return baos.toByteArray();
        } catch ( Exception ex ) {
            throw new RuntimeException( ex.toString() );
        }
    }
}
