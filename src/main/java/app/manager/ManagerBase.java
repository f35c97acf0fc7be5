/*
 * Device managers built on this class collect incoming bytes in a 65536-byte ring buffer and run
 * request/response exchanges on top of it. The inner RingBuffer keeps one write position and two
 * cursors that move separately: a consuming read cursor and a peek cursor. It also keeps an 8-byte
 * header holding a lap count and a write offset, which computeDelta uses to return everything
 * written since a caller's earlier snapshot of that header. readResponseValue and the three
 * writeAndWait methods all reset the peek cursor, send through the subclass's writeData, then poll
 * peeked bytes until a frame matches or the timeout runs out. The three writeAndWait methods also
 * hold the static ioLock for the whole exchange.
 */
package app.manager;

import android.content.Context;

import app.logging.DebugLog;
import app.events.AppEventListener;
import app.events.DataListener;
import app.events.ErrorCodeException;
import device.protocol.CommandParser;
import device.protocol.ValueParser;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public abstract class ManagerBase {
    protected Context context;

    /**
     * Not created in this class; readBytes, getBytesAvailable and clearReadPosition treat a null
     * value as an empty buffer, so a subclass has to assign it before any data can be read.
     */
    protected RingBuffer ringBuffer;
    protected ArrayList frameList;
    /**
     * Static, so the writeAndWait exchanges of every manager instance in the process run one at a
     * time, not just those of one connection.
     */
    private static final Object ioLock = new Object();

    /**
     * write appends, read(false) consumes and read(true) peeks; both cursors see the same bytes
     * but advance independently, so peeking never takes data away from the consuming side. The
     * public methods synchronize on the private lock.
     */
    public class RingBuffer {
        /* 定数／変数 */
        private final Object lock = new Object();
        /**
         * 0xffff + 1 gives 65536 bytes, so every position and the header's offset stay within
         * 0..65535.
         */
        private byte[] buffer = new byte[0xffff + 1];
        private int writePos = 0;
        private int readPos = 0;
        private int peekPos = 0;
        /**
         * Set when the writer crosses the end of the array after this cursor last read; it
         * separates "data spans the end" from "no data", and with equal positions it means a whole
         * buffer is unread.
         */
        private boolean readWrapped = false;
        private boolean peekWrapped = false;
        /**
         * The lap counter stored in the header runs from 0 to 255 and goes back to 0 after 255.
         */
        private int cycleLimit = 0x00ff;
        /**
         * Bytes 0-3 hold the lap count and bytes 4-7 the write offset, both big-endian ints;
         * copyIn advances the offset by the same rule wrapIndex applies to writePos, so for writes
         * no longer than the buffer the offset equals writePos.
         */
        private byte[] header = new byte[8];

        /* コンストラクタ */

        public RingBuffer() {
        }

        /* ヘッダ取得 */
        public byte[] getHeader() {
            // Returns a copy so a caller can keep it as a fixed snapshot and later pass it to
            // computeDelta without later writes changing it.
            byte[] ret = new byte[header.length];
            System.arraycopy(header, 0, ret, 0, header.length);
            return ret;
        }

        /* データ追加 */
        public void write(byte[] newData) {
            // copyIn runs before writePos moves because it uses the old writePos as its
            // destination; an empty array leaves the buffer, both cursors and the header
            // untouched.
            synchronized (lock) {
                // データ追加
                if (newData.length > 0) {
                    copyIn(newData);
                    writePos = wrapIndex(writePos, newData.length);
                }

            }
        }

        /* データ読み出し */
        public byte[] read(boolean peek) {
            // Returns every unread byte from the chosen cursor up to writePos in one array, or
            // null when there is none, and moves only that cursor. Example: cursor at 65000 with
            // its flag set and writePos at 464 gives copySize 464 + 65536 - 65000 = 1000; 536
            // bytes come from the array's tail and 464 from its head, and the cursor ends at 464
            // with its flag cleared.
            byte[] ret = null;
            synchronized (lock) {
                // 基準となるindexをセット
                int baseIndex = peek ? peekPos : readPos;
                boolean baseWrapped = peek ? peekWrapped : readWrapped;

                // Equal positions mean empty only while the flag is clear; with the flag set the
                // same positions mean a full 65536 bytes are waiting.
                if (writePos == baseIndex && !baseWrapped) {
                    // バッファにデータ無し
                    return null;
                } else {
                    // バッファにデータあり,読み出し
                    int copySize;   // バイト／配列数(ワード)
                    byte[] data = null;

                    if (!baseWrapped) {
                        copySize = writePos - baseIndex;
                        data = new byte[copySize];
                        System.arraycopy(buffer, baseIndex, data, 0, writePos - baseIndex);
                    } else {
                        // With the flag set, the unread bytes run from baseIndex to the end of the
                        // array and then from index 0 up to writePos.
                        copySize = (writePos + buffer.length) - baseIndex;
                        data = new byte[copySize];
                        System.arraycopy(buffer, baseIndex, data, 0, buffer.length - baseIndex);
                        System.arraycopy(buffer, 0, data, buffer.length - baseIndex, writePos);

                        // ラップフラグ更新
                        if (peek == true) {
                            peekWrapped = false;
                        } else {
                            readWrapped = false;
                        }
                    }

                    // 最後に読み出し位置更新
                    if (peek == true) {
                        peekPos = wrapIndex(peekPos, copySize);
                    } else {
                        readPos = wrapIndex(readPos, copySize);
                    }
                    ret = data;
                }
            }
            return ret;
        }

        /* 差分データ算出 */
        public byte[] computeDelta(byte[] header) {
            // Takes a header previously got from getHeader and returns the current header followed
            // by the bytes written since that snapshot, or just a copy of the given header when
            // nothing new was written. The lap difference picks one of three shapes: no wrap (copy
            // between the two offsets), partial wrap (array tail, then head) or the whole buffer.
            // Example: snapshot lap 3 offset 65000 against current lap 4 offset 464 is a partial
            // wrap of 65536 - 65000 + 464 = 1000 bytes.
            byte[] ret = null;
            synchronized (lock) {
                // ベースーヘッダーの情報を取得
                int baseCycle = ByteBuffer.wrap(
                        Arrays.copyOfRange(
                                this.header, 0, 4)).getInt();
                int baseLength = ByteBuffer.wrap(
                        Arrays.copyOfRange(
                                this.header, 4, 8)).getInt();

                // 比較元ヘッダーの情報を取得
                int cycle = ByteBuffer.wrap(
                        Arrays.copyOfRange(
                                header, 0, 4)).getInt();
                // The unqualified header here is the parameter, the caller's snapshot, while
                // this.header above is the live state.
                int length = ByteBuffer.wrap(
                        Arrays.copyOfRange(
                                header, 4, 8)).getInt();

                // 差分がバッファ終端をまたぐか、バッファ全体が差分かを判定
                boolean wrapped;
                boolean fullBuffer;

                // baseCycle is the current lap and cycle the snapshot's; a positive difference
                // means the writer has lapped since the snapshot was taken.
                int cycleDelta = baseCycle - cycle;
                if (cycleDelta != 0) {
                    if (cycleDelta == 1) {
                        // One lap apart: if the current offset has reached or passed the
                        // snapshot's offset, more than a buffer's worth was written and the oldest
                        // unseen bytes are overwritten, so the whole buffer is returned; otherwise
                        // only the bytes from the snapshot offset around to the current offset are
                        // new.
                        if (length - baseLength <= 0) {
                            wrapped = true;
                            fullBuffer = true;
                        } else {
                            wrapped = true;
                            fullBuffer = false;
                        }
                    } else if (cycleDelta >= 2) {
                        // Two or more laps behind always yields the whole buffer.
                        wrapped = true;
                        fullBuffer = true;
                    } else if (cycleDelta >= 0) {
                        wrapped = false;
                        fullBuffer = false;
                    } else {
                        // サイクル数が上限を超えて頭に戻っている場合
                        int laps = (cycleLimit - cycle) + baseCycle;
                        // A negative difference means the lap counter rolled over from 255 to 0.
                        // Snapshot 255 with current 0 gives laps 0 and is then decided by
                        // comparing offsets, like a one-lap gap; snapshot 254 with current 0 gives
                        // laps 1 and returns the whole buffer.
                        if (laps != 0) {
                            if (laps >= 1) {
                                wrapped = true;
                                fullBuffer = true;
                            } else {
                                wrapped = false;
                                fullBuffer = false;
                            }
                        } else if (length - baseLength <= 0) {
                            wrapped = true;
                            fullBuffer = true;
                        } else {
                            wrapped = true;
                            fullBuffer = false;
                        }
                    }
                } else {
                    wrapped = false;
                    fullBuffer = false;
                }

                // Equal offsets without a wrap mean nothing new; a wrap with equal offsets still
                // enters here and returns the whole buffer.
                if (baseLength != length || wrapped) {
                    // 差分取得
                    int dataSize;
                    if (!wrapped) {
                        // Example: snapshot offset 100 and current offset 160 on the same lap give
                        // 60 bytes copied from index 100.
                        dataSize = baseLength - length;
                    } else if (!fullBuffer) {
                        dataSize = buffer.length - length + baseLength;
                    } else {
                        dataSize = buffer.length;
                    }

                    byte[] dataTmp = new byte[dataSize];
                    if (!wrapped) {
                        System.arraycopy(buffer, length, dataTmp, 0, dataSize);
                    } else if (!fullBuffer) {
                        System.arraycopy(buffer, length, dataTmp, 0, buffer.length - length);
                        System.arraycopy(buffer, 0, dataTmp, buffer.length - length, baseLength);
                    } else {
                        // The whole buffer is returned oldest first: it starts at the current
                        // offset, where the next write will land, and ends just before it.
                        System.arraycopy(buffer, baseLength, dataTmp, 0, buffer.length - baseLength);
                        System.arraycopy(buffer, 0, dataTmp, buffer.length - baseLength, baseLength);
                    }

                    // ヘッダーのコピー
                    byte[] header_dataTmp = new byte[this.header.length + dataSize];
                    // The current header goes first so the caller can pass these first 8 bytes
                    // back as its next snapshot.
                    System.arraycopy(this.header, 0, header_dataTmp, 0, this.header.length);
                    System.arraycopy(dataTmp, 0, header_dataTmp, this.header.length, dataSize);
                    return header_dataTmp;
                }

                // 差分無しの場合は比較元ヘッダーを複製して返す
                ret = new byte[header.length];
                // No change found: the result is only the 8 header bytes the caller passed in,
                // with no data after them.
                System.arraycopy(header, 0, ret, 0, header.length);
            }
            return ret;
        }

        /* コピー */
        private void copyIn(byte[] newData_p) {
            // 領域をバッファにコピー
            int baseSize = writePos + newData_p.length;      // バッファ終端をまたぐときは配列数がこの値以上になる
            // Places newData at writePos, splitting it across the array end when needed, then
            // advances the header's lap and offset; it runs under write's lock. Reaching the end
            // exactly (sum 65536) also takes the split path with zero bytes copied to the head, so
            // both wrap flags are set while writePos becomes 0.
            if (baseSize < buffer.length) {
                // 終端をまたがない場合
                System.arraycopy(newData_p, 0, buffer, writePos, newData_p.length);
            } else {
                // 終端をまたぐ場合
                System.arraycopy(newData_p, 0, buffer, writePos, buffer.length - writePos);                                   // 終端までコピー
                System.arraycopy(newData_p, buffer.length - writePos, buffer, 0, newData_p.length - (buffer.length - writePos));         // 残りをコピー

                // ラップフラグセット
                readWrapped = true;
                peekWrapped = true;
            }

            // ヘッダーを更新
            int cycle = ByteBuffer.wrap(
                    Arrays.copyOfRange(
                            this.header, 0, 4)).getInt();
            int length = ByteBuffer.wrap(
                    Arrays.copyOfRange(
                            this.header, 4, 8)).getInt();
            // Example: offset 65000 plus 1000 new bytes is 66000, so the lap rises by 66000 /
            // 65536 = 1 and the offset becomes 66000 - 65536 = 464.
            if (length + newData_p.length >= buffer.length) {
                // 巡回回数足して
                cycle += ((length + newData_p.length) / buffer.length);
                // バッファのサイクル数が決められた上限を超えたら頭に戻す
                if (cycle > cycleLimit) {
                    // Lap 256 becomes 0 here, keeping the stored lap in 0..255 as computeDelta's
                    // rollover branch expects.
                    cycle -= cycleLimit + 1;
                }
                // 残り
                length += newData_p.length - buffer.length;
            } else {
                length += newData_p.length;
            }
            // allocate(4).putInt writes big-endian, matching the getInt reads above and in
            // computeDelta.
            byte[] cycleBytes = ByteBuffer.allocate(4).putInt(cycle).array();
            byte[] lengthBytes = ByteBuffer.allocate(4).putInt(length).array();

            System.arraycopy(cycleBytes, 0, this.header, 0, cycleBytes.length);
            System.arraycopy(lengthBytes, 0, this.header, cycleBytes.length, lengthBytes.length);

            // ログ
            DebugLog.log("RingBuffer", String.format("copyToRingBuffer size %d bytes", newData_p.length), 1);
        }

        /* インデックス更新 */
        private int wrapIndex(int base, int add) {
            // Subtracts at most one buffer length, so the result is in range only when add is at
            // most buffer.length; for example 65000 + 1000 gives 464.
            if (base + add >= buffer.length) {
                return base + add - buffer.length;
            } else {
                return base + add;
            }
        }

        /* 読み出し位置リセット */
        private void resetPeek() {
            // Moves the peek cursor to the write position, so the next peek returns only bytes
            // written afterwards; the consuming cursor is untouched, and no lock is taken here.
            peekPos = writePos;
            peekWrapped = false;
        }

        /* バイト／配列数取得 */
        public int getReadable(boolean peek) {
            // Uses the same arithmetic as read without moving anything: writePos minus the cursor,
            // plus 65536 when that cursor's flag is set, so a wrapped cursor sitting at the write
            // position reports 65536.
            int readable;
            synchronized (lock) {
                int index;
                boolean wrapped;

                index = peek ? peekPos : readPos;
                wrapped = peek ? peekWrapped : readWrapped;
                if (!wrapped) {
                    readable = writePos - index;
                } else {
                    readable = writePos + buffer.length - index;
                }

                // ログ
                DebugLog.log("RingBuffer", String.format("getreadable size %d bytes", readable), 2);
            }
            return readable;
        }
    }

    /**
     * Read and written only while holding stateLock.
     */
    private int connectState;
    protected final Object readLock = new Object();
    protected final Object writeLock = new Object();
    protected final Object stateLock = new Object();
    protected final Object dataLock = new Object();
    protected final Object eventLock = new Object();
    protected final Object flagLock = new Object();
    protected boolean enabled = false;
    protected final Object enabledLock = new Object();
    protected boolean running = true;
    protected boolean waiting = false;
    protected ValueParser statusThread;
    protected CommandParser callbackThread;
    protected boolean connected;
    protected int retryCount;

    /* コンストラクタ */
    protected ManagerBase() {
        // Both helper threads are started here, before any subclass constructor body runs.
        statusThread = new ValueParser();
        statusThread.start();
        callbackThread = new CommandParser();
        callbackThread.start();
    }

    //region 抽象操作
    /* 電源制御 */
    public void setPowered(boolean state) {
    }

    /* オープン */
    public abstract void open(Object target, int no, boolean isTest) throws ErrorCodeException;

    /* 接続 */
    public abstract void connect(Object target, boolean isTest) throws ErrorCodeException;

    /* 接続ステータス取得 */
    public int getConnectState() {
        // Lets the subclass hook refresh the state first; the hook runs outside stateLock, and
        // only the read itself is locked.
        updateConnectState();
        synchronized (stateLock) {
            return connectState;
        }
    }

    /* 通信速度設定 */
    public abstract void setSpeed(int speed) throws ErrorCodeException;

    /* データ書き込み */
    public abstract void writeData(int type, byte[] data, int timeout) throws ErrorCodeException;

    /* フレーム書き込み */
    public abstract void writeFrame(int command, byte[] data, int retries, int timeoutMs, int flags) throws ErrorCodeException;

    /* 読み出し */
    public byte[] readBytes(boolean peek) {
        // Returns null when no buffer is assigned or nothing is readable, otherwise all unread
        // bytes from the chosen cursor, which advances. Callers in this class always use the peek
        // cursor.
        byte[] ret = null;
        if (ringBuffer != null) {
            int readable = ringBuffer.getReadable(peek);
            if (readable > 0) {
                byte[] data = ringBuffer.read(peek);
                ret = Arrays.copyOfRange(data, 0, data.length);
            }
        }
        return ret;
    }

    /* 切断 */
    public abstract void disconnect();

    /* 接続直前の待機 */
    protected void sleepBeforeConnect() {
        // Keeps at least 40 ms between lastConnectTime and now; for example, 15 ms since the last
        // connect means a 25 ms sleep. This method only reads lastConnectTime and never updates
        // it, and an interrupt ends the sleep early and is swallowed.
        long currentTime = new Date().getTime();
        long delta = currentTime - lastConnectTime;
        if (delta < 40L) {
            long sleepTime = 40L - delta;
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
            }
            DebugLog.logMethod("ManagerBase", "sleepBeforeConnect", 2, "sleepTime=" + sleepTime);
        }
    }

    /**
     * Static, so the 40 ms spacing applies across all manager instances; its starting value is the
     * time the class is loaded.
     */
    protected static volatile long lastConnectTime = new Date().getTime();
    protected static final Object staticLock = new Object();
    protected static final String zeroText = String.valueOf(0);
    protected static List<String> pendingItems = new ArrayList<String>();
    protected static final Object statusLock = new Object();

    /* ステータス取得 */
    public int getStatus() {
        // Reads the status thread's value under the static statusLock, the same lock stopIo holds
        // while changing it.
        synchronized (statusLock) {
            return statusThread.getValue();
        }
    }

    /* 有効判定 */
    public boolean isEnabled() {
        synchronized (enabledLock) {
            return enabled;
        }
    }

    /* 接続状態更新 */
    protected void updateConnectState() {
    }

    /* イベントハンドラ */
    public void onEvent(int index) throws ErrorCodeException {
    }

    /* 接続準備 */
    protected void onPrepare() {
    }

    /* リセット通知 */
    public void onReset() {
    }

    /* クローズ */
    public void close(boolean clearSendBuffer) {
    }

    /* 機能サポート判定 */
    public boolean isSupported(int feature) throws ErrorCodeException {
        // Default for subclasses that do not override it: every feature is reported as
        // unsupported.
        return false;
    }

    /* 入出力停止 */
    protected boolean stopIo(boolean disconnect) {
        // Returns false when there is nothing to do: in disconnect mode when the status value is
        // already 0x80000000, otherwise when it is already 0. Disconnect mode makes an empty write
        // and wakes the status thread; the other mode sets the value to 0 and calls updateState
        // with 0 and the value read back. In every other case the callback thread, if present, is
        // woken and true is returned.
        synchronized (statusLock) {
            if (statusThread != null) {
                int current = statusThread.getValue();
                if (disconnect) {
                    if (current == 0x80000000) return false;
                    // An empty write adds no bytes to the ring buffer and leaves its header
                    // unchanged.
                    ringBuffer.write(new byte[]{});
                    statusThread.wake();
                } else {
                    if (current == 0x00000000) return false;
                    statusThread.setValue(0x00000000);
                    DebugLog.logMethod("ManagerBase", "run", 2,
                            String.format("onStatusChanged called. CurrentStatus:0x%08X",
                                    statusThread.getValue()));
                    statusThread.updateState(0x00000000, statusThread.getValue());
                }
            }
            if (callbackThread != null) {
                ringBuffer.write(new byte[]{});
                callbackThread.wake();
            }
            return true;
        }
    }

    /**
     * Called before each request so that the reply is searched for only in bytes that arrive after
     * the request is sent.
     */
    public void clearReadPosition() {
        if (ringBuffer != null) {
            ringBuffer.resetPeek();
        }
    }

    /* データリスナー設定 */
    public void setDataListener(DataListener listener) {
        // Hands the listener to the callback thread; if that thread is null, the call does
        // nothing.
        if (callbackThread != null) {
            callbackThread.handleEvent(listener);
        }
    }

    /* イベントリスナー設定 */
    public void setEventListener(AppEventListener listener) throws ErrorCodeException {
        if (statusThread != null) {
            statusThread.submitUpdate(listener);
        }
    }

    /* 接続状態設定 */
    protected void setConnectState(int state) {
        // The log line and the assignment share one critical section, so logged transitions appear
        // in the order they were applied.
        synchronized (stateLock) {
            DebugLog.logMethod("ManagerBase", "setConnectState", 2, connectState + " -> " + state);
            connectState = state;
        }
    }

    /* 値読み取り */
    public int readResponseValue(int command, int writeTimeout, int timeout, boolean isFrame) throws ErrorCodeException {
        // Sends command with an empty payload and polls the peeked bytes every 10 ms; after
        // timeout ms with no answer it throws -201. Without isFrame the first received byte is the
        // answer, sign-extended, so 0xFF returns -1. With isFrame it looks for one byte with high
        // nibble 0xC followed by seven with high nibble 0xD, keeping its parsing state across
        // polls. This method does not take ioLock.
        clearReadPosition();
        writeData(command, new byte[]{}, writeTimeout);
        long startTime = new Date().getTime();
        byte[] frame = new byte[8];
        int count = 0;
        boolean inFrame = false;
        while ((int) (new Date().getTime() - startTime) < timeout) {
            int bytesAvailable = getBytesAvailable(true);
            if (bytesAvailable > 0) {
                byte[] readBytes = readBytes(true);
                for (int index = 0; index < readBytes.length; index++) {
                    if (!isFrame) {
                        return (int) readBytes[index];
                    } else if (inFrame) {
                        // Inside a frame only 0xD_ bytes extend it; any other byte, a new 0xC_
                        // included, ends the frame without starting another, so the next frame has
                        // to begin at a later 0xC_ byte.
                        if ((readBytes[index] & 0xF0) == 0xD0) {
                            count++;
                            frame[count] = readBytes[index];
                        } else {
                            inFrame = false;
                        }
                    } else if ((readBytes[index] & 0xF0) == 0xC0) {
                        inFrame = true;
                        count = 0;
                        frame[0] = readBytes[index];
                    } else {
                        inFrame = false;
                        count = 0;
                    }
                    // count reaches 7 only once frame[1] to frame[7] are filled, and returning
                    // here keeps writes from passing the array's end.
                    if (count == 7) {
                        // 8バイトの下位4ビットから値を組み立てる
                        int value = 0;
                        // Low nibbles are assembled least significant first: C1 D2 D3 D4 D5 D6 D7
                        // D8 gives 0x87654321.
                        for (int nibble = 0; nibble < 8; nibble++) {
                            value += (frame[nibble] & 0xF) << (nibble * 4);
                        }
                        return value;
                    }
                }
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                }
            }
        }
        throw new ErrorCodeException(-201, "Receive timeout.");
    }

    /* パターン書き込み */
    public byte[] writeAndWaitPattern(int opcode, byte[] data, byte prefix, byte delim, int frameLength, int writeTimeout, int timeout) {
        // Sends data while holding ioLock, then collects a run of frameLength consecutive bytes
        // that each satisfy (b & prefix) == delim, so prefix works as a bit mask and delim as the
        // required masked value. writeTimeout includes the time spent waiting for ioLock, while
        // timeout covers only the receive loop. Example: prefix 0xF0, delim 0xD0, frameLength 3
        // and received 41 D1 D2 D3 return D1 D2 D3.
        try {
            DebugLog.log("ManagerBase", "writeAndWaitResponse", 0);
            long startTime = new Date().getTime();
            synchronized (ioLock) {
                long writeStart = new Date().getTime();
                // Example: writeTimeout 500 with 120 ms spent waiting for the lock leaves
                // writeData a 380 ms budget; waiting more than 500 ms fails with -201 before
                // anything is sent.
                if (writeStart - startTime > writeTimeout) {
                    throw new ErrorCodeException(-201, "During execution of writeAndWaitResponse.");
                } else {
                    try {
                        clearReadPosition();
                        writeData(opcode, data, (int) (writeTimeout - (writeStart - startTime)));
                        Thread.sleep(10);
                    } catch (ErrorCodeException e) {
                        // Passed on unchanged so the subclass's error code reaches the caller; any
                        // other exception, such as an interrupted sleep, becomes -299.
                        throw e;
                    } catch (Exception e) {
                        throw new ErrorCodeException(-299, "Unknown exception.");
                    }

                    // Collects frame bytes across polls; it is sized to 65536 bytes, the ring
                    // buffer's capacity.
                    byte[] buffer = new byte[0x10000];
                    long readStart = new Date().getTime();
                    int total = 0;
                    boolean inFrame = false;
                    boolean frameComplete = false;
                    while ((int) (new Date().getTime() - readStart) < timeout) {
                        if (getBytesAvailable(true) > 0) {
                            byte[] chunk = readBytes(true);
                            int start = 0;
                            int end = 0;
                            int k = 0;
                            while (k < chunk.length) {
                                if (!inFrame && (chunk[k] & prefix) == delim) {
                                    start = k;
                                    inFrame = true;
                                }
                                if (inFrame) {
                                    if ((chunk[k] & prefix) == delim) {
                                        // total counts matching bytes carried over from earlier
                                        // chunks, so the length check works across chunk
                                        // boundaries.
                                        if (k - start + 1 + total == frameLength) {
                                            end = k;
                                            frameComplete = true;
                                            break;
                                        }
                                    } else {
                                        // A non-matching byte ends the run, and the next matching
                                        // byte starts a new one.
                                        inFrame = false;
                                        start = 0;
                                    }
                                }
                                k++;
                            }
                            if (inFrame) {
                                if (!frameComplete) {
                                    // The chunk ended in the middle of a run: its tail is kept and
                                    // matching continues in the next chunk, where start begins at
                                    // 0.
                                    System.arraycopy(chunk, start, buffer, total, chunk.length - start);
                                    total += chunk.length - start;
                                } else {
                                    int frameLen = end - start + 1;
                                    System.arraycopy(chunk, start, buffer, total, frameLen);
                                    total += frameLen;
                                    byte[] frame = new byte[total];
                                    System.arraycopy(buffer, 0, frame, 0, total);
                                    DebugLog.log("ManagerBase", "writeAndWaitResponse", 1);
                                    return frame;
                                }
                            }
                        } else {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    throw new ErrorCodeException(-201, "Receive timeout.");
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets the checked ErrorCodeException leave a method that declares no
            // exceptions; the throw keyword only satisfies the compiler, since rethrow never
            // returns normally.
            throw rethrow(thrown);
        }
    }

    /* コンテキスト設定 */
    public void setContext(Context context_p) throws ErrorCodeException {
        context = context_p;
    }

    /* 有効設定 */
    public void setEnabled(boolean enabled_p) {
        synchronized (enabledLock) {
            enabled = enabled_p;
        }
    }

    /* バイト取得 */
    public int getBytesAvailable(boolean peek) {
        // Reports 0 when no ring buffer is assigned, so the polling loops simply keep waiting
        // until their timeout.
        int readableBytes;
        if (ringBuffer == null) {
            readableBytes = 0;
        } else {
            readableBytes = ringBuffer.getReadable(peek);
        }
        return readableBytes;
    }

    /* デリミター待機送信 */
    public byte[] writeAndWaitDelimited(int opcode, byte[] data, byte prefix, byte delim, int writeTimeout, int timeout) {
        // Follows the same send-then-wait order as writeAndWaitPattern, pausing 100 ms after
        // sending and 10 ms between polls. The frame is every byte from the first byte equal to
        // prefix through the next byte equal to delim, and the bytes in between are not checked.
        // Example: prefix 0x02, delim 0x03 and chunks 00 02 41 then 42 03 return 02 41 42 03; when
        // prefix equals delim, one byte completes the frame.
        try {
            DebugLog.log("ManagerBase", "writeAndWaitResponse", 0);
            long startTime = new Date().getTime();
            synchronized (ioLock) {
                long writeStart = new Date().getTime();
                if (writeStart - startTime > writeTimeout) {
                    throw new ErrorCodeException(-201, "During execution of writeAndWaitResponse.");
                } else {
                    try {
                        clearReadPosition();
                        writeData(opcode, data, (int) (writeTimeout - (writeStart - startTime)));
                        Thread.sleep(100);
                    } catch (ErrorCodeException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new ErrorCodeException(-299, "Unknown exception.");
                    }

                    byte[] buffer = new byte[0x10000];
                    long readStart = new Date().getTime();
                    int total = 0;
                    boolean inFrame = false;
                    boolean frameComplete = false;
                    while ((int) (new Date().getTime() - readStart) < timeout) {
                        if (getBytesAvailable(true) > 0) {
                            byte[] chunk = readBytes(true);
                            int endIdx = 0;
                            int startIdx = 0;
                            int k = 0;
                            while (k < chunk.length) {
                                if (!inFrame && chunk[k] == prefix) {
                                    startIdx = k;
                                    inFrame = true;
                                }
                                if (inFrame && chunk[k] == delim) {
                                    endIdx = k;
                                    frameComplete = true;
                                    break;
                                }
                                k++;
                            }
                            if (inFrame) {
                                if (!frameComplete) {
                                    System.arraycopy(chunk, startIdx, buffer, total, chunk.length - startIdx);
                                    total += chunk.length - startIdx;
                                } else {
                                    int frameLen = endIdx - startIdx + 1;
                                    System.arraycopy(chunk, startIdx, buffer, total, frameLen);
                                    total += frameLen;
                                    byte[] frame = new byte[total];
                                    System.arraycopy(buffer, 0, frame, 0, total);
                                    DebugLog.log("ManagerBase", "writeAndWaitResponse", 1);
                                    return frame;
                                }
                            }
                        } else {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    throw new ErrorCodeException(-201, "Receive timeout.");
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /* シーケンス待機送信 */
    public byte[] writeAndWaitSequence(int opcode, byte[] data, byte[] pattern, int writeTimeout, int timeout) {
        try {
            DebugLog.log("ManagerBase", "writeAndWaitResponse", 0);
            // A null or empty pattern is rejected with -9999 before ioLock is taken or anything is
            // sent.
            if (pattern == null || pattern.length < 1) {
                throw new ErrorCodeException(-9999, "Parameter is invalid.");
            } else {
                long startTime = new Date().getTime();
                synchronized (ioLock) {
                    long writeStart = new Date().getTime();
                    if (writeStart - startTime > writeTimeout) {
                        throw new ErrorCodeException(-201, "During execution of writeAndWaitResponse.");
                    } else {
                        try {
                            clearReadPosition();
                            writeData(opcode, data, (int) (writeTimeout - (writeStart - startTime)));
                            Thread.sleep(100);
                        } catch (ErrorCodeException e) {
                            throw e;
                        } catch (Exception e) {
                            throw new ErrorCodeException(-299, "Unknown exception.");
                        }

                        byte[] buffer = new byte[0x10000];
                        long readStart = new Date().getTime();
                        // patIdx counts how many pattern bytes have matched so far; like total, it
                        // carries over between chunks.
                        int patIdx = 0;
                        int total = 0;
                        boolean inFrame = false;
                        boolean frameComplete = false;
                        int start = 0;
                        int next = 0;
                        while ((int) (new Date().getTime() - readStart) < timeout) {
                            if (getBytesAvailable(true) > 0) {
                                byte[] chunk = readBytes(true);
                                int i = 0;
                                while (i < chunk.length) {
                                    // Only consecutive matches extend the run, so a returned frame
                                    // always holds exactly the bytes of pattern; the result
                                    // confirms that the sequence arrived.
                                    if (chunk[i] == pattern[patIdx]) {
                                        patIdx++;
                                        if (!inFrame) {
                                            start = i;
                                            inFrame = true;
                                        }
                                        if (patIdx == pattern.length) {
                                            next = i;
                                            frameComplete = true;
                                            break;
                                        }
                                    } else if (inFrame) {
                                        // On a mismatch the scan restarts from start + 1 when the
                                        // partial match began in this chunk, or from the
                                        // mismatching byte itself when it began in an earlier
                                        // chunk, whose saved bytes are dropped by resetting total.
                                        // Example: pattern 0A 0D with chunk 0A 0A 0D rescans from
                                        // index 1 and returns 0A 0D.
                                        i = total > 0 ? i - 1 : start;
                                        patIdx = 0;
                                        total = 0;
                                        inFrame = false;
                                    }
                                    i++;
                                }
                                if (inFrame) {
                                    // A partial match at the end of a chunk is saved and continued
                                    // from index 0 of the next chunk, because start is reset to 0
                                    // after every poll.
                                    int copyLen = frameComplete ? next - start + 1 : chunk.length - start;
                                    System.arraycopy(chunk, start, buffer, total, copyLen);
                                    total += copyLen;
                                    if (frameComplete) {
                                        byte[] frame = new byte[total];
                                        System.arraycopy(buffer, 0, frame, 0, total);
                                        DebugLog.log("ManagerBase", String.format("writeAndWaitResponse return %d bytes", total), 1);
                                        return frame;
                                    }
                                }
                            } else {
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                }
                            }
                            // 以降のチャンクは先頭からコピーする
                            start = 0;
                        }
                        throw new ErrorCodeException(-201, "Receive timeout.");
                    }
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public void dispose() {
    }

    /* 検査例外を宣言せずに再送出 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so the compiler accepts throwing
        // any Throwable unchecked; the cast is erased at runtime, so the original exception object
        // propagates with its real type.
        throw (T) thrown;
    }
}
