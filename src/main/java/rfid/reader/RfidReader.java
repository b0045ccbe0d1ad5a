/*
 * Drives an RFID reader module over a serial port. Command methods build a hex frame and send it
 * through sendHex, which appends an XOR checksum. The frame is 0xBD, a 00 byte, a command byte, a
 * length byte and the payload. Before sending, each command method sets the reply mode and stores
 * its listener. A ReadLoop thread polls the input stream and feeds chunks to onDataReceived, which
 * reassembles and checks frames and passes them to dispatchFrame, where the mode field picks the
 * decoder that calls a static listener. Replies are routed by the current mode and the shared
 * frameBuffer, not matched to requests, so a command sent before the previous reply arrives can
 * redirect that reply. setPortName and setBaudRate must come before open, and open before any
 * send; during a firmware upgrade, received bytes bypass the parser.
 */
package rfid.reader;

import upgrade.Upgrader;
import upgrade.UpgradeListener;

import android.os.SystemClock;
import android.rmapi.listener.CallbackListener;
import android.rmapi.listener.RFID_Callbacklistener;
import android.rmapi.listener.Read_Callbacklistener;
import android.serialport.SerialPort;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Both listener interfaces are implemented with empty bodies, so the reader ignores them itself;
 * results go to the three static listener fields, which each command method sets before it sends.
 */
public class RfidReader implements CallbackListener, RFID_Callbacklistener {
    /**
     * Port settings read by open(); setBaudRate and setPortName refuse to change them while
     * portOpen is true, so new values take effect at the next open.
     */
    private int baudRate;
    private String portName;

    private SerialPort serialPort;
    private InputStream inputStream;
    private OutputStream outputStream;
    private ReadLoop readThread;
    /**
     * Set by open and cleared by close; it guards only the two setters.
     */
    private boolean portOpen;

    private int availableBytes;

    /**
     * Parser state for onDataReceived: 1 means hunting for a 0xBD header byte, 2 means collecting
     * the rest of a frame into frameBytes.
     */
    private int parseState = 1;
    /**
     * Bytes of the frame being assembled; the read thread and stopInventory both touch it while
     * holding this object's monitor.
     */
    private List<Byte> frameBytes = new ArrayList<>();

    /**
     * Set to 1 just before dispatchFrame and cleared after it, so dispatchFrame does nothing
     * unless the parser has just finished a frame that passed the checksum.
     */
    private int frameReady = 0;

    /**
     * Selects the reply decoder: 0 general, 1 inventory, 2 lock or kill, 3 write, 4 read, 5 erase.
     * A reply is decoded by whatever mode is current when it arrives, not by the command that
     * caused it.
     */
    private int mode = 0;

    /**
     * Cleared on entry to lock/kill mode and write mode respectively.
     */
    private ArrayList<Object> pendingObjects = new ArrayList<>();
    private ArrayList<String> pendingStrings = new ArrayList<>();
    /**
     * True when the last selectTag call passed a non-empty UII; the reply to command byte 107
     * (0x6B) uses it to choose between the select and deselect success messages.
     */
    private boolean tagSelected = false;

    /**
     * Accumulates every frame received in mode 5 until the end marker arrives; eraseLength is both
     * the fill level and the next write offset.
     */
    private byte[] eraseBuffer;
    private int eraseLength;

    /**
     * Loop state of handleEraseFrame kept in fields: the length and start offset of the result
     * frame being split out.
     */
    private int frameLength;
    private int scanOffset;

    /**
     * Receives general replies at offset frameFill. resetFrameBuffer allocates a fresh 10240-byte
     * array and zeroes frameFill before each general command, so that command's reply lands at
     * index 0.
     */
    private byte[] frameBuffer;
    private int frameFill;

    /**
     * Static, so they are shared by every RfidReader instance: each command method overwrites the
     * matching field, and a reply is reported to whichever listener was stored last. Most handler
     * branches call them without a null check, so a reply that arrives before any listener is set
     * throws on the read thread, where ReadLoop logs it and keeps polling.
     */
    private static CallbackListener sharedCallback;
    private static RFID_Callbacklistener sharedRfidCallback;
    private static Read_Callbacklistener sharedReadCallback;
    /**
     * upgrader is built by startFirmwareUpgrade. While upgrading is true, the read loop hands
     * every received chunk to it instead of the frame parser; the upgrade listener clears the flag
     * on success or failure.
     */
    private Upgrader upgrader;
    private boolean upgrading;

    /**
     * Allocates the erase accumulator (1,024,000 bytes) and the general reply buffer (10240 bytes)
     * once. No port is opened here, so open() must follow setPortName and setBaudRate.
     */
    public RfidReader() {
        this.eraseBuffer = new byte[1024000];
        this.eraseLength = 0;
        this.frameLength = 0;
        this.scanOffset = 0;
        this.frameBuffer = new byte[10240];
        this.frameFill = 0;
        this.upgrading = false;
    }

    // Frames start with 0xBD, byte 3 holds the payload length and the last byte is an XOR checksum.
    private synchronized void onDataReceived(byte[] buffer) {
        // A null chunk is ignored. Parser state carries over between calls, so a frame may be
        // split across several chunks.
        if (buffer == null) return;

        for (int i = 0; i < buffer.length; i++) {
            if (this.parseState == 1) {
                // -67 is 0xBD as a signed Java byte; any byte before a header is skipped here,
                // including bytes left after a rejected frame.
                if (buffer[i] != -67) {
                    continue;
                }
                this.frameBytes.clear();
                this.frameBytes.add(Byte.valueOf(buffer[i]));
                this.parseState = 2;
                continue;
            }
            if (this.parseState != 2) {
                continue;
            }
            this.frameBytes.add(Byte.valueOf(buffer[i]));
            // Nothing can be decided until the length byte at index 3 has arrived.
            if (this.frameBytes.size() <= 3) {
                continue;
            }
            int payloadLength = HexUtil.byteToInt(this.frameBytes.get(3));
            // A zero length drops the partial frame; the size checks below then see an empty list,
            // and the loop goes back to hunting for 0xBD.
            if (payloadLength == 0) {
                this.frameBytes.clear();
                this.parseState = 1;
            }
            // The total is header, two bytes, length byte, payload and checksum: a payload of 2
            // completes at 7 bytes.
            if (this.frameBytes.size() == payloadLength + 5) {
                byte[] frame = new byte[this.frameBytes.size()];
                for (int i1 = 0; i1 < this.frameBytes.size(); i1++) {
                    frame[i1] = this.frameBytes.get(i1).byteValue();
                }

                // The checksum covers every byte before it, header included, using the same XOR
                // that checksum() applies to outgoing commands.
                byte[] withoutChecksum = new byte[frame.length - 1];
                System.arraycopy(frame, 0, withoutChecksum, 0, frame.length - 1);
                byte iCheckSum = checksum(withoutChecksum);
                if (iCheckSum == frame[frame.length - 1]) {
                    this.frameBytes.clear();
                    this.frameReady = 1;
                    this.parseState = 1;
                    // Dispatch runs on the ReadLoop thread while this method still holds the
                    // monitor, so listener callbacks run on that thread and stopInventory waits
                    // until they return.
                    dispatchFrame(frame);
                } else {

                    // A checksum mismatch discards the whole frame; the bytes already consumed are
                    // not rescanned for a later header.
                    this.frameBytes.clear();
                    this.parseState = 1;
                    Log.e("ContentValues", "RecieveInputStreamData: currentMsg.clear");
                }
                continue;
            }
            if (this.frameBytes.size() > payloadLength + 5) {
                this.frameBytes.clear();
                this.parseState = 1;
                Log.e("ContentValues", "RecieveInputStreamData: currentMsg.clear3");
            }
        }
    }

    private void clearReadyFlag() {
        this.frameReady = 0;
    }

    /**
     * Routes a checked frame to the decoder for the current mode and then clears frameReady. A
     * mode outside 0–5 drops the frame.
     */
    private void dispatchFrame(byte[] frame) {
        if (this.frameReady <= 0) return;

        if (this.mode == 1) {
            handleInventoryFrame(frame);
        } else if (this.mode == 0) {
            handleGeneralFrame(frame);
        } else if (this.mode == 2) {
            handleLockKillFrame(frame);
        } else if (this.mode == 3) {
            handleWriteFrame(frame);
        } else if (this.mode == 4) {
            handleReadFrame(frame);
        } else if (this.mode == 5) {
            handleEraseFrame(frame);
        }

        clearReadyFlag();
    }

    /**
     * Besides switching to inventory mode it resets the parser to header hunting, but leaves
     * frameBytes as they are; stopInventory clears them as well.
     */
    private void setModeInventory() {
        this.mode = 1;
        this.parseState = 1;
    }

    /**
     * Acts on replies with command byte 92 (0x5C, the byte startInventory sends) whose signed
     * length byte plus 5 equals the array length. Other frames produce no callback. Status 0 at
     * index 4 is one tag report, status 18 ends the inventory, and any other status is reported as
     * a failure.
     */
    private void handleInventoryFrame(byte[] data) {
        if (data == null) return;

        byte[] onedata = new byte[data.length];
        System.arraycopy(data, 0, onedata, 0, data.length);
        if (onedata[2] == 92 && onedata[3] + 5 == onedata.length) {
            if (onedata[4] == 0) {
                byte[] antid = new byte[1];
                // The antenna number is the single byte at index 6 and the RSSI is the two bytes
                // at 7–8; bytes 9–14 are skipped.
                System.arraycopy(onedata, 6, antid, 0, 1);
                int antenna = HexUtil.bytesToInt(antid, 1);
                byte[] rssi = new byte[2];
                System.arraycopy(onedata, 7, rssi, 0, 2);
                int tagLength = onedata[15] & 0xFF;

                // The tag field must fill the rest of the payload, which is the payload length
                // minus 12. For example, a payload of 24 with tagLength 12 places the tag at
                // indices 16–27, just before the checksum at 28.
                if (tagLength != 0 && tagLength == (onedata[3] - 12)) {
                    byte[] single = new byte[tagLength];
                    System.arraycopy(onedata, 16, single, 0, tagLength);
                    // Reported as comma-separated fields: a literal tid placeholder, the tag hex,
                    // the RSSI hex and the antenna number.
                    sharedRfidCallback.rfid_Callback(true, "tid = null," + HexUtil.normalizeHex(HexUtil.bytesToHex(single)) + "," + HexUtil.normalizeHex(HexUtil.bytesToHex(rssi)) + "," + antenna);
                } else {
                    sharedRfidCallback.rfid_Callback(false, "盘点失败");
                }
            } else if (onedata[4] == 18) {
                sharedRfidCallback.rfid_Callback(true, "盘点结束");
            } else {
                sharedRfidCallback.rfid_Callback(false, "盘点失败");
            }
        }
    }

    /**
     * Unlike setModeInventory, this leaves the parser state untouched.
     */
    private void setModeRead() {
        this.mode = 4;
    }

    /**
     * Acts on replies with command byte 94 (0x5E, sent by readTag). Success needs status 0 at
     * index 4 and 0xFF (-1) at index 5. Status 0 with 18 at index 5 reports failure, status 0 with
     * any other value there gives no callback, and frames of another command byte are ignored.
     */
    private void handleReadFrame(byte[] data) {
        if (data == null) return;

        byte[] onedata = new byte[data.length];
        System.arraycopy(data, 0, onedata, 0, data.length);
        if (onedata[2] == 94 && onedata[3] + 5 == onedata.length) {
            if (onedata[4] == 0) {
                if (onedata[5] == -1) {
                    int uiiLength = onedata[11] & 0xFF;
                    // The word-count offset moves with the UII length. For example, uiiLength = 12
                    // puts the count at index 24 and the data at index 25.
                    int wordCount = onedata[uiiLength + 12] & 0xFF;

                    // wordCount counts 16-bit words, so the copied data is twice that many bytes:
                    // 2 words give 4 bytes.
                    byte[] tagData = new byte[wordCount * 2];
                    System.arraycopy(onedata, uiiLength + 13, tagData, 0, wordCount * 2);
                    // The hex string goes to sharedReadCallback, which readTag sets.
                    sharedReadCallback.read_Callback(true, HexUtil.normalizeHex(HexUtil.bytesToHex(tagData)));
                } else if (onedata[5] == 18) {
                    sharedReadCallback.read_Callback(false, "读取失败");
                }
            } else {
                sharedReadCallback.read_Callback(false, "读取失败");
            }
        }
    }

    /**
     * Clears pendingStrings and routes replies to handleWriteFrame.
     */
    private void setModeWrite() {
        this.pendingStrings.clear();
        this.mode = 3;
    }

    /**
     * Clears pendingObjects and routes replies to handleLockKillFrame.
     */
    private void setModeLockKill() {
        this.pendingObjects.clear();
        this.mode = 2;
    }

    /**
     * Command byte 96 (0x60, sent by lockTag) and 97 (0x61, sent by killTag) succeed only when the
     * length matches, status at index 4 is 0 and index 5 is 0xFF. Every other combination, and any
     * other command byte, reports a failure to sharedCallback, so each reply in this mode yields
     * exactly one callback.
     */
    private void handleLockKillFrame(byte[] data) {
        if (data == null) return;
        byte[] onedata = new byte[data.length];
        System.arraycopy(data, 0, onedata, 0, data.length);
        if (onedata[2] == 96) {
            if (onedata[3] + 5 == onedata.length) {
                if (onedata[4] == 0) {
                    if (onedata[5] == -1) {
                        sharedCallback.callback(true, "锁定解锁成功");
                    } else {
                        sharedCallback.callback(false, "锁定解锁失败");
                    }

                } else {
                    sharedCallback.callback(false, "锁定解锁失败");
                }
            } else {
                sharedCallback.callback(false, "锁定解锁失败");
            }
        } else if (onedata[2] == 97) {
            if (onedata[3] + 5 == onedata.length) {
                if (onedata[4] == 0) {
                    if (onedata[5] == -1) {
                        sharedCallback.callback(true, "灭活成功");
                    } else {
                        sharedCallback.callback(false, "灭活失败");
                    }

                } else {
                    sharedCallback.callback(false, "灭活失败");
                }
            } else {
                sharedCallback.callback(false, "灭活失败");
            }
        }else{
            sharedCallback.callback(false, "锁定解锁灭活失败");
        }
        // Pauses 2 ms on the read thread; because this runs inside the synchronized
        // onDataReceived, the monitor stays held during the pause.
        SystemClock.sleep(2L);
    }

    /**
     * Applies the same checks as the lock branch, for command byte 95 (0x5F, sent by writeTag);
     * every reply in write mode yields exactly one callback, followed by the same 2 ms pause.
     */
    private void handleWriteFrame(byte[] data) {
        if (data == null) return;
        byte[] onedata = new byte[data.length];
        System.arraycopy(data, 0, onedata, 0, data.length);
        if (onedata[2] == 95) {
            if (onedata[3] + 5 == onedata.length) {
                if (onedata[4] == 0) {
                    if (onedata[5] == -1) {
                        sharedCallback.callback(true, "写入成功");
                    } else {
                        sharedCallback.callback(false, "写入失败");
                    }

                } else {
                    sharedCallback.callback(false, "写入失败");
                }
            } else {
                sharedCallback.callback(false, "写入失败");
            }
        }else{
            sharedCallback.callback(false, "写入失败");
        }
        SystemClock.sleep(2L);
    }

    // Collects frames until the end marker BD 00 45 01 12 EB arrives, then reports every collected frame.
    private void handleEraseFrame(byte[] data) {
        // eraseLength only grows in this method, so frames accumulate across calls until the
        // marker check below matches.
        System.arraycopy(data, 0, this.eraseBuffer, this.eraseLength, data.length);
        this.eraseLength += data.length;
        // Compares the last six bytes with the marker in signed form: -67 is 0xBD and -21 is 0xEB.
        if (this.eraseBuffer[this.eraseLength - 6] == -67 && this.eraseBuffer[this.eraseLength - 5] == 0 && this.eraseBuffer[this.eraseLength - 4] == 69 && this.eraseBuffer[this.eraseLength - 3] == 1 && this.eraseBuffer[this.eraseLength - 2] == 18 && this.eraseBuffer[this.eraseLength - 1] == -21) {
            // More than six bytes means result frames precede the marker; a marker with nothing
            // before it is reported as a single failure.
            if (this.eraseLength > 6) {
                byte[] datab = new byte[this.eraseLength - 6];
                System.arraycopy(this.eraseBuffer, 0, datab, 0, datab.length);
                // Walks the result frames back to back, each being its length byte plus 5 long.
                // For example, frames with length bytes 3 and 4 occupy offsets 0–7 and 8–16.
                for(this.scanOffset = 0; this.scanOffset < datab.length; this.scanOffset += this.frameLength) {
                    this.frameLength = (datab[this.scanOffset + 3] & 255) + 5;
                    byte[] single = new byte[this.frameLength];
                    System.arraycopy(datab, this.scanOffset, single, 0, this.frameLength);
                    // Parsed as status != 0 OR (tag status neither 0xFF nor 0): status 0 with tag
                    // status 0 or 0xFF counts as success, and anything else reports both codes in
                    // hex.
                    if (single[4] != 0 || single[5] != -1 && single[5] != 0) {
                        sharedCallback.callback(false, "擦除标签失败Status异常码：" + HexUtil.byteToHex(single[4]) + "TagStatus异常码：" + HexUtil.byteToHex(single[5]));
                    } else if (sharedCallback != null) {
                        sharedCallback.callback(true, "擦除标签成功");
                    }
                }
            } else if (sharedCallback != null) {
                sharedCallback.callback(false, "擦除标签失败");
            }

        }
    }

    /**
     * Prepares for one general command: a new empty buffer so the coming reply starts at index 0,
     * and mode 0 so dispatchFrame sends that reply to handleGeneralFrame. The command methods that
     * expect a general reply call it before sending.
     */
    private void resetFrameBuffer() {
        this.frameBuffer = new byte[10240];
        this.frameFill = 0;
        this.mode = 0;
    }

    /**
     * Decodes only when the buffer holds exactly one complete frame, that is when frameFill equals
     * the length byte at index 3 plus 5. A further frame after the first makes frameFill too
     * large, so nothing more is decoded until the next resetFrameBuffer. The command byte at index
     * 2 selects the branch; most branches treat status 0 at index 4 as success and pass other
     * codes through describeStatusCode.
     */
    private void handleGeneralFrame(byte[] data) {
        if (data == null) return;
        // Without a resetFrameBuffer between commands, frames keep piling up here; past 10240
        // bytes the copy throws an IndexOutOfBoundsException, which ReadLoop logs before it
        // resumes polling.
        System.arraycopy(data, 0, this.frameBuffer, this.frameFill, data.length);
        this.frameFill += data.length;


        if (this.frameFill == HexUtil.byteToInt(this.frameBuffer[3]) + 5) {
            byte[] datab = new byte[this.frameFill];
            System.arraycopy(this.frameBuffer, 0, datab, 0, datab.length);
            // Some labels come after default: Java still matches them directly, and default only
            // catches bytes with no label at this level, passing them to nested switches for 14–20
            // and then 27–29. Negative labels are command bytes of 0x80 and above read as signed
            // bytes, so -26 is 0xE6.
            switch (datab[2]) {
                // Reply to getModuleInfo (command 01): fixed text fields of 32, 32 and 20 bytes at
                // indices 5, 37 and 69, each trimmed by HexUtil.trimBytes and decoded as US-ASCII.
                case 1:
                    if (datab[4] == 0) {
                        byte[] HardVer = new byte[32];
                        System.arraycopy(datab, 5, HardVer, 0, 32);
                        byte[] FirmVer = new byte[32];
                        System.arraycopy(datab, 37, FirmVer, 0, 32);
                        byte[] SN_code = new byte[20];
                        System.arraycopy(datab, 69, SN_code, 0, 20);
                        byte[] MAC = new byte[6];
                        String hardVer = new String(HexUtil.trimBytes(HardVer), StandardCharsets.US_ASCII);
                        String firmVer = new String(HexUtil.trimBytes(FirmVer), StandardCharsets.US_ASCII);
                        String snCode = new String(HexUtil.trimBytes(SN_code), StandardCharsets.US_ASCII);
                        sharedCallback.callback(true, "HardVer:" + hardVer + ",FirmVer:" + firmVer + ",SN_code:" + snCode + ",MAC:" + HexUtil.bytesToHex(MAC));
                    } else {
                        sharedCallback.callback(false, "读取模块INFO" + describeStatusCode(datab[4]));
                    }
                    break;
                case 3:
                    if (datab[4] == 0) {
                        if (sharedCallback != null) {
                            sharedCallback.callback(true, "重启成功");
                        }
                    } else {
                        sharedCallback.callback(false, "重启" + describeStatusCode(datab[4]));
                    }
                    break;
                // Reply to setAntennaPower (command 04).
                case 4:
                    if (datab[4] == 0) {
                        if (sharedCallback != null) {
                            sharedCallback.callback(true, " 设置天线功率成功");
                        }
                    } else {
                        sharedCallback.callback(false, "设置天线" + describeStatusCode(datab[4]));
                    }
                    break;
                // Reply to getAntennaPower (05); the power byte is printed as a signed value.
                case 5:
                    if (datab[4] == 0) {
                        int power = datab[5];
                        if (sharedCallback != null) {
                            sharedCallback.callback(true, "功率为:" + power);
                        }
                    } else {
                        sharedCallback.callback(false, "获取天线功率" + describeStatusCode(datab[4]));
                    }
                    break;
                // Reply to setMultiFrequency (06).
                case 6:
                    if (datab[4] == 0) {
                        if (sharedCallback != null) {
                            sharedCallback.callback(true, " 设置射频工作频率成功");
                        }
                    } else {
                        sharedCallback.callback(false, "设置射频工作频率" + describeStatusCode(datab[4]));
                    }
                    break;
                // Reply to getMultiFrequency (07); a region index other than 0, 1, 4, 5 or 6 gives
                // no callback.
                case 7:
                    if (datab[4] == 0) {
                        if (sharedCallback != null) switch (datab[5]) {
                            case 0:
                                sharedCallback.callback(true, "地域索引：CHINA-2");
                                break;
                            case 1:
                                sharedCallback.callback(true, "地域索引：FCC");
                                break;
                            case 4:
                                sharedCallback.callback(true, "地域索引：ETSI");
                                break;
                            case 5:
                                sharedCallback.callback(true, "地域索引：CHINA-1");
                                break;
                            case 6:
                                sharedCallback.callback(true, "地域索引：自定义");
                                break;
                        }
                    } else {
                        sharedCallback.callback(false, "读取射频工作频率" + describeStatusCode(datab[4]));
                    }
                    break;
                // Command bytes 08 and 09 share this branch and its messages.
                case 8:
                case 9:
                    if (datab[4] == 0) {
                        if (sharedCallback != null) {
                            sharedCallback.callback(true, " 天线操作成功");
                        }
                    } else {
                        sharedCallback.callback(false, "天线操作" + describeStatusCode(datab[4]));
                    }
                    break;
                default:
                    switch (datab[2]) {
                        case 14:
                            if (datab[4] == 0) {
                                if (sharedCallback != null) {
                                    sharedCallback.callback(true, "保存参数成功");
                                }
                            } else {
                                sharedCallback.callback(false, "保存参数" + describeStatusCode(datab[4]));
                            }
                            break;
                        case 15:
                            if (datab[4] == 0) {
                                if (sharedCallback != null) {
                                    sharedCallback.callback(true, "恢复出厂设置成功");
                                }
                            } else {
                                sharedCallback.callback(false, "恢复出厂设置" + describeStatusCode(datab[4]));
                            }
                            break;
                        case 16:
                            if (datab[4] == 0) {
                                sharedCallback.callback(true, "盘点占空比设置成功");
                            } else {
                                sharedCallback.callback(false, "设置盘点占空比" + describeStatusCode(datab[4]));
                            }
                            break;
                        // Bytes 6–9 form a big-endian 32-bit delay: 00 00 01 F4 gives 500 ms. Byte
                        // 5 is printed as a signed value.
                        case 17:
                            if (datab[4] == 0) {
                                int delay = ((datab[6] & 0xFF) << 24) +
                                        ((datab[7] & 0xFF) << 16) +
                                        ((datab[8] & 0xFF) << 8) +
                                        (datab[9] & 0xFF);
                                if (sharedCallback != null) {
                                    sharedCallback.callback(true, "盘点轮空间隔次数:" + datab[5] + "\r\n盘点轮空延时:" + delay + "ms");
                                }
                            } else {
                                sharedCallback.callback(false, "获取盘点占空比" + describeStatusCode(datab[4]));
                            }
                            break;
                        // Success is reported only for code 0, and the text from
                        // describeUpgradeError for the code is always appended.
                        case 18:
                            if (sharedCallback != null) {
                                sharedCallback.callback(datab[4] == 0, " 固件" + describeUpgradeError(datab[4]));
                            }
                            break;
                        case 19:
                            if (datab[4] == 0) {
                                if (sharedCallback != null) {
                                    sharedCallback.callback(true, " 温度设置成功");
                                }
                            } else {
                                sharedCallback.callback(false, "温度设置失败，模块不支持该值");
                            }
                            break;
                        // Reply to getTemperature (command 0x14, decimal 20); the temperature byte
                        // is printed signed, and a nonzero status gives no callback.
                        case 20:
                            if (datab[4] == 0) {
                                if (sharedCallback != null) {
                                    sharedCallback.callback(true, "获取温度:" + String.valueOf(datab[5]));
                                }
                            }

                            break;
                        default:
                            switch (datab[2]) {
                                // Reply to setFrequencyPoints (0x1B).
                                case 27:
                                    if (datab[4] == 0) {
                                        sharedCallback.callback(true, "频点设置成功");
                                    } else {
                                        sharedCallback.callback(false, "频点设置失败");
                                    }
                                    break;
                                // Reply to getFrequency (0x1C). The payload is one status byte
                                // followed by 4 bytes per point, hence (len - 1) / 4 points: a
                                // payload of 9 holds 2. Each point is followed by a comma, the
                                // last one included.
                                case 28:
                                    if (datab[4] == 0) {
                                        String point = "";
                                        String points = "";
                                        int len =  HexUtil.byteToInt(datab[3]);
                                        int num = (len-1)/4;
                                        // Each frequency point is a 2-byte integer part followed by a 2-byte fraction part.
                                        for(int k = 0;k<num;k++){
                                            byte[] integerPart = new byte[2];
                                            byte[] fractionPart = new byte[2];
                                            System.arraycopy(datab,5+k*4,integerPart,0,2);
                                            System.arraycopy(datab,7+k*4,fractionPart,0,2);
                                            // Read back in the form setFrequencyPoints takes:
                                            // integer part * 1000 + fraction. For example, 920 and
                                            // 125 become "920125", 915 and 0 become "915000".
                                            point = String.valueOf(HexUtil.bytesToInt(integerPart, 2) * 1000 + HexUtil.bytesToInt(fractionPart, 2));
                                            points += point +",";
                                        }
                                        sharedCallback.callback(true, points);
                                    } else {
                                        sharedCallback.callback(false, "频点获取失败");
                                    }
                                    break;
                                // Reply to setOperatingMode (0x1D).
                                case 29:
                                    if (datab[4] == 0) {
                                        sharedCallback.callback(true, "设置成功");
                                    } else {
                                        sharedCallback.callback(false, "设置失败");
                                    }
                                    break;
                            }
                            break;
                    }
                    break;
                // Command byte 93 is 0x5D, the byte stopInventory sends; it is decoded here only
                // when mode is 0 as the reply arrives, and a nonzero status gives no callback.
                case 93:
                    if (datab[4] == 0) {
                        sharedCallback.callback(true, "已停止");
                    }
                    break;
                // Reply to selectTag (0x6B).
                case 107:
                    if (datab[4] == 0) {
                        if (sharedCallback != null) {
                            if (this.tagSelected) {
                                sharedCallback.callback(true, "选择标签成功");
                                break;
                            }

                            sharedCallback.callback(true, "取消选择标签成功");

                            break;
                        }
                    } else {
                        // On failure the flag is inverted, so a rejected selection leaves it false
                        // and a rejected deselection leaves it true.
                        this.tagSelected = !this.tagSelected;
                        sharedCallback.callback(false, "操作标签" + describeStatusCode(datab[4]));
                    }
                    break;
                // -125 and -124 are command bytes 0x83 and 0x84; protocol or link codes that are
                // not listed give no callback.
                case -125:
                    if (datab[4] == 0) {
                        switch (datab[5]) {
                            case 0:
                                sharedCallback.callback(true, "设置成功，协议代码：ISO 18000-63");
                                break;
                            case 1:
                                sharedCallback.callback(true, "设置成功，协议代码：GB/T 29768");
                                break;
                            case 2:
                                sharedCallback.callback(true, "设置成功，协议代码：GJB 7377.1");
                                break;
                        }
                    } else {
                        sharedCallback.callback(false, "设置链路参数" + describeStatusCode(datab[4]));
                    }
                    break;
                case -124:
                    if (datab[4] == 0) {
                        switch (datab[5]) {
                            case 0:
                                if (datab[6] == 0) {
                                    sharedCallback.callback(true, "协议代码：ISO 18000-63链路模式索引:160 KHz, FM0，Tari = 12.5 us");

                                } else if (datab[6] == 1) {
                                    sharedCallback.callback(true, "协议代码：ISO 18000-63链路模式索引:160 Khz Miller8，Tari = 12.5 us");
                                } else if (datab[6] == 2) {
                                    sharedCallback.callback(true, "协议代码：ISO 18000-63链路模式索引:250 Khz FM0，Tari = 12.5 us");
                                } else if (datab[6] == 3) {
                                    sharedCallback.callback(true, "协议代码：ISO 18000-63链路模式索引:320 Khz Miller4，Tari = 6.25 us");
                                }
                                break;
                            case 2:
                                if (datab[6] == 0) {
                                    sharedCallback.callback(true, "协议代码：GJB 7737.1链路模式索引:160KHz,FM0，Tari=6.25us");

                                } else if (datab[6] == 1) {
                                    sharedCallback.callback(true, "协议代码：GJB 7737.1链路模式索引:320KHz,Miller4，Tari=12.5us");

                                }
                                break;
                        }
                    } else {
                        sharedCallback.callback(false, "获取链路参数" + describeStatusCode(datab[4]));
                    }
                    break;
                // -35 is 0xDD. Status -1 (0xFF) means no more log data, 0 carries a log whose
                // length is byte 5 and whose bytes start at index 6, and 1 reports a bad
                // parameter; other statuses give no callback.
                case -35:
                    switch (datab[4]) {
                        case -1:
                            if (sharedCallback != null) {
                                sharedCallback.callback(true, " 日志没有更多日志数据了");
                            }
                            break;
                        case 0:
                            if (sharedCallback != null) {
                                // datab[5] is a signed byte, so the length must be within 0–127,
                                // and that many bytes must fit in the frame after index 6.
                                byte[] log = new byte[datab[5]];
                                System.arraycopy(datab, 6, log, 0, log.length);
                                sharedCallback.callback(true, " 日志" + HexUtil.bytesToHex(log));
                            }
                            break;
                        case 1:
                            if (sharedCallback != null) {
                                sharedCallback.callback(true, " 日志参数值错误或越界");
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // -26 is 0xE6, the byte setRepeatTime sends; on success the two bytes at 5–6 are
                // reported as one number via HexUtil.bytesToInt.
                case -26:
                    if (datab[4] == 0) {
                        byte[] value = new byte[2];
                        System.arraycopy(datab, 5, value, 0, 2);
                        sharedCallback.callback(true, String.valueOf(HexUtil.bytesToInt(value, 2)));
                    } else {
                        sharedCallback.callback(false, "回波损耗获取失败");
                    }
                    break;
                // Reply to command 0x0B: sub-code 1 confirms a set, and sub-code 2 (the one
                // getProtocolMask sends) reports the mask byte at index 6 in hex.
                case 11:
                    if (datab[4] == 0) {
                        if (datab[5] == 1) {
                            if (sharedCallback != null) {
                                sharedCallback.callback(true, "协议掩码设置成功");
                            }
                        } else if (datab[5] == 2 && sharedCallback != null) {
                            sharedCallback.callback(true, HexUtil.byteToHex(datab[6]));
                        }
                    }
                    break;
                // Reply to queryStatus (0x1F); the mode byte is printed unsigned.
                case 31:
                    if (datab[4] == 0) {
                        sharedCallback.callback(true, "盘点模式:" + String.valueOf(datab[5] & 0xFF));
                        break;
                    }
                    sharedCallback.callback(false, "盘点模式获取失败");
                    break;
                // Reply to setInventoryParams (0x16).
                case 22:
                    if (datab[4] == 0) {
                        sharedCallback.callback(true, "占空比设置成功");
                    } else {
                        sharedCallback.callback(false, "占空比设置失败");
                    }
                    break;
                // Reply to getWorkDormancyTime (0x17). frameBuffer holds the same bytes as datab
                // from index 0, so reading it here gives the two 2-byte fields at 5 and 7.
                case 23:
                    if (datab[4] == 0) {
                        byte[] work_time = new byte[2];
                        byte[] dormancy_time = new byte[2];
                        System.arraycopy(this.frameBuffer, 5, work_time, 0, 2);
                        System.arraycopy(this.frameBuffer, 7, dormancy_time, 0, 2);
                        sharedCallback.callback(true, String.valueOf(HexUtil.bytesToInt(work_time, 2)) + "," + String.valueOf(HexUtil.bytesToInt(dormancy_time, 2)));
                    } else {
                        sharedCallback.callback(false, "占空比获取失败");
                    }
                    break;
                // -6 is 0xFA, the byte disableSections sends; success reports six unsigned bytes
                // from index 5, separated by commas.
                case -6:
                    if (datab[4] == 0) {
                        sharedCallback.callback(true, (datab[5] & 0xFF) + "," + (datab[6] & 0xFF) + "," + (datab[7] & 0xFF) + "," + (datab[8] & 0xFF) + "," + (datab[9] & 0xFF) + "," + (datab[10] & 0xFF));
                    } else {
                        sharedCallback.callback(false, "获取失败");
                    }
                    break;
                // -7 is 0xF9, the byte setSectionSchedule sends.
                case -7:
                    if (datab[4] == 0) {
                        sharedCallback.callback(true, "设置成功");
                    } else {
                        sharedCallback.callback(false, "设置失败");
                    }
                    break;
            }
        }
    }

    /**
     * Maps the status byte of a command-18 reply to text; codes outside 0–5 share one fallback
     * string.
     */
    private String describeUpgradeError(byte code) {
        switch (code) {
            case 0:
                return "固件升级成功";
            case 1:
                return "固件太大";
            case 2:
                return "固件写入错误";
            case 3:
                return "传输已取消";
            case 4:
                return "传输数据丢失";
            case 5:
                return "固件接收失败";
            default:
                return "错误参数异常";
        }
    }

    /**
     * XOR of every byte: BD 00 01 00 gives BC, which sendHex appends and the parser compares with
     * a reply's last byte. An empty array throws ArrayIndexOutOfBoundsException at datas[0].
     */
    public static byte checksum(byte[] datas) {
        byte temp = datas[0];
        for (int i = 1; i < datas.length; i++) {
            temp ^= datas[i];
        }
        return temp;
    }

    /**
     * Left empty; replies are delivered to the static listeners instead.
     */
    @Override
    public void callback(boolean success, String msg) {
    }

    @Override
    public void rfid_Callback(boolean success, String result) {

    }

    /**
     * Its text is appended after an operation name in failure messages; codes 0, 1, 2, 18, 22 and
     * 23 have their own text and all others share a fallback.
     */
    private String describeStatusCode(byte code) {
        switch (code) {
            case 0:
                return "成功";
            case 1:
                return "失败：参数值错误";
            case 2:
                return "失败：硬件平台内部错误";
            case 18:
                return "命令执行完成";
            case 22:
                return "失败：模块未连接";
            case 23:
                return "失败：数据超出串口最大传输长度";
        }
        return "错误参数异常";
    }

    /**
     * Polls available() in a loop and hands each chunk either to the upgrader or to the frame
     * parser. The loop ends on interrupt, on a null stream, or on an I/O error. A reply that fails
     * to parse is logged and dropped.
     */
    private class ReadLoop extends Thread {
        @Override
        public void run() {
            while (!isInterrupted()) {
                try {
                    // Returns once the field is null; close() closes the stream without clearing
                    // the field, so after close the loop ends through the interrupt flag or the
                    // IOException branch instead.
                    if (inputStream == null) {
                        return;
                    }
                    // available() does not block, so with no data the loop polls again straight
                    // away.
                    availableBytes = inputStream.available();

                    if (availableBytes != 0) {
                        byte[] buffer = new byte[availableBytes];
                        // Only a positive count passes the chunk on.
                        availableBytes = inputStream.read(buffer, 0, availableBytes);
                        if (availableBytes > 0) {
                            // While a firmware upgrade runs, incoming bytes belong to the upgrader.
                            if (upgrading){
                                if(upgrader != null){
                                    upgrader.receive(buffer);
                                }
                            }else{
                                onDataReceived(buffer);
                            }
                        }
                    }
                } catch (Throwable throwable) {
                    // Other throwables, such as exceptions raised by a decoder or a listener, are
                    // logged and polling continues; an IOException ends the thread.
                    Log.e("error", String.valueOf(throwable.getMessage()));
                    if (throwable instanceof IOException) {
                        return;
                    }
                }
            }

        }
    }

    /**
     * Order matters: the streams are assigned before the read thread starts, so its first pass
     * finds a non-null input stream. portName must be set first, since new File(null) throws
     * NullPointerException.
     */
    public void open() {
        this.serialPort = new SerialPort(new File(portName), baudRate, 0);
        this.outputStream = this.serialPort.b();
        this.inputStream = this.serialPort.a();
        this.readThread = new ReadLoop();
        this.readThread.start();
        this.portOpen = true;
    }

    /**
     * Closes both streams, interrupts the read thread, closes and drops the port, then allows the
     * setters again. Each step checks for null, so calling it before open only clears portOpen.
     */
    public void close() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (readThread != null) {
            readThread.interrupt();
        }
        if (serialPort != null) {
            serialPort.close();
            serialPort = null;
        }
        this.portOpen = false;

    }

    /**
     * Returns false and changes nothing while the port is open.
     */
    public boolean setBaudRate(int iBaud) {
        if (this.portOpen) {
            return false;
        }

        this.baudRate = iBaud;
        return true;
    }

    public boolean setPortName(String sPort) {
        if (this.portOpen) {
            return false;
        }

        this.portName = sPort;
        return true;
    }

    /**
     * Converts the hex with HexUtil.hexToBytes and appends the XOR checksum, so callers pass
     * header, command, length and payload only: BD000100 goes out as BD 00 01 00 BC. Write errors
     * are printed and swallowed, so the caller is not told. outputStream is set only by open(), so
     * calling this earlier throws NullPointerException.
     */
    public void sendHex(String sHex) {
        byte[] bOutArray = HexUtil.hexToBytes(sHex);
        byte[] Send_CMD = new byte[bOutArray.length+1];
        System.arraycopy(bOutArray, 0, Send_CMD, 0, bOutArray.length);
        Send_CMD[bOutArray.length] = checksum(bOutArray);
        try {
            outputStream.write(Send_CMD);
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Writes the bytes exactly as given, with no checksum; the firmware upgrader sends through
     * here.
     */
    public void sendBytes(byte[] bytes) {
        try {
            outputStream.write(bytes);
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag is set before the upgrader is assigned, and until then the read loop drops incoming
     * chunks, because it passes them on only when upgrader is non-null. The listener writes
     * outgoing data through sendBytes; on success or failure it clears the flag, so the parser
     * gets data again, and reports to sharedCallback.
     */
    public void startFirmwareUpgrade(String name, String path, CallbackListener callback) {
        this.upgrading = true;
        sharedCallback = callback;
        this.upgrader = new Upgrader.UpgraderBuilder()
                .setContext(null)
                .setName(name)
                .setPath(path)
                .setVersion("")
                .setListener(new UpgradeListener() {

                    @Override
                    public void onSend(byte[] data) {
                        sendBytes(data);
                    }

                    @Override
                    public void onProgress(int currentSent, int total) {

                    }

                    @Override
                    public void onSuccess() {
                        upgrading = false;
                        Log.e("ContentValues", "onSuccess: success" );
                        sharedCallback.callback(true,"升级成功");
                    }

                    @Override
                    public void onFailure(String reason) {
                        upgrading = false;
                        sharedCallback.callback(false,"升级失败");
                    }
                })
                .build();
        this.upgrader.start();

    }

    /**
     * Sends command E6 with a one-byte value written as two hex digits, so time must be 0–255: 10
     * gives BD00E6010a. The reply is decoded in the -26 branch of handleGeneralFrame.
     */
    public void setRepeatTime(int time, CallbackListener callback) {
        sharedCallback = callback;
        resetFrameBuffer();
        String temp = Integer.toHexString(time);
        if (temp.length() == 1) {
            temp = "0" + temp;
        }
        String cmd = "BD00E601" + temp;
        sendHex(cmd);
    }

    /**
     * Sends command F9 with six one-byte values in order. Each is padded to two hex digits and
     * must be 0–255 to keep the six-byte length: 1, 10, 20, 11, 23, 30 gives BD00F906010a140b171e.
     */
    public void setSectionSchedule(int sec1_start, int sec1_end, int sec1_value, int sec2_start, int sec2_end, int sec2_value, CallbackListener callback) {
        sharedCallback = callback;
        resetFrameBuffer();
        String sec1_starts = Integer.toHexString(sec1_start);
        String sec1_ends = Integer.toHexString(sec1_end);
        String sec1_values = Integer.toHexString(sec1_value);
        String sec2_starts = Integer.toHexString(sec2_start);
        String sec2_ends = Integer.toHexString(sec2_end);
        String sec2_values = Integer.toHexString(sec2_value);

        if (sec1_starts.length() == 1) {
            sec1_starts = "0" + sec1_starts;
        }

        if (sec1_ends.length() == 1) {
            sec1_ends = "0" + sec1_ends;
        }

        if (sec1_values.length() == 1) {
            sec1_values = "0" + sec1_values;
        }

        if (sec2_starts.length() == 1) {
            sec2_starts = "0" + sec2_starts;
        }

        if (sec2_ends.length() == 1) {
            sec2_ends = "0" + sec2_ends;
        }

        if (sec2_values.length() == 1) {
            sec2_values = "0" + sec2_values;
        }

        String cmd = "BD00F906" + sec1_starts + sec1_ends + sec1_values + sec2_starts + sec2_ends + sec2_values;
        sendHex(cmd);
    }

    /**
     * Command FA with no payload; the reply's six values are reported by the -6 branch.
     */
    public void disableSections(CallbackListener callback) {
        sharedCallback = callback;
        resetFrameBuffer();
        String cmd = "BD00FA00";
        sendHex(cmd);
    }

    /**
     * Command 1D with one mode byte, so mode must be 0–255 to keep the length byte 01 correct.
     */
    public void setOperatingMode(int mode, CallbackListener callback) {
        sharedCallback = callback;
        resetFrameBuffer();
        String Set_Work_Enviro = "BD001D01";
        String modeHex = Integer.toHexString(mode);
        if (modeHex.length() == 1) {
            modeHex = "0" + modeHex;
        }
        Set_Work_Enviro = Set_Work_Enviro + modeHex;
        sendHex(Set_Work_Enviro);
    }

    /**
     * Command 1F with no payload; byte 5 of the reply is reported as the mode.
     */
    public void queryStatus(CallbackListener callbackListener) {
        sharedCallback = callbackListener;
        resetFrameBuffer();
        String cmd = "BD001F00";
        this.sendHex(cmd);
    }

    /**
     * Command 01 with no payload; the reply is decoded in case 1.
     */
    public void getModuleInfo(CallbackListener callback) {
        sharedCallback = callback;
        resetFrameBuffer();
        String cmd = "BD000100";
        sendHex(cmd);
    }

    /**
     * Command 16 with a five-byte payload: Inv_num and Inv_time as four hex digits each (0–65535),
     * then a save flag of 01 or 00. For example, 100, 500 and true give BD001605006401f401.
     */
    public void setInventoryParams(int Inv_num, int Inv_time, boolean save, CallbackListener callback) {
        sharedCallback = callback;
        resetFrameBuffer();
        String Inv_Numx = "";
        String Inv_Timex = "";
        String Save_Flash = "";
        String temp = "";
        String Work_Dormancy_Time_B = "BD001605";

        String invNumHex = Integer.toHexString(Inv_num);
        switch (invNumHex.length()) {
            case 1:
                Inv_Numx = "000" + invNumHex;
                break;
            case 2:
                Inv_Numx = "00" + invNumHex;
                break;
            case 3:
                Inv_Numx = "0" + invNumHex;
                break;
            default:
                Inv_Numx = invNumHex;
                break;
        }

        temp = Integer.toHexString(Inv_time);
        switch (temp.length()) {
            case 1:
                Inv_Timex = "000" + temp;
                break;
            case 2:
                Inv_Timex = "00" + temp;
                break;
            case 3:
                Inv_Timex = "0" + temp;
                break;
            default:
                Inv_Timex = temp;
                break;
        }

        if(save){
            Save_Flash = "01";
        }else{
            Save_Flash = "00";
        }
        Work_Dormancy_Time_B = Work_Dormancy_Time_B + Inv_Numx + Inv_Timex + Save_Flash;

        sendHex(Work_Dormancy_Time_B);
    }

    /**
     * Command 17; the reply is reported in case 23 as two comma-separated numbers.
     */
    public void getWorkDormancyTime(CallbackListener callback) {
        sharedCallback = callback;
        resetFrameBuffer();
        String Get_Work_Dormancy_Time = "BD001700";
        sendHex(Get_Work_Dormancy_Time);
    }

    /**
     * Sends command 0B with sub-code 02, the sub-code that the case-11 branch reports as a mask
     * value.
     */
    public void getProtocolMask(CallbackListener callback) {
        resetFrameBuffer();
        sharedCallback = callback;
        String Set_Get_Proto_Mask_1 = "BD000B0102";
        sendHex(Set_Get_Proto_Mask_1);
    }

    /**
     * Sets mode 1 and the inventory listener before sending, so every tag report and the end
     * report go to rfid_Callback. InvType 0 and 1 send type byte 00 or 01 with InvParam as four
     * bytes, type 2 sends type 03 with zero, and any other type sends nothing but still switches
     * mode. Type 0 with 1000 gives BD005C0500000003e8.
     */
    public void startInventory(int InvType, int InvParam, RFID_Callbacklistener rfid_callbacklistener) {
        this.setModeInventory();
        sharedRfidCallback = rfid_callbacklistener;
        String b1;
        switch (InvType) {
            case 0:
                String temp = Integer.toHexString(InvParam);
                // Pads to eight hex digits; a value that already has eight, such as a negative
                // int, is used as is.
                switch (temp.length()) {
                    case 1:
                        temp = "0000000" + temp;
                        break;
                    case 2:
                        temp = "000000" + temp;
                        break;
                    case 3:
                        temp = "00000" + temp;
                        break;
                    case 4:
                        temp = "0000" + temp;
                        break;
                    case 5:
                        temp = "000" + temp;
                        break;
                    case 6:
                        temp = "00" + temp;
                        break;
                    case 7:
                        temp = "0" + temp;
                        break;
                    default:
                        break;
                }
                b1 = "BD005C0500" + temp;
                sendHex(b1);
                break;
            case 1:
                String temp1 = Integer.toHexString(InvParam);
                switch (temp1.length()) {
                    case 1:
                        temp1 = "0000000" + temp1;
                        break;
                    case 2:
                        temp1 = "000000" + temp1;
                        break;
                    case 3:
                        temp1 = "00000" + temp1;
                        break;
                    case 4:
                        temp1 = "0000" + temp1;
                        break;
                    case 5:
                        temp1 = "000" + temp1;
                        break;
                    case 6:
                        temp1 = "00" + temp1;
                        break;
                    case 7:
                        temp1 = "0" + temp1;
                        break;
                    default:
                        break;
                }
                b1 = "BD005C0501" + temp1;
                sendHex(b1);
                break;
            case 2:
                b1 = "BD005C050300000000";
                sendHex(b1);
                break;
            default:
                break;
        }

    }

    /**
     * The setMode calls run in turn, so their net effect is a fresh general buffer, both pending
     * lists cleared and mode 1; any partly assembled frame is dropped too. The stop reply, command
     * byte 93, is therefore routed to handleInventoryFrame. Holding this object's monitor keeps
     * the reset from interleaving with onDataReceived.
     */
    public synchronized void stopInventory() {
        resetFrameBuffer();
        setModeRead();
        setModeWrite();
        setModeLockKill();
        setModeInventory();
        this.frameBytes.clear();
        this.parseState = 1;
        this.mode = 1;
        String STOP = "BD005D00";
        this.sendHex(STOP);
    }

    /**
     * Only 10–33 are sent, as one power byte followed by 00: 10 gives BD0004020a00. Outside that
     * range the listener gets a failure at once and nothing is written.
     */
    public void setAntennaPower(int power, CallbackListener callback) {
        resetFrameBuffer();
        sharedCallback = callback;
        String Set_ANT_PWR_a = "BD000402";
        String powerHex = Integer.toHexString(power);
        if (power > 9 && power < 34) {
            if (powerHex.length() == 1) {
                powerHex = "0" + powerHex;
                Set_ANT_PWR_a = Set_ANT_PWR_a + powerHex + "00";
                sendHex(Set_ANT_PWR_a);
            } else if (powerHex.length() == 2) {
                Set_ANT_PWR_a = Set_ANT_PWR_a + powerHex + "00";
                sendHex(Set_ANT_PWR_a);
            }
        } else {
            sharedCallback.callback(false,"设置功率超出范围值");
        }
    }

    /**
     * Command 05 with no payload; the reply reports the power byte.
     */
    public void getAntennaPower(CallbackListener callback) {
        resetFrameBuffer();
        sharedCallback = callback;
        String Get_ANT_PWR_0 = "BD000500";
        sendHex(Get_ANT_PWR_0);
    }

    /**
     * Command 06 carries region, start frequency split into integer and kHz fraction, step and
     * channel count. For example, region 0, 920.125, step 250 and 16 channels give BD000608 00
     * 0398 007d 00fa 10 (spaces added). A command of the wrong size is logged and not sent, and
     * the listener is not called.
     */
    public void setMultiFrequency(int REGION, String Frei, int StepFre, int CN, CallbackListener callback) {
        String St_StartFrei = null;
        String St_StartFred = null;
        String St_StepFre = null;
        sharedCallback = callback;
        resetFrameBuffer();
        String Multi_Set_Fre_0 = "BD000608";
        // Region is 0 plus its hex digits, so only 0–15 keep the two-character width.
        String St_REGION = "0" + Integer.toHexString(REGION);
        if (Frei.contains(".")) {
            // The integer part and the fraction in kHz are each sent as 4 hex digits. For example,
            // "920.125" becomes 0398 007d and "920.5" 0398 01f4. Without a dot, the fraction is 0000.
            String[] parts = Frei.split("\\.", 2);
            int integerPart = Integer.parseInt(parts[0]);
            String St_StartFrei_a = Integer.toHexString(integerPart);
            if (St_StartFrei_a.length() == 1) {
                St_StartFrei = "000" + St_StartFrei_a;
            } else if (St_StartFrei_a.length() == 2) {
                St_StartFrei = "00" + St_StartFrei_a;
            } else if (St_StartFrei_a.length() == 3) {
                St_StartFrei = "0" + St_StartFrei_a;
            }

            // Only the first three fraction digits count, right-padded with zeros: 05 becomes 050,
            // or 50 kHz, and 1256 becomes 125.
            int fractionKhz = Integer.parseInt((parts[1] + "00").substring(0, 3));
            String St_StartFred_a = Integer.toHexString(fractionKhz);
            if (St_StartFred_a.length() == 1) {
                St_StartFred = "000" + St_StartFred_a;
            } else if (St_StartFred_a.length() == 2) {
                St_StartFred = "00" + St_StartFred_a;
            } else if (St_StartFred_a.length() == 3) {
                St_StartFred = "0" + St_StartFred_a;
            }
        } else {
            int integerPart = Integer.parseInt(Frei);
            String St_StartFrei_a = Integer.toHexString(integerPart);
            if (St_StartFrei_a.length() == 1) {
                St_StartFrei = "000" + St_StartFrei_a;
            } else if (St_StartFrei_a.length() == 2) {
                St_StartFrei = "00" + St_StartFrei_a;
            } else if (St_StartFrei_a.length() == 3) {
                St_StartFrei = "0" + St_StartFrei_a;
            }

            St_StartFred = "0000";
        }

        String St_StepFre_a = Integer.toHexString(StepFre);
        if (St_StepFre_a.length() == 1) {
            St_StepFre = "000" + St_StepFre_a;
        } else if (St_StepFre_a.length() == 2) {
            St_StepFre = "00" + St_StepFre_a;
        } else if (St_StepFre_a.length() == 3) {
            St_StepFre = "0" + St_StepFre_a;
        }

        String St_CN;
        if (Integer.toHexString(CN).length() == 1) {
            St_CN = "0" + Integer.toHexString(CN);
        } else {
            St_CN = Integer.toHexString(CN);
        }

        String Multi_Set_Fre = Multi_Set_Fre_0 + St_REGION + St_StartFrei + St_StartFred + St_StepFre + St_CN;
        Log.e("ContentValues", "HSURM_Multi_Set_Fre: " + Multi_Set_Fre);
        // The command must be 24 hex characters: 8 for header and length, then 2, 4, 4, 4 and 2
        // for the fields. REGION 16, for example, produces 25 and is rejected.
        if (Multi_Set_Fre.length() == 24) {
            sendHex(Multi_Set_Fre);
        } else {
            Log.e("ContentValues", "HSURM_Multi_Set_Fre: 数据格式错误");
        }
    }

    /**
     * Command 07; the reply is decoded in case 7 as a region name.
     */
    public void getMultiFrequency(CallbackListener callback) {
        sharedCallback = callback;
        resetFrameBuffer();
        String Multi_Get_Fre_0 = "BD000700";
        sendHex(Multi_Get_Fre_0);
    }

    /**
     * Command 6B. The payload is 00, the mask byte, the UII length in bits and then the UII hex,
     * and the length byte counts those three bytes plus the UII bytes. A 12-byte UII with Mask 1
     * gives 96 bits (60) and length 15 (0f): BD006B0f000160 followed by the UII. An empty UII
     * sends BD006B03000100 and marks the reader as deselected.
     */
    public void selectTag(String UII, int Mask, CallbackListener callback) {
        resetFrameBuffer();
        tagSelected = !UII.isEmpty();
        sharedCallback = callback;
        // The bit length must fit in one byte, so the UII can be at most 31 bytes (248 bits); an
        // odd number of hex digits is rounded down in both counts.
        int len = UII.length() / 2 * 8;
        String lens = "0";
        if (Integer.toHexString(len).length() == 1) {
            lens = "0" + Integer.toHexString(len);
        } else {
            lens = Integer.toHexString(len);
        }
        String all_len = Integer.toHexString(UII.length() / 2 + 3);
        if (all_len.length() == 1) {
            all_len = "0" + all_len;
        }
        String mask = Integer.toHexString(Mask);
        if (mask.length() == 1) {
            mask = "0" + mask;
        }
        if (len == 0) {
            String selectmask = "BD006B" + all_len + "00" + mask + lens;
            sendHex(selectmask);
        } else {
            String selectmask = "BD006B" + all_len + "00" + mask + lens + UII;
            sendHex(selectmask);
        }

    }

    /**
     * Command 1C; the reply is listed in case 28 in the same integer-times-1000-plus-fraction form
     * setFrequencyPoints takes.
     */
    public void getFrequency(CallbackListener callback) {
        resetFrameBuffer();
        sharedCallback = callback;
        String getFrequency = "BD001C00";
        sendHex(getFrequency);
    }

    /**
     * Command 1B. Each of the first num values is split into value / 1000 and value % 1000, each
     * sent as four hex digits; they follow a count byte and precede the fre byte, and the length
     * byte is num * 4 + 2. For example, {920125}, 1, 1 gives BD001B06010398007d01. data must hold
     * at least num entries.
     */
    public void setFrequencyPoints(int[] data, int num, int fre, CallbackListener callback) {
        resetFrameBuffer();
        sharedCallback = callback;
        String data1 = "";
        String buf = "";
        String buff ="";
        String buf1 = "";
        String len = Integer.toHexString(num*4+2);
        if(len.length() == 1){
            len = "0"+len;
        }
        Log.e("ContentValues", "HSURM_SETFREQUENCY_POINT: " + data);
        for (int i = 0; i < num; i++) {
            int a = data[i] / 1000;
            int b = data[i] % 1000;
            buf1 = Integer.toHexString(a);
            buf = Integer.toHexString(b);
            switch (buf.length()) {
                case 1:
                    buf = "000" + buf;
                    break;
                case 2:
                    buf = "00" + buf;
                    break;
                case 3:
                    buf = "0" + buf;
                    break;
                default:
                    break;
            }
            switch (buf1.length()) {
                case 1:
                    buf1 = "000" + buf1;
                    break;
                case 2:
                    buf1 = "00" + buf1;
                    break;
                case 3:
                    buf1 = "0" + buf1;
                    break;
                default:
                    break;
            }
            buff = buf1 + buf;
            if (i == 0) {
                data1 = buff;
            } else {
                data1 = data1 + buff;
            }
        }
        String num1 = Integer.toHexString(num);
        if(num1.length() == 1){
            num1 = "0"+num1;
        }
        Log.e("ContentValues", "HSURM_SETFREQUENCY_POINT: " + data1);
        String fre1 = Integer.toHexString(fre);
        if(fre1.length() == 1){
            fre1 = "0"+fre1;
        }
        String setFrequency = "BD001B" + len + num1 + data1 +fre1;
        sendHex(setFrequency);
    }

    /**
     * Command 5E with a fixed nine-byte payload: 00, AccPwd as given, bank byte, four-digit word
     * pointer and word-count byte. AccPwd is inserted verbatim, so it must be exactly eight hex
     * digits for the length byte 09 to be right. 00000000, 3, 0 and 2 give
     * BD005E09000000000003000002.
     */
    public void readTag(String AccPwd, int MemBank, int WordPtr
            , int WordCount, Read_Callbacklistener read_callbacklistener) {
        sharedReadCallback = read_callbacklistener;
        setModeRead();
        String wordptr = Integer.toHexString(WordPtr);

        String MemBank1 = Integer.toHexString(MemBank);
        if (MemBank1.length() == 1) {
            MemBank1 = "0" + MemBank1;
        }

        // Left-pads the pointer to four hex digits; pointers above 0xFFFF keep their extra digits.
        for(int c1 = wordptr.length(); c1 < 4; ++c1) {
            wordptr = "0" + wordptr;
        }

        String wordcount = Integer.toHexString(WordCount);
        if (wordcount.length() == 1) {
            wordcount = "0" + wordcount;
        }

        String READ_TAG = "BD005E0900" + AccPwd + MemBank1 + wordptr + wordcount;
        sendHex(READ_TAG);
    }

    /**
     * Command 5F. The payload is 00, AccPwd, bank, four-digit pointer, word count and the data, so
     * its length is the data bytes plus 9. The check below compares that with the bytes actually
     * built and reports a failure instead of sending when any field has the wrong width. With
     * AccPwd 00000000 and four normalized data bytes, len is 13 and the command is 17 bytes, which
     * passes.
     */
    public void writeTag(String AccPwd, int MemBank, int WordPtr, int WordCount, String Data, CallbackListener callback) {
        setModeWrite();
        String lens = "0";
        sharedCallback = callback;
        String data = HexUtil.normalizeHex(Data);
        int len = data.length() / 2 + 9;
        if (Integer.toHexString(len).length() == 1) {
            lens = "0" + Integer.toHexString(len);
        } else {
            lens = Integer.toHexString(len);
        }

        String memBank = Integer.toHexString(MemBank);
        if (memBank.length() == 1) {
            memBank = "0" + memBank;
        }

        String wordptr = Integer.toHexString(WordPtr);

        for(int c1 = wordptr.length(); c1 < 4; ++c1) {
            wordptr = "0" + wordptr;
        }

        String wordcount = Integer.toHexString(WordCount);
        if (wordcount.length() == 1) {
            wordcount = "0" + wordcount;
        }

        String WriteComd = "BD005F" + lens + "00" + AccPwd + memBank + wordptr + wordcount + data;
        if (len + 4 != WriteComd.length() / 2) {
            sharedCallback.callback(false,"写入参数传入错误");
            Log.e("ContentValues", "HSURM_WRITEISO_TAG: " + WriteComd + "len+4=" + len + "WriteComd.length() = " + WriteComd.length());
        } else {
            sendHex(WriteComd);
        }
    }

    /**
     * Command 60 with AccPwd, area and action. Area and action always get a leading 0, so each
     * must be 0–15; the 10-byte check rejects wrong widths, AccPwd included, with a failure
     * callback. 00000000, 2 and 1 give BD006006000000000201.
     */
    public void lockTag(String AccPwd, int Area, int Action, CallbackListener callback) {
        setModeLockKill();
        sharedCallback = callback;
        String area = "0" + Integer.toHexString(Area);

        String action = "0" + Integer.toHexString(Action);

        String lock_cmd = "BD006006" + AccPwd + area + action;
        if (lock_cmd.length() / 2 != 10) {
            sharedCallback.callback(false,"锁定解锁失败");
        } else {
            sendHex(lock_cmd);

        }
    }

    /**
     * Command 14 with no payload; the reply is reported in case 20.
     */
    public void getTemperature(CallbackListener callback) {
        resetFrameBuffer();
        sharedCallback = callback;
        String tem = "BD001400";
        sendHex(tem);
    }

    /**
     * Command 61 with the kill password appended as given after a fixed length byte 04, so the
     * password must be exactly eight hex digits for that length to match.
     */
    public void killTag(String killpassword, CallbackListener callbacklistener) {
        setModeLockKill();
        sharedCallback = callbacklistener;
        String kill_cmd = "BD006104" + killpassword;
        sendHex(kill_cmd);
    }
}
