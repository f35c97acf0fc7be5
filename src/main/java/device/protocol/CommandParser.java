/*
 * Runs a background loop that, each time it is woken with pending data, takes the new bytes from
 * the shared ring buffer and feeds them through a byte-level state machine that assembles frames.
 * A frame starts at byte 18 and the next byte (32, 33 or 62) sets its type. Payload bytes arrive
 * as pairs of nibble-carrying bytes, and byte 0 ends the frame. Finished frames go to sendCommand,
 * and mode keeps the last reported 32/33 type for handleEvent. The state lives in locals of run,
 * so one frame may span several wake-ups.
 */
package device.protocol;

import binary.ByteUtil;
import app.events.DataListener;

public class CommandParser extends PausableThread
{

  // 32 or 33, the type byte of the last reported frame
  private byte mode = 32;

  private synchronized void sendCommand(int type, byte[] frame) {
  }

  /**
   * Issues command 0 while mode is 32 and command 1 while it is 33, matching the type numbers run
   * assigns to those frame bytes; a null listener does nothing.
   */
  public void handleEvent(DataListener listener) {
    if (listener != null) {
      if (mode == 32) {
        sendCommand(0, null);
      } else if (mode == 33) {
        sendCommand(1, null);
      }
    }
  }

  

  @Override
  public void run() {
     
    // initialize the byte helper and the state machine
    ByteUtil byteUtil = new ByteUtil();
    // Payload of the frame being assembled, grown one decoded byte at a time and replaced with an
    // empty array at each frame end or when a header arrives mid-frame.
    byte[] frame = new byte[0];
    // states for the state machine
    boolean headerRead = false;      // frame header read
    boolean typeRead = false;        // frame type read
    boolean contentBegun = false;    // content begin read
    boolean dataStarted = false;     // data start marker read
    boolean frameValid = true;       // frame is valid
    boolean command = false;         // command content
    boolean expectLowNibble = true;  // next data byte carries the low nibble
    byte nibble = 0;
    int type = 0;
    while(isRunning()) 
    {
      if(!requestPending) 
      {
        pause();
      } 
      else 
      {
        // The flag is cleared before parsing, so a wake() that arrives during this pass makes the
        // loop run another pass.
        requestPending = false;
        if(request != null) 
        {
          // The delta's first buffer.length bytes replace the kept header copy, and only the bytes
          // after them are parsed as new input; a null or too short delta is skipped entirely.
          byte[] delta = request.computeDelta(buffer);
          byte convertion;
          if(delta != null && delta.length >= buffer.length) 
          {
            System.arraycopy(delta, 0, buffer, 0, buffer.length);
            for(int i = buffer.length; i < delta.length; ++i) 
            {
              // Bytes whose high nibble is 0x8 through 0xD are skipped without touching any state,
              // so they may appear anywhere, even between the two halves of a payload byte.
              if(byteUtil.and(delta[i], (byte)240) != -128 && byteUtil.and(delta[i], (byte)240) != -112 && byteUtil.and(delta[i], (byte)240) != -96 && byteUtil.and(delta[i], (byte)240) != -80 && byteUtil.and(delta[i], (byte)240) != -64 && byteUtil.and(delta[i], (byte)240) != -48) 
              {
                if(delta[i] == 18) 
                {
                  if (headerRead) {
                    frame = new byte[0];
                  }
                  // Byte 18 always restarts the machine, even mid-frame, and sets frameValid again
                  // so one bad frame does not spoil the next.
                  headerRead = true;
                  typeRead = false;
                  contentBegun = false;
                  dataStarted = false;
                  expectLowNibble = true;
                  frameValid = true;
                } 
                else 
                {
                  if (headerRead && !typeRead) 
                  {
                    if(delta[i] == 62) 
                    {
                      typeRead = true;
                      type = 2;
                      continue;
                    }
                    // Types 32 and 33 carry no content or data markers: all stage flags are set
                    // here and command is false, so the following non-zero bytes are payload and
                    // the frame can be reported.
                    if(delta[i] == 32 || delta[i] == 33) 
                    {
                      if(delta[i] == 32) 
                      {
                        type = 0;
                      } 
                      else if(delta[i] == 33) 
                      {
                        type = 1;
                      }

                      // a frame of the mode already reported is not reported again
                      if(delta[i] == mode) 
                      {
                        frameValid = false;
                      }

                      typeRead = true;
                      contentBegun = true;
                      dataStarted = true;
                      command = false;
                      continue;
                    }
                  } 
                  else if (headerRead && typeRead && !contentBegun) 
                  {
                    // Byte -18 (0xEE) marks a command frame, which is parsed but never reported;
                    // -17 (0xEF) marks a reportable one.
                    if(delta[i] == -18) 
                    {
                      contentBegun = true;
                      command = true;
                      continue;
                    }
                    if(delta[i] == -17) 
                    {
                      contentBegun = true;
                      command = false;
                      continue;
                    }
                  } 
                  else if(headerRead && typeRead && contentBegun && !dataStarted) 
                  {
                    if(delta[i] == -1) 
                    {
                      dataStarted = true;
                      continue;
                    }
                  } 
                  else 
                  {
                    // Reached with no header read, since all three branches above need headerRead,
                    // so bytes outside a frame are discarded here.
                    if (!headerRead || !typeRead || !contentBegun || !dataStarted) 
                    {
                      continue;
                    }

                    if(delta[i] != 0) 
                    {
                      if(expectLowNibble) 
                      {
                        // Payload comes in pairs: 0xE? carries the low nibble, then 0xF? the high
                        // one. For 0xE5 then 0xF3 the stored byte is (3 << 4) | 5 = 0x35.
                        if(byteUtil.and(delta[i], (byte)240) == -32) 
                        {
                          nibble = byteUtil.and(delta[i], (byte)15);
                          expectLowNibble = false;
                          continue;
                        }
                      } 
                      else if(byteUtil.and(delta[i], (byte)240) == -16) 
                      {
                        convertion = byteUtil.shiftLeft(byteUtil.and(delta[i], (byte)15), 
                            (byte)4);
                        convertion = byteUtil.or(convertion, nibble);
                        frame = byteUtil.append(frame, convertion);
                        expectLowNibble = true;
                        continue;
                      }

                      // Any other non-zero byte, or a pair out of order, invalidates the frame,
                      // but parsing continues to its closing 0 so the stream stays in step.
                      frameValid = false;
                      continue;
                    }

                    // frame end reached, now send the frame
                    if(!command) 
                    {
                      // A type 62 frame is reported only with at least one payload byte, while 32
                      // and 33 frames are reported even when empty; mode is updated before
                      // sending.
                      if ((frameValid && type == 2 && frame.length > 0) || (frameValid && type == 1) || (frameValid && type == 0)) 
                      {
                        if(type == 1) 
                        {
                          mode = 33;
                        } 
                        else if(type == 0) 
                        {
                          mode = 32;
                        }

                        sendCommand(type, frame);
                      }
                    }
                    // Collected bytes are cleared after every frame, so a command frame's data is
                    // not carried into the next one.
                    frame = new byte[0];

                    headerRead = false;
                    typeRead = false;
                    contentBegun = false;
                    dataStarted = false;
                    continue;
                  }
                  // Reached when a byte fits no expected marker in the type, content or data
                  // stage; the frame keeps being parsed but will not be reported.
                  frameValid = false;
                }
              }
            }
          }
        }
      }
    }

  }
}
