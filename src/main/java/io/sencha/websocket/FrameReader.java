/*
 * Reads WebSocket frames from a stream in a loop, unmasks their payloads, reassembles fragmented
 * messages and hands each complete message to a WebsocketListener as a UTF-8 string. For each
 * frame, the run loop parses the header bytes, the extended length and the optional mask key. It
 * then drains exactly the payload length into a shared buffer before deciding what to do with the
 * frame. A protocol violation, a close frame, any exception or a call to stop sets the volatile
 * _close flag, which ends the loop. If a reason was recorded, the loop then reports it through
 * onClose.
 */
package io.sencha.websocket;

import io.sencha.Io;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;

class FrameReader implements Runnable {
	private InputStream           _inputStream;
	private WebsocketListener     _websocketListener;
    static private final int      READ_BUFFER_SIZE  = 1024;
    private          String       _reason           = "";
    /**
     * Volatile so that a stop() from another thread is seen by the loop. It is checked only at the
     * end of each pass, so a read that is already blocked keeps waiting until it returns or the
     * socket throws.
     */
    private volatile boolean      _close            = false;

	public FrameReader(InputStream is, WebsocketListener wl) {
		_inputStream       = is;
		_websocketListener = wl;
	}

    public enum Opcode {
        CONTINUOUS ,
        TEXT,
        BINARY,
        PING ,
        PONG ,
        CLOSING
    }

    /**
     * Maps the low four bits of the first header byte to an Opcode. The unassigned values 3-7 and
     * 11-15 throw, and the run loop catches that and turns it into an error and a close.
     */
    private static Opcode toOpcode ( byte opcode ) {
        switch( opcode ) {
            case 0:
                return Opcode.CONTINUOUS;
            case 1:
                return Opcode.TEXT;
            case 2:
                return Opcode.BINARY;
                // 3-7 are not yet defined
            case 8:
                return Opcode.CLOSING;
            case 9:
                return Opcode.PING;
            case 10:
                return Opcode.PONG;
                // 11-15 are not yet defined
            default:
                throw new RuntimeException( "unknown optcode " + opcode );
        }
    }

    /**
     * Consumes the rest of a rejected frame (length, mask key and payload) with the same header
     * parsing as run. It then prints the raw bytes, which are still masked, to standard output.
     */
    private void dumpFrame(byte firstByte) throws IOException {
      ByteArrayOutputStream baos  = new ByteArrayOutputStream();

      baos.write(firstByte);

      byte    secondByte    = (byte)_inputStream.read();
      baos.write(secondByte);

      boolean mask          = ( secondByte & -128 ) != 0;
      // Masking with 127 keeps the seven length bits, so the value here is 0-127.
      int     payloadLength = (byte) ( secondByte & ~(byte) 128 );

      if( payloadLength < 0 || payloadLength > 125 ) {
        if( payloadLength == 126 ) {
            byte[]  sizeByte  = new byte[3];
            sizeByte[1] = (byte)_inputStream.read();
            sizeByte[2] = (byte)_inputStream.read();

            payloadLength = new BigInteger( sizeByte ).intValue();
        } else {
            byte[]  sizeByte  = new byte[8];
            new DataInputStream(_inputStream).readFully(sizeByte);
            long length = new BigInteger(sizeByte).longValue();

            if(length > Integer.MAX_VALUE) {
              throw new RuntimeException( "Frame Payload Exceeds Maximum Size" );
            }

            payloadLength = (int)length;
        }
      }

      if(mask) {
        baos.write(_inputStream.read());
        baos.write(_inputStream.read());
        baos.write(_inputStream.read());
        baos.write(_inputStream.read());
      }

      byte[]  buffer              = new byte[READ_BUFFER_SIZE];
      int     lastBytesRead       = 0;
      int     remainingBytes      = payloadLength;

      while(remainingBytes > 0) {
        lastBytesRead = _inputStream.read(buffer, 0, remainingBytes > READ_BUFFER_SIZE ? READ_BUFFER_SIZE : remainingBytes);

        if(lastBytesRead == -1) {
          throw new EOFException("connection ended within a frame");
        }
        if(lastBytesRead > 0) {
          baos.write(buffer, 0, lastBytesRead);
          remainingBytes -= lastBytesRead;
        }
      }

      System.out.println("BAD PACKET:");
      System.out.println(baos.toString());
    }

    /**
     * The fragment list and buffers persist across passes, so a message split over several frames
     * is assembled from successive iterations. Each continue jumps straight to the loop condition,
     * so setting _close just before it leaves the loop.
     */
    @Override public void run() {
     ArrayList<byte[]>     fragments     = new ArrayList<byte[]>();
     ByteArrayOutputStream baos          = new ByteArrayOutputStream();
     byte[]                buffer        = new byte[READ_BUFFER_SIZE];
     boolean               mask          = false;
     boolean               serverInitiated = false;
     byte[]                maskBytes         = new byte[4];

     do {
       try {
          byte    firstByte     = (byte)_inputStream.read();
          // The byte is sign-extended, so shifting right by 8 leaves -1 when the top (FIN) bit is
          // set and 0 otherwise.
          boolean finalFrame    = firstByte >> 8 != 0;
          // Drops the FIN bit and shifts out the opcode, leaving the three reserved bits. Any
          // nonzero value closes the connection after the frame is dumped.
          byte    reservedBits  = (byte)(( firstByte & ~(byte)128 ) >> 4);

          if(reservedBits != 0) {
            dumpFrame(firstByte);

            _reason = "Invalid reserved bits";
            _close  = true;
            continue;
          }

          byte    secondByte    = (byte)_inputStream.read();
          mask  = ( secondByte & -128 ) != 0;
          Opcode opcode   = toOpcode( (byte)( firstByte & 15 ) );

          if( !finalFrame && ( opcode == Opcode.PING || opcode == Opcode.PONG || opcode == Opcode.CLOSING ) ) {
            _close = true;
            _reason = "illegally fragmented control frame value";
            continue;
          }

          // A close frame ends the loop without its payload being read; serverInitiated is passed
          // on to onClose.
          if( opcode == Opcode.CLOSING ) {
            _close = true;
            serverInitiated = true;

            _reason = "server initiated socket closure";
            continue;
          }

          // In the seven-bit length field, 0-125 is the length itself, while 126 and 127 select a
          // 2-byte or an 8-byte extended length.
          int     payloadLength = (byte) ( secondByte & ~(byte) 128 );

          if( payloadLength < 0 || payloadLength > 125 ) {
            if( opcode == Opcode.PING || opcode == Opcode.PONG || opcode == Opcode.CLOSING ) {
              _close = true;
              _reason = "control frame with more than 125 octets";
              continue;
            }

            if( payloadLength == 126 ) {
              // The zero leading byte keeps BigInteger from reading the 16-bit length as negative;
              // for example, 0x01 0x2C gives 300.
              byte[]  sizeByte  = new byte[3];
              sizeByte[1] = (byte)_inputStream.read();
              sizeByte[2] = (byte)_inputStream.read();

              payloadLength = new BigInteger( sizeByte ).intValue();
            } else {
              byte[]  sizeByte  = new byte[8];
              new DataInputStream(_inputStream).readFully(sizeByte);
              long length = new BigInteger(sizeByte).longValue();

              // A longer payload cannot be held in one byte array, so the frame is rejected and
              // the catch below closes the connection.
              if(length > Integer.MAX_VALUE) {
                throw new RuntimeException( "Frame Payload Exceeds Maximum Size" );
              }

              payloadLength = (int)length;
            }
          }

          // The key stays in maskBytes for the unmask loop below.
          if(mask) {
            new DataInputStream(_inputStream).readFully(maskBytes);
          }

          int     lastBytesRead = 0;
          int     remainingBytes = payloadLength;

          // A read may return fewer bytes than requested, so the loop repeats, reading at most
          // 1024 bytes each time, until the whole payload is in baos.
          while(remainingBytes > 0) {
            lastBytesRead = _inputStream.read(buffer, 0, remainingBytes > READ_BUFFER_SIZE ? READ_BUFFER_SIZE : remainingBytes);

            if(lastBytesRead == -1) {
              throw new EOFException("connection ended within a frame");
            }
            if(lastBytesRead > 0) {
              baos.write(buffer, 0, lastBytesRead);
              remainingBytes -= lastBytesRead;
            }
          }

          byte[]  fragment = baos.toByteArray();

          // Each payload byte is XORed with the key byte at its index modulo 4; for example, byte
          // 5 uses maskBytes[1].
          if(mask) {
            for(int i = 0; i < payloadLength; i++) {
              fragment[i] ^= maskBytes[i%4];
            }
          }

          // Ping and pong payloads are read so that the stream stays aligned with the next frame,
          // then dropped without being added to the message.
          if( opcode == Opcode.PING || opcode == Opcode.PONG ) {
            baos.reset();
            continue;
          }

          // Text, binary and continuation frames all take this path as parts of the same message.
          fragments.add(fragment);

          Arrays.fill(buffer, (byte) 0);
          baos.reset();

          // Only a frame with FIN set delivers a message. Earlier non-final frames wait in
          // fragments and are joined in arrival order before UTF-8 decoding.
          if(finalFrame) {
            if(fragments.size() == 1) {
              _websocketListener.onMessage(new String(fragments.get(0), "UTF8"));
            } else {
              ByteArrayOutputStream concatStream  = new ByteArrayOutputStream();

              for(int i = 0; i < fragments.size(); i++) {
                concatStream.write(fragments.get(i));
              }

              _websocketListener.onMessage(new String(concatStream.toByteArray(), "UTF8"));
            }

            fragments.clear();
          }

       } catch(SocketException se) {
          // Once _close is already set, a socket error is expected from the socket being shut
          // down, so it is only logged.
          if(_close){
            Io.debug("SocketException during websocket close");
          } else {
            _websocketListener.onError(se.toString());
            _reason = se.toString();
            _close  = true;
          }
      } catch(Exception e) {
        _websocketListener.onError(e.toString());
        _reason = e.toString();
        _close  = true;
      }
     } while(!_close);

    // a reader that its transport stopped (no reason) leaves the close to the transport
    if(_close && !_reason.equals("")) {
     _websocketListener.onClose("error: "+_reason, serverInitiated);
   }
  }

  /**
   * Takes effect only at the loop's next check, so a read already in progress finishes first.
   */
  public void stop() {
    _close = true;
  }
}
