/*
 * Runs the main activity under Robolectric with a StandInRegister and a LoginApiStandIn for the
 * portal's login calls, and checks what the user sees and what the WebView is told to load. The
 * tests cover the login panel, its stored credentials and how page starts and finishes toggle it.
 * They also cover reloading the last page after recreation, binding a shop, the automatic login at
 * the portal root and the barcode round trip through the capture screen. The last tests look for
 * the USB device the activity's arcus2 field watches for. AsyncTask work runs inline and the main
 * looper is drained with idle, so results are checked synchronously.
 */
package ru.ixtebex.business.ixtebex5.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialDriver;

import example.retailportal.LoginApiStandIn;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import ru.atol.drivers10.service.StandInRegister;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String ROOT = "https://retail-portal.example/";
    private static final String TOKEN_PAGE = "https://retail-portal.example/project12work/rmk/index.php?token_login=";
    /**
     * Built before each test with the login and password it accepts, and stopped after each test.
     */
    private LoginApiStandIn loginApi;

    @Before
    public void startLoginApi() throws Exception {
        loginApi = new LoginApiStandIn("shop", "secret");
        // The background part of every AsyncTask runs on the calling thread, while its
        // post-execute step still waits in the main looper until idle is called.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopLoginApi() {
        loginApi.stop();
    }

    @Test
    public void startShowsLoginPanelAndLoadsPortal() {
        MainActivity activity = Host.start(new StandInRegister()).get();
        WebView webView = Host.webView(activity);
        StringBuilder screen = new StringBuilder("visible:");
        visible(activity.findViewById(R.id.linearLogin), screen);
        // Prints the visible view ids and the loaded URL for the test log; nothing is asserted on
        // the print.
        System.out.println(screen + "\nloaded: " + shadowOf(webView).getLastLoadedUrl());

        // These buttons and the FSRARID field all start hidden.
        for (int id : new int[]{R.id.bTest, R.id.bReq1, R.id.bReq2, R.id.bStart, R.id.bLogin, R.id.bScanBarcode, R.id.etFSRARID})
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        assertTrue(screen.toString().contains(" etLogin ") && screen.toString().contains(" etPassword "));
        assertEquals(ROOT, shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("kkmInterface"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());

        // A start at the token login page hides the login panel and a finish at the root shows it
        // again. A start at the root after the token page leaves the panel visible.
        Host.client(activity).onPageStarted(webView, TOKEN_PAGE + "t", null);
        assertEquals(View.GONE, activity.findViewById(R.id.linearLogin).getVisibility());
        Host.client(activity).onPageFinished(webView, ROOT);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLogin).getVisibility());
        Host.client(activity).onPageStarted(webView, TOKEN_PAGE + "t", null);
        Host.client(activity).onPageStarted(webView, ROOT, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLogin).getVisibility());
    }

    private static void visible(View view, StringBuilder screen) {
        // A hidden view is skipped together with all its children, so the list holds only what the
        // user can see.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.getId() != View.NO_ID) screen.append(' ').append(view.getResources().getResourceEntryName(view.getId()));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) visible(((ViewGroup) view).getChildAt(i), screen);
    }

    @Test
    public void loginPanelStoresCredentialsForTheNextStart() {
        MainActivity activity = Host.start(new StandInRegister()).get();
        // Choosing rbKassa reveals the FSRARID field.
        activity.findViewById(R.id.rbKassa).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.etFSRARID).getVisibility());
        ((EditText) activity.findViewById(R.id.etLogin)).setText("shop");
        ((EditText) activity.findViewById(R.id.etPassword)).setText("p&ss word");
        ((EditText) activity.findViewById(R.id.etFSRARID)).setText("0100");
        activity.findViewById(R.id.bEgLogin).performClick();
        // The form is URL-encoded, so & becomes %26 and the space a plus, and exitid is 0.
        assertEquals("login=shop&password=p%26ss+word&fsrarid=0100&exitid=0", activity.GetAutorizationPostNormString());

        // A new activity in the same test reads the stored values back, including the radio
        // choice.
        MainActivity next = Host.start(new StandInRegister()).get();
        assertEquals("p&ss word", ((EditText) next.findViewById(R.id.etPassword)).getText().toString());
        assertTrue(((RadioButton) next.findViewById(R.id.rbKassa)).isChecked());
        assertEquals(View.VISIBLE, next.findViewById(R.id.etFSRARID).getVisibility());

        ((CheckBox) next.findViewById(R.id.cbStoreAuth)).setChecked(false);
        // With cbStoreAuth unchecked, a login clears the stored values, so the next start shows an
        // empty login with rbService selected.
        next.findViewById(R.id.bEgLogin).performClick();
        MainActivity cleared = Host.start(new StandInRegister()).get();
        assertEquals("", ((EditText) cleared.findViewById(R.id.etLogin)).getText().toString());
        assertTrue(((RadioButton) cleared.findViewById(R.id.rbService)).isChecked());
    }

    @Test
    public void recreatedScreenLoadsItsLastPage() {
        ActivityController<MainActivity> controller = Host.start(new StandInRegister());
        Host.client(controller.get()).onPageStarted(Host.webView(controller.get()), TOKEN_PAGE + "t", null);
        // After recreation the URL from the last page start is loaded, not the root.
        controller.recreate();
        assertEquals(TOKEN_PAGE + "t", shadowOf(Host.webView(controller.get())).getLastLoadedUrl());
    }

    private String navigateToRoot(MainActivity activity) {
        // Asks the client about a root navigation, lets posted work run and returns what was then
        // loaded.
        Host.client(activity).shouldOverrideUrlLoading(Host.webView(activity), Host.request("GET", ROOT));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(Host.webView(activity)).getLastLoadedUrl();
    }

    private String shownText(MainActivity activity) {
        // Error texts are shown as HTML through loadDataWithBaseURL.
        return shadowOf(Host.webView(activity)).getLastLoadDataWithBaseURL().data;
    }

    private void bindShop(MainActivity activity, String password) {
        ((EditText) activity.findViewById(R.id.etLogin)).setText("shop");
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        // bEgPriv binds the shop with the typed login and password.
        activity.findViewById(R.id.bEgPriv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void autoLoginAtPortalRootAfterShopBind() {
        MainActivity activity = Host.start(new StandInRegister()).get();
        // This first navigation happens before any shop is bound.
        navigateToRoot(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLogin).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bEgPriv).getVisibility());
        // Before binding, the root shows the not-bound error, with the login panel and the bind
        // button visible.
        assertEquals("<html><body>Ошибка: Магазин не привязан</body></html>", shownText(activity));

        bindShop(activity, "secret");
        String bound = shadowOf(Host.webView(activity)).getLastLoadedUrl();
        // Binding loads the token login page and hides the login panel.
        assertTrue(bound.startsWith(TOKEN_PAGE));
        assertEquals(View.GONE, activity.findViewById(R.id.linearLogin).getVisibility());

        String loggedIn = navigateToRoot(activity);
        assertTrue(loggedIn.startsWith(TOKEN_PAGE));
        // Each login at the root gets a new token, so the URL differs from the one loaded after
        // binding.
        assertNotEquals(bound, loggedIn);
    }

    @Test
    public void shopBindWithWrongPasswordShowsErrorText() {
        MainActivity activity = Host.start(new StandInRegister()).get();
        bindShop(activity, "wrong");
        assertEquals("<html><body>Ошибка: Неверный логин или пароль</body></html>", shownText(activity));
        // A failed bind shows the error without loading a new URL, so the root stays the last one
        // loaded.
        assertEquals(ROOT, shadowOf(Host.webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void loginWithoutConnectionShowsLoginPanel() {
        MainActivity activity = Host.start(new StandInRegister()).get();
        // With the login service stopped, the root navigation cannot log in, and the panel shows
        // even though a token page had started.
        loginApi.stop();
        Host.client(activity).onPageStarted(Host.webView(activity), TOKEN_PAGE + "t", null);
        navigateToRoot(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLogin).getVisibility());
    }

    @Test
    public void scannedBarcodeReachesThePage() {
        MainActivity activity = Host.start(new StandInRegister()).get();
        activity.findViewById(R.id.fabScan).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The scan button asks the capture screen for autofocus.
        assertTrue(scan.getBooleanExtra("AutoFocus", false));

        ActivityController<BarcodeCaptureActivity> scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan).setup();
        Barcode barcode = new Barcode();
        barcode.rawValue = barcode.displayValue = "4601234567890";
        SparseArray<Barcode> detected = new SparseArray<>();
        detected.put(0, barcode);
        // Calls the processor directly with one detected barcode, as the detector would.
        scanner.get().receiveDetections(new Detector.Detections<>(detected, new Frame.Metadata(), true));
        ShadowActivity shadowScanner = shadowOf(scanner.get());
        assertTrue(scanner.get().isFinishing());
        // The capture screen finished itself with SUCCESS on the first frame that held a barcode.
        assertEquals(CommonStatusCodes.SUCCESS, shadowScanner.getResultCode());
        // Destroying the scanner releases its camera source before the result is delivered.
        scanner.destroy();

        // Hands the capture screen's result back to the main activity, which calls ScanedBarcode
        // in the page with the barcode value and shows it in a toast.
        shadowOf(activity).receiveResult(scan, shadowScanner.getResultCode(), shadowScanner.getResultIntent());
        assertEquals("ScanedBarcode(\"4601234567890\");", shadowOf(Host.webView(activity)).getLastEvaluatedJavascript());
        assertEquals("4601234567890", ShadowToast.getTextOfLatestToast());
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the object's own class, so each name must be declared
        // there, not inherited.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static UsbSerialDriver terminalAfterAttaching(int vendorId, int productId) throws Exception {
        MainActivity activity = Host.start(new StandInRegister()).get();
        // Only the vendor and product ids differ between the devices these tests attach.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 2, 0, 0, null, null, "1.0",
                new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) { return "1"; }
                });
        // true grants the app permission for the device.
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        // Arcus2 looks every second
        Thread.sleep(2500);
        // Reads the private chain activity.arcus2.arcus2Serial.usbSerialDriver, which is null when
        // no driver was chosen for the attached device.
        return (UsbSerialDriver) field(field(field(activity, "arcus2"), "arcus2Serial"), "usbSerialDriver");
    }

    @Test
    public void arcusTerminalIsFoundOnTheUsbBus() throws Exception {
        UsbSerialDriver driver = terminalAfterAttaching(0x079b, 0x0028);
        // The matching device is driven as a CDC ACM serial port.
        assertTrue(driver instanceof CdcAcmSerialDriver);
        assertEquals(0x0028, driver.getDevice().getProductId());
    }

    @Test
    public void otherUsbDevicesAreNotTakenForTheTerminal() throws Exception {
        // Other vendor and product ids leave the driver unset.
        assertNull(terminalAfterAttaching(0x0403, 0x6001));
    }
}
