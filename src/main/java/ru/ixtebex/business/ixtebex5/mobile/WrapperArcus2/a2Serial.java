/*
 * Finds the serial driver for one USB vendor and product pair by probing with a custom table that
 * maps that pair to the CDC ACM driver. Each update() call replaces the held driver.
 */
package ru.ixtebex.business.ixtebex5.mobile.WrapperArcus2;

import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.util.List;

public class a2Serial {
    private UsbManager usbManager;
    private UsbSerialDriver usbSerialDriver;
    private UsbSerialProber prober;


    public a2Serial(UsbManager usbManager) {
        this.usbManager = usbManager;

        ProbeTable customTable = new ProbeTable();
        customTable.addProduct(0x079b, 0x0028, CdcAcmSerialDriver.class); // Arcus 2 device

        prober = new UsbSerialProber(customTable);
    }

    public void update() {
        List<UsbSerialDriver> availableDrivers = prober.findAllDrivers(usbManager);

        // If several devices match, only the first one in the prober's list is kept. If none
        // match, the field is reset to null, so its users must check for null.
        usbSerialDriver = availableDrivers.isEmpty() ? null: availableDrivers.get(0);
    }
}
