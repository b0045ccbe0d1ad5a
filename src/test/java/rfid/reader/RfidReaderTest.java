package rfid.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.rmapi.listener.CallbackListener;
import android.rmapi.listener.RFID_Callbacklistener;
import android.rmapi.listener.Read_Callbacklistener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import upgrade.UpgradeListener;
import upgrade.Upgrader;

/**
 * Each test drives RfidReader as a caller does, over the reader end of a socat pseudo-terminal
 * pair, and plays the module at the other end.
 */
@RunWith(RobolectricTestRunner.class)
public class RfidReaderTest {
    private File dir;
    private Process socat;
    private FileInputStream moduleIn;
    private FileOutputStream moduleOut;
    private RfidReader reader;

    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private final CallbackListener callback = (success, msg) -> results.add(success + " " + msg);
    private final RFID_Callbacklistener tags = (success, msg) -> results.add(success + " " + msg);
    private final Read_Callbacklistener reads = (success, msg) -> results.add(success + " " + msg);

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("rfid").toFile();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir + "/reader",
                "pty,raw,echo=0,link=" + dir + "/module").inheritIO().start();
        File module = new File(dir, "module");
        for (int i = 0; i < 100 && !(module.exists() && new File(dir, "reader").exists()); i++) {
            Thread.sleep(50);
        }
        moduleIn = new FileInputStream(module);
        moduleOut = new FileOutputStream(module);
        reader = new RfidReader();
        assertTrue(reader.setPortName(dir + "/reader"));
        assertTrue(reader.setBaudRate(115200));
        reader.open();
    }

    @After
    public void tearDown() throws Exception {
        reader.close();
        moduleIn.close();
        moduleOut.close();
        socat.destroy();
        socat.waitFor();
    }

    /** Reads what reached the module, as many bytes as expectedHex holds, and compares. */
    private void expect(String expectedHex) throws Exception {
        assertEquals(expectedHex, HexUtil.bytesToHex(readModule(expectedHex.length() / 2)));
    }

    private byte[] readModule(int length) throws Exception {
        byte[] data = new byte[length];
        int read = 0;
        for (long end = System.currentTimeMillis() + 5000; read < length && System.currentTimeMillis() < end; ) {
            if (moduleIn.available() > 0) {
                read += moduleIn.read(data, read, length - read);
            } else {
                Thread.sleep(5);
            }
        }
        assertEquals("bytes that reached the module", length, read);
        return data;
    }

    /** The module's reply: the frame with its checksum. */
    private void reply(String hex) throws IOException {
        byte[] frame = HexUtil.hexToBytes(hex);
        moduleOut.write(frame);
        moduleOut.write(RfidReader.checksum(frame));
        moduleOut.flush();
    }

    private String result() throws InterruptedException {
        return results.poll(5, TimeUnit.SECONDS);
    }

    private static String padded(String text, int width) {
        return HexUtil.bytesToHex(Arrays.copyOf(text.getBytes(StandardCharsets.US_ASCII), width));
    }

    @Test
    public void connect() throws Exception {
        assertFalse(reader.setPortName(dir + "/other"));
        assertFalse(reader.setBaudRate(9600));
        reader.getAntennaPower(callback);
        expect("BD000500B8");
        reader.close();
        assertTrue(reader.setPortName(dir + "/reader"));
        assertTrue(reader.setBaudRate(9600));
    }

    @Test
    public void rawCommands() throws Exception {
        reader.sendHex("bd000500");
        expect("BD000500B8");
        reader.sendBytes(new byte[]{0x01, 0x02, (byte) 0xBD});
        expect("0102BD");
    }

    @Test
    public void moduleInfo() throws Exception {
        reader.getModuleInfo(callback);
        expect("BD000100BC");
        reply("BD00015500" + padded("V1.0", 32) + padded("V2.3", 32) + padded("SN123", 20));
        assertEquals("true HardVer:V1.0,FirmVer:V2.3,SN_code:SN123,MAC:000000000000", result());
        // A reply too short to parse is dropped, and the reader still takes the next one.
        reader.getModuleInfo(callback);
        expect("BD000100BC");
        reply("BD00010100");
        Thread.sleep(200);
        reader.getAntennaPower(callback);
        expect("BD000500B8");
        reply("BD000502001E");
        assertEquals("true 功率为:30", result());
    }

    @Test
    public void antennaPower() throws Exception {
        reader.setAntennaPower(30, callback);
        expect("BD0004021E00A5");
        reply("BD00040100");
        assertEquals("true  设置天线功率成功", result());
        reader.getAntennaPower(callback);
        expect("BD000500B8");
        reply("BD000502001E");
        assertEquals("true 功率为:30", result());
    }

    @Test
    public void region() throws Exception {
        reader.setMultiFrequency(1, "920.125", 250, 10, callback);
        expect("BD000608010398007D00FA0AA4");
        reply("BD00060100");
        assertEquals("true  设置射频工作频率成功", result());
        reader.getMultiFrequency(callback);
        expect("BD000700BA");
        reply("BD0007020001");
        assertEquals("true 地域索引：FCC", result());
        // The fraction is in MHz, so ".5" is sent as 500 kHz.
        reader.setMultiFrequency(1, "920.5", 250, 10, callback);
        expect("BD00060801039801F400FA0A2C");
    }

    @Test
    public void frequencyPoints() throws Exception {
        reader.setFrequencyPoints(new int[]{920125, 915000}, 2, 1, callback);
        expect("BD001B0A020398007D0393000001D9");
        reply("BD001B0100");
        assertEquals("true 频点设置成功", result());
        reader.getFrequency(callback);
        expect("BD001C00A1");
        reply("BD001C09000398007D03930000");
        assertEquals("true 920125,915000,", result());
    }

    @Test
    public void inventory() throws Exception {
        reader.startInventory(0, 1000, tags);
        expect("BD005C0500000003E80F");
        reply("BD005C18000001FFC0000000000000" + "0C" + "E2000017221101441890ABCD");
        assertEquals("true tid = null,E2000017221101441890ABCD,FFC0,1", result());
        reply("BD005C0112");
        assertEquals("true 盘点结束", result());
        reader.startInventory(1, 1000, tags);
        expect("BD005C0501000003E80E");
        reader.startInventory(2, 0, tags);
        expect("BD005C050300000000E7");
        reader.stopInventory();
        expect("BD005D00E0");
        reply("BD005C0112");
        assertEquals("true 盘点结束", result());
    }

    @Test
    public void selectTag() throws Exception {
        reader.selectTag("E2000017221101441890ABCD", 1, callback);
        expect("BD006B0F000160E2000017221101441890ABCDD5");
        reply("BD006B0100");
        assertEquals("true 选择标签成功", result());
        reader.selectTag("", 1, callback);
        expect("BD006B03000100D4");
        reply("BD006B0100");
        assertEquals("true 取消选择标签成功", result());
    }

    @Test
    public void readTag() throws Exception {
        reader.readTag("00000000", 3, 0, 2, reads);
        expect("BD005E09000000000003000002EB");
        reply("BD005E1900FF00000000000C" + "E2000017221101441890ABCD" + "02" + "1234ABCD");
        assertEquals("true 1234ABCD", result());
    }

    @Test
    public void writeTag() throws Exception {
        reader.writeTag("00000000", 3, 0, 1, "12 34", callback);
        expect("BD005F0B0000000000030000011234CD");
        reply("BD005F0200FF");
        assertEquals("true 写入成功", result());
    }

    @Test
    public void lockTag() throws Exception {
        reader.lockTag("00000000", 2, 1, callback);
        expect("BD006006000000000201D8");
        reply("BD00600200FF");
        assertEquals("true 锁定解锁成功", result());
    }

    @Test
    public void killTag() throws Exception {
        reader.killTag("12345678", callback);
        expect("BD00610412345678D0");
        reply("BD00610200FF");
        assertEquals("true 灭活成功", result());
    }

    @Test
    public void inventoryTiming() throws Exception {
        reader.setInventoryParams(300, 500, true, callback);
        expect("BD001605012C01F40177");
        reply("BD00160100");
        assertEquals("true 占空比设置成功", result());
        reader.getWorkDormancyTime(callback);
        expect("BD001700AA");
        reply("BD00170500012C01F4");
        assertEquals("true 300,500", result());
    }

    @Test
    public void operatingMode() throws Exception {
        reader.setOperatingMode(2, callback);
        expect("BD001D0102A3");
        reply("BD001D0100");
        assertEquals("true 设置成功", result());
        reader.queryStatus(callback);
        expect("BD001F00A2");
        reply("BD001F020002");
        assertEquals("true 盘点模式:2", result());
    }

    @Test
    public void protocolMask() throws Exception {
        reader.getProtocolMask(callback);
        expect("BD000B0102B5");
        reply("BD000B03000205");
        assertEquals("true 05", result());
    }

    @Test
    public void temperature() throws Exception {
        reader.getTemperature(callback);
        expect("BD001400A9");
        reply("BD0014020023");
        assertEquals("true 获取温度:35", result());
    }

    @Test
    public void sectionSchedule() throws Exception {
        reader.setSectionSchedule(1, 2, 3, 4, 5, 6, callback);
        expect("BD00F90601020304050645");
        reply("BD00F90100");
        assertEquals("true 设置成功", result());
        reader.disableSections(callback);
        expect("BD00FA0047");
        reply("BD00FA0700010203040506");
        assertEquals("true 1,2,3,4,5,6", result());
    }

    @Test
    public void repeatTime() throws Exception {
        reader.setRepeatTime(5, callback);
        expect("BD00E601055F");
        reply("BD00E6030001F4");
        assertEquals("true 500", result());
    }

    @Test
    public void firmwareUpgrade() throws Exception {
        byte[] firmware = new byte[1500];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) (i * 7);
        }
        File file = new File(dir, "fw.bin");
        Files.write(file.toPath(), firmware);
        reader.startFirmwareUpgrade("fw.bin", file.getPath(), callback);

        moduleOut.write('C');
        byte[] header = block(0x01, 0, 128);
        assertEquals("fw.bin\u00001500\u0000", new String(header, 3, 12, StandardCharsets.US_ASCII));
        moduleOut.write(new byte[]{0x06, 'C'});
        byte[] first = block(0x02, 1, 1024);
        assertArrayEquals(Arrays.copyOf(firmware, 1024), Arrays.copyOfRange(first, 3, 1027));
        moduleOut.write(0x06);
        byte[] second = block(0x02, 2, 1024);
        assertArrayEquals(Arrays.copyOfRange(firmware, 1024, 1500), Arrays.copyOfRange(second, 3, 479));
        assertEquals(0x1A, second[1026]);
        moduleOut.write(0x06);
        expect("04");
        moduleOut.write(new byte[]{0x06, 'C'});
        assertArrayEquals(new byte[128], Arrays.copyOfRange(block(0x01, 0, 128), 3, 131));
        moduleOut.write(0x06);
        assertEquals("true 升级成功", result());
    }

    /** Reads one YMODEM block and checks its start byte, number, complement and CRC-16. */
    private byte[] block(int start, int number, int size) throws Exception {
        byte[] block = readModule(size + 5);
        assertEquals(start, block[0]);
        assertEquals(number, block[1] & 0xFF);
        assertEquals(255 - number, block[2] & 0xFF);
        int crc = 0;
        for (int i = 3; i < size + 3; i++) {
            crc ^= (block[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
            }
        }
        assertEquals(crc, ((block[size + 3] & 0xFF) << 8) | (block[size + 4] & 0xFF));
        return block;
    }

    @Test
    public void framesAreCutAtTheStartByteLengthAndChecksum() throws Exception {
        reader.getAntennaPower(callback);
        expect("BD000500B8");
        // Noise before the start byte, then a frame in two writes.
        moduleOut.write(HexUtil.hexToBytes("0102BD0005"));
        moduleOut.flush();
        Thread.sleep(100);
        moduleOut.write(HexUtil.hexToBytes("02001EA4"));
        assertEquals("true 功率为:30", result());

        reader.getAntennaPower(callback);
        expect("BD000500B8");
        // A bad checksum and a zero length are dropped; the good frame after them gets through.
        moduleOut.write(HexUtil.hexToBytes("BD000502001F00" + "BD000000"));
        reply("BD000502001F");
        assertEquals("true 功率为:31", result());
        assertNull(results.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void nonZeroStatusReportsItsText() throws Exception {
        reader.getAntennaPower(callback);
        expect("BD000500B8");
        reply("BD00050101");
        assertEquals("false 获取天线功率失败：参数值错误", result());
    }

    @Test
    public void badArgumentsSendNothing() throws Exception {
        reader.setAntennaPower(40, callback);
        assertEquals("false 设置功率超出范围值", result());
        reader.setMultiFrequency(16, "920.125", 250, 10, callback);
        reader.writeTag("000000", 3, 0, 1, "1234", callback);
        assertEquals("false 写入参数传入错误", result());
        reader.lockTag("0000", 2, 1, callback);
        assertEquals("false 锁定解锁失败", result());
        // The first bytes to reach the module are those of the next good command.
        reader.getAntennaPower(callback);
        expect("BD000500B8");
    }

    @Test
    public void upgradeResendsOnNakAndFailsOnCancelOrUnreadableFile() throws Exception {
        reader.startFirmwareUpgrade("fw.bin", new File(dir, "missing.bin").getPath(), callback);
        assertEquals("false 升级失败", result());

        File file = new File(dir, "fw.bin");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        reader.startFirmwareUpgrade("fw.bin", file.getPath(), callback);
        moduleOut.write('C');
        byte[] header = block(0x01, 0, 128);
        moduleOut.write(0x15);
        assertArrayEquals(header, readModule(133));
        moduleOut.write(0x18);
        assertEquals("false 升级失败", result());

        // Started again after the cancel, the same upgrader sends the file from its first block.
        BlockingQueue<byte[]> sent = new LinkedBlockingQueue<>();
        Upgrader upgrader = new Upgrader.UpgraderBuilder().setName("fw.bin").setPath(file.getPath())
                .setListener(new UpgradeListener() {
                    public void onSend(byte[] data) { sent.add(data); }
                    public void onProgress(int currentSent, int total) { }
                    public void onSuccess() { }
                    public void onFailure(String reason) { }
                }).build();
        for (int attempt = 0; attempt < 2; attempt++) {
            upgrader.start();
            upgrader.receive(new byte[]{'C', 0x06, 'C'});
            sent.poll();
            byte[] first = sent.poll();
            assertEquals(1, first[1]);
            assertArrayEquals(new byte[]{1, 2, 3}, Arrays.copyOfRange(first, 3, 6));
            upgrader.receive(new byte[]{0x18});
        }
    }
}
