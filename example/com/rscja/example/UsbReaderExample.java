package com.rscja.example;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.standin.StandInReader;
import com.rscja.standin.StandInUsbConnection;
import com.rscja.team.qcom.usb.UsbBufferedPort;
import com.rscja.team.qcom.usb.UsbDevicePort;
import com.rscja.utility.StringUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.Set;

/**
 * An app using the library, run under Robolectric against the stand-in reader of stubs/:
 * mvn -B -q test -Dtest=UsbReaderExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInUsbConnection.class)
public class UsbReaderExample {

    @Test
    public void run() throws InterruptedException {
        StandInReader reader = StandInReader.plugIn(false);
        // RSSI is given in tenths of dBm, so -553 is printed as -55.3 dBm.
        reader.putTag("E2000017221101441890ABCD", -553);
        reader.putTag("300833B2DDD9014000000001", -702);

        UsbBufferedPort port = new UsbBufferedPort(new UsbDevicePort());
        port.setConnectionStatusCallback((status, device) -> System.out.println("status: " + status));
        port.init(RuntimeEnvironment.getApplication());

        System.out.println("openPort without permission: " + port.openPort(reader.getDevice()));
        StandInReader.setPermission(reader.getDevice(), true);
        System.out.println("openPort with permission: " + port.openPort(reader.getDevice()));

        byte[] reply = port.sendAndReceive(StandInReader.frame(0x10, new byte[]{1, 2, 3}));
        System.out.println("reply: " + (reply == null ? "none" : StringUtility.bytesHexString(reply, reply.length)));

        port.sendData(StandInReader.frame(StandInReader.CMD_START_INVENTORY, new byte[0]));
        port.startInventory();
        // Each tag repeats every 30 ms, so the set keeps only the first report of each EPC.
        Set<String> seen = new HashSet<>();
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            UHFTAGInfo tag = port.pollTagInfo();
            if (tag == null) {
                Thread.sleep(10);
            } else if (seen.add(tag.getEPC())) {
                System.out.println("tag: EPC " + tag.getEPC() + ", RSSI " + tag.getRssi() + " dBm");
            }
        }
        port.stopInventory();
        port.sendData(StandInReader.frame(StandInReader.CMD_STOP_INVENTORY, new byte[0]));

        port.closeport();
    }
}
