package ru.ixtebex.business.ixtebex5.mobile;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.atol.drivers10.service.IFptrService;
import ru.ixtebex.business.ixtebex5.mobile.Atol.AtolKKMInterface;
import ru.ixtebex.business.ixtebex5.mobile.Atol.FptrServiceRequest;
import ru.ixtebex.business.ixtebex5.mobile.Atol.HttpRequestResult;
import ru.ixtebex.business.ixtebex5.mobile.WrapperArcus2.Arcus2;
import ru.ixtebex.business.ixtebex5.mobile.inject.WriteHandlingWebResourceRequest;
import ru.ixtebex.business.ixtebex5.mobile.inject.WriteHandlingWebViewClient;

public class MainActivity extends AppCompatActivity {

    /**
     * UUID from the most recent local request that carried a JSON body; it becomes the
     * atolRequests key for the job that request starts, and each such request overwrites it.
     */
    String LastStrUID = "";

    private LinearLayout linearLogin;
    private LinearLayout linearButtons;
    private WebView mMainView;
    private FloatingActionButton fabScanBarcode;
    private FloatingActionButton fabScanBarcode2;
    private Toolbar toolbar;


    private SharedPreferences sharedPref;
    private EditText etLogin;
    private EditText etPassword;
    private EditText etFSRARID;
    private TextView tv1;
    private TextView tv2;
    private TextView tv3;
    private Button bReq1;
    private Button bReq2;
    private Button bEgLogin;
    private Button bEgPriv;
    private Button bLogin;
    private Button bTest;
    private Button bStart;
    private Button bScanBarcode;
    private CheckBox cbStore;
    private RadioButton rbKassa;
    private RadioButton rbService;
    private RadioGroup rgLogin;

    /**
     * USB device wrapper built in onCreate from the system UsbManager, with this activity
     * registered as its callback object.
     */
    private Arcus2 arcus2;
    // -----------------------------------------------------------------------------------------------


    private SharedPreferences.Editor sharedPrefEditor;

    /**
     * Every AsyncHttpTask replaces this with a fresh instance in its background thread, so
     * overlapping tasks share this one field.
     */
    private EgHttpRequest egHttpRequest;

    /**
     * Keys are the UUIDs the page sends and values are Runnable jobs, each started on its own
     * thread. This class adds entries but never removes them, so finished results stay available
     * to later polls.
     */
    private Map<String,FptrServiceRequest> atolRequests = new HashMap<String,FptrServiceRequest>();// Таблица с номерами запросов к Атол
    // -----------------------------------------------------------------------------------------------


    // ============================================ Переменные для работы с Атол =====================
    private AtolKKMInterface atolKKMInterface = null;

    /**
     * Set when the driver service connects and set to null on disconnect; each job in atolRequests
     * is given whatever value this holds at the moment the job is created.
     */
    private IFptrService fptrServiceBinder;




    // -----------------------------------------------------------------------------------------------

    private String strStartString = "https://retail-portal.example/project12work/rmk/index.php?token_login=YOUR_LOGIN_TOKEN";

    // Переменные для хранения сурс-адресов методов на реальном сервере
    private String strAutorizationKassaReq = "https://retail-portal.example/project12work/rmk/index.php";  // Метод авторизиации для работы с ККТ
    private String strAutorizationServReq = "https://retail-portal.example/project12work/index.php";  // Метод авторизиации для работы с apiEval
    private String strInitPage = "https://retail-portal.example/";  // Исходная загружаемая страница

   // Тестовый токен для тестового аккаунта
    private String strTestPage = "http://retail-portal.example/project12work/rmk/index.php?token_login=YOUR_TEST_LOGIN_TOKEN";

    /**
     * ShowResultRequest compares by reference, so AsyncHttpTask must be handed this field itself,
     * not an equal string, for the login branch to run.
     */
    private String strLoginReq = "https://retail-portal.example/projectbeta/evotor/api1/login/index.php";

    private String strAutorizationReq = "https://retail-portal.example/projectbeta/evotor/api1/authorization/index.php";

    /**
     * Posted with the JSON credentials by the bEgPriv button; a 200 reply is handled like a login
     * reply and loads the returned token URL.
     */
    private String strShopbindReq = "https://retail-portal.example/projectbeta/evotor/api1/shopbind/index.php";


    // -----------------------------------------------------------------------------------------------
    private String strLastUrl = "";
    /**
     * Read from the settingAtol preference in onCreate; in this class it is only logged.
     */
    private String strSettingAtol = "";

    /**
     * Final alias of this activity so anonymous listeners and clients can pass it to Toast as the
     * context.
     */
    final Activity activity = this;

    JSONObject joTemp = null;
    JSONObject joDeviceInfo = null;
    JSONObject joDeviceStatus = null;
    JSONObject joShiftStatus = null;
    JSONObject joResult = null;
    String strDeviceInfo = "";
    String strDeviceStatus = "";
    String strShiftStatus = "";
    private String strResultDeviceInfo = "";
    private String strResultShiftStatus = "";
    private String strResultFnStatus = "";




    /**
     * Keeps the URL of the last started page load so onCreate can reopen it after the activity is
     * recreated, for example on rotation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("lastUrl", strLastUrl);

    }
    /**
     * Builds the screen in order: bind the driver service, find views, apply default visibility,
     * restore stored fields, configure the WebView and its clients, attach button listeners, then
     * load either the saved URL or the start page.
     */
    @SuppressLint("WrongViewCast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Log.w("TestStartActivity", "On Create");

        // Explicit intent by action and package; BIND_AUTO_CREATE starts the service if needed.
        // The binder arrives later in serviceConnection, so until then atolKKMInterface is null
        // and local driver calls get 503.
        Intent intent = new Intent();
        intent.setAction("ru.atol.drivers10.service.SERVICE");
        intent.setPackage("ru.atol.drivers10.service");
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        mMainView = findViewById(R.id.mainView);

        toolbar = findViewById(R.id.tool_bar);


        getSupportActionBar().hide();

        bReq1 = findViewById(R.id.bReq1);
        bReq2 = findViewById(R.id.bReq2);

        bLogin = findViewById(R.id.bLogin);
        bStart = findViewById(R.id.bStart);
        bTest = findViewById(R.id.bTest);
        fabScanBarcode = findViewById(R.id.fabScan);
        fabScanBarcode2 = findViewById(R.id.fabScan2);
        bScanBarcode = findViewById(R.id.bScanBarcode);

        bEgLogin = findViewById(R.id.bEgLogin);
        bEgPriv = findViewById(R.id.bEgPriv);

        etLogin = findViewById(R.id.etLogin);
        etPassword = findViewById(R.id.etPassword);
        etFSRARID = findViewById(R.id.etFSRARID);
        tv1 = findViewById(R.id.textView);
            tv2 = findViewById(R.id.textView2);
            tv3 = findViewById(R.id.textView3);


        linearLogin = findViewById(R.id.linearLogin);
        linearButtons = findViewById(R.id.linearButtons);

        rbKassa = findViewById(R.id.rbKassa);
        rbService = findViewById(R.id.rbService);
        rgLogin = findViewById(R.id.rgLogin);

        cbStore = findViewById(R.id.cbStoreAuth);

        // Service mode is the default. The FSRARID field and its label appear only in kassa mode,
        // matching the radio listener attached further down.
        rgLogin.check(R.id.rbService);
        tv3.setVisibility(View.GONE);
        etFSRARID.setVisibility(View.GONE);

        bReq1.setVisibility(View.GONE);
        bReq2.setVisibility(View.GONE);

        bLogin.setVisibility(View.GONE);
        bStart.setVisibility(View.GONE);
        bTest.setVisibility(View.GONE);
        bScanBarcode.setVisibility(View.GONE);
        bEgPriv.setVisibility(View.GONE);
        fabScanBarcode.hide();
        cbStore.setChecked(true);

        // Создаем класс работы с USB-устройством Arcus2 и устанавливаем обратную связь
        arcus2 = new Arcus2((UsbManager) getSystemService(Context.USB_SERVICE));
        arcus2.setCallbackObject(this);

        sharedPref = this.getPreferences(MODE_PRIVATE);
        sharedPrefEditor = sharedPref.edit();

        // Fields are restored only when store was saved as true. service defaults to true, so
        // kassa mode is picked only when it was explicitly saved as false, and the FSRARID field
        // is then shown by hand because the radio listener is not attached yet.
        if(sharedPref.getBoolean("store", false) == true) {
                etLogin.setText(sharedPref.getString("login", ""));
                etPassword.setText(sharedPref.getString("password", ""));
                etFSRARID.setText(sharedPref.getString("fsrarid", ""));
                if (sharedPref.getBoolean("service", true) == false) {
                    rgLogin.check(R.id.rbKassa);
                    tv3.setVisibility(View.VISIBLE);
                    etFSRARID.setVisibility(View.VISIBLE);
                }
            cbStore.setChecked(true);
        }


        strSettingAtol = sharedPref.getString("settingAtol", "");
        Log.w("DEVICE_SETTINGS", strSettingAtol);

        // The settings must be in place before the first load at the end of onCreate.
        SetupMainViewParams(mMainView);

        // Messages containing Mixed Content are dropped and the rest go to the debug log;
        // returning true in both cases marks each message as handled.
        mMainView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if(consoleMessage.message().indexOf("Mixed Content") >= 0) return true;
                Log.d("WebChromeClient", consoleMessage.message() + " -- From line "
                        + consoleMessage.lineNumber() + " of "
                        + consoleMessage.sourceId());
                return true;
            }
        });


        // The subclass passes WriteHandlingWebResourceRequest objects to shouldInterceptRequest2,
        // and their getAjaxData supplies the request bodies parsed below.
        mMainView.setWebViewClient(new WriteHandlingWebViewClient(mMainView) {

            // Every certificate error cancels the load and is logged; no path lets the load
            // proceed.
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError err) {
                handler.cancel();
                Log.d("ssl_error", err.toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {



                Log.w("LocalRequest", "MainActivity onPageFinished");
                Log.w("LocalRequest", "onPageFinished try2: " + url);
                // The superclass runs first. Pages that ShowSimpleText loads arrive here as
                // about:blank because no base URL is given, and they return before the panel logic
                // so that showing text does not trigger it again.
                super.onPageFinished(view, url);
                // определить как работает кнопка назад
                if(url.compareTo("about:blank") == 0) return;

                // strAdd lets the host test cover both forms: for a URL ending in a slash, strAdd
                // is the slash, so the compared suffix is the host plus slash; otherwise it is the
                // bare host.
                String strAdd = "";
                if(url.endsWith("/")) strAdd = "/";

                // On any index.php page, page script looks up the login form by id.
                // evaluateJavascript hands back the JSON text null when getElementById finds
                // nothing, so the native panel shows and the page is blanked only when that form
                // exists.
                if(url.endsWith("/index.php")) {
                    mMainView.evaluateJavascript("(function() { return document.getElementById('login_f'); })();", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            if(s.equals("null") == false) {
                                linearLogin.setVisibility(View.VISIBLE);
                                fabScanBarcode.hide();
                                ShowSimpleText(" ");
                            }
                        }
                    });
                }else if (url.endsWith("ритейл-портал.example"+strAdd)|| url.endsWith("retail-portal.example"+strAdd)){
                    // A bare portal root also shows the panel; onPageStarted has already stopped
                    // that load and blanked the view.
                    linearLogin.setVisibility(View.VISIBLE);
                    fabScanBarcode.hide();
                    ShowSimpleText("");
                }else{
                    // Any other page hides the login panel and the scan button.
                    linearLogin.setVisibility(View.GONE);
                    fabScanBarcode.hide();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.w("LocalRequest", "MainActivity onPageStarted");
                // Records every started URL, including about:blank, for onSaveInstanceState.
                strLastUrl = url;
                Log.w("LocalRequest", url);
                // Blank pages from ShowSimpleText go straight to the superclass so their own start
                // does not rerun the host check.
                if(url.compareTo("about:blank") == 0)
                {
                    super.onPageStarted(view, url, favicon);
                    return;
                }
                String strAdd = "";
                if(url.endsWith("/")) strAdd = "/";

                // Loading the portal root itself is replaced by the native login panel over an
                // empty page.
                if(url.endsWith("ритейл-портал.example"+strAdd)|| url.endsWith("retail-portal.example"+strAdd)){
                    linearLogin.setVisibility(View.VISIBLE);
                    fabScanBarcode.hide();
                    // The load is stopped before ShowSimpleText replaces the content, and super is
                    // not called for this URL.
                    view.stopLoading();
                    ShowSimpleText("");
                }else{
                    linearLogin.setVisibility(View.GONE);
                    fabScanBarcode.hide();
                    super.onPageStarted(view, url, favicon);
                }
            }

            // A link to the portal root starts the login request in the background. Returning
            // false still lets the WebView navigate there, and onPageStarted then stops that load
            // and shows the panel.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.w("LocalRequest", "MainActivity shouldOverrideUrlLoading");
                String url = request.getUrl().toString();
                String strAdd = "";
                if(url.endsWith("/")) strAdd = "/";
                Log.w("LocalRequest", "shouldOverrideUrlLoading try: " + request.getUrl().toString());

                if(url.endsWith("ритейл-портал.example"+strAdd)|| url.endsWith("retail-portal.example"+strAdd)){
                    // Passes the strLoginReq field itself so the reference check in
                    // ShowResultRequest picks the login branch; the empty second argument is the
                    // post body.
                    new AsyncHttpTask().execute(strLoginReq, "");
                    return false;
                }

                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest2 (WebView view, WriteHandlingWebResourceRequest request) throws JSONException {

                String url = request.getUrl().toString();
                String jsonData = "";

                if(url.indexOf("127.0.0.1") < 0) return null;

                // Preflight OPTIONS requests get 201 before the driver check, so they succeed even
                // while the service is still unbound.
                if (request.getMethod().equals("OPTIONS"))
                    return HttpRequestResult.CreateWebResourceResponse(request, 201, "Created");

                // atolKKMInterface is created only in onServiceConnected; until then every other
                // local call gets 503.
                if (atolKKMInterface == null) return HttpRequestResult.CreateWebResourceResponse(request, 503, "Service Unavailable");

                // The path checks run in this order and the first match wins; a URL containing
                // both /print/ and requests/, for example, is handled as print.
                if (url.indexOf("/processJson/") >= 0){
                    jsonData = request.getAjaxData();
                    Log.w("JCJSRequest", "processJson: jsonData: " + jsonData);

                    // The driver call finishes before the response is built, and its text becomes
                    // the 200 response body.
                    String reqResult = atolKKMInterface.processJson(jsonData);

                    Log.w("JCJSRequest", "processJson: reqResult1: " + reqResult);
                    return HttpRequestResult.CreateWebResourceResponse(request, 200, "OK", reqResult);
                }

                if (url.indexOf("/print/") >= 0){
                    jsonData = request.getAjaxData();
                    Log.w("JCJSRequest", "print: jsonData: " + jsonData);
                    String reqResult = atolKKMInterface.print(jsonData);
                    Log.w("JCJSRequest", "print: reqResult: " + reqResult);
                    return HttpRequestResult.CreateWebResourceResponse(request, 200, "OK", reqResult);
                }


                // closeSession and kkmdata read no body; the URL segment alone selects them.
                if (url.indexOf("/closeSession/") >= 0){
                    String reqResult = atolKKMInterface.closeSession();

                    Log.w("JCJSRequest", "closeSession: reqResult: " + reqResult);
                    return HttpRequestResult.CreateWebResourceResponse(request, 200, "OK", reqResult);
                }


                if (url.indexOf("/openSession/") >= 0){
                    jsonData = request.getAjaxData();
                    Log.w("JCJSRequest", "openSession: jsonData: " + jsonData);
                    String reqResult = atolKKMInterface.openSession(jsonData);
                    Log.w("JCJSRequest", "openSession: reqResult: " + reqResult);
                    return HttpRequestResult.CreateWebResourceResponse(request, 200, "OK", reqResult);
                }

                if (url.indexOf("/kkmdata/") >= 0){
                    String reqResult = atolKKMInterface.kkmData();

                    Log.w("JCJSRequest", "kkmdata: reqResult1: " + reqResult);
                    return HttpRequestResult.CreateWebResourceResponse(request, 200, "OK", reqResult);
                }

                if (url.indexOf("/xreport/") >= 0){
                    jsonData = request.getAjaxData();
                    Log.w("JCJSRequest", "xreport: jsonData: " + jsonData);
                    String reqResult = atolKKMInterface.xReport(jsonData);
                    Log.w("JCJSRequest", "xreport: reqResult: " + reqResult);
                    return HttpRequestResult.CreateWebResourceResponse(request, 200, "OK", reqResult);
                }


                // /kkm/ is only logged; control falls through to the requests/ check and, failing
                // that, to the branch that starts a job.
                if (url.indexOf("/kkm/") >= 0){
                    Log.w("JCJSRequest", "url: " + request.getUrl().toString());
                }
                if (url.indexOf("requests/") >= 0){
                    // 9 is the length of requests/, so the ID runs from just after that segment up
                    // to the first question mark: a URL ending in requests/ab12?t=1 gives ab12.
                    // The URL must contain a question mark after the ID, or substring throws.
                    String strUID = url.substring(url.indexOf("requests/") + 9, url.indexOf("?"));
                    // An unknown ID is answered with 409 instead of the in-progress marker that
                    // getAtolResultByID would give it.
                    if (atolRequests.get(strUID) == null) {
                        // Передан неверный ID запроса
                        return HttpRequestResult.CreateWebResourceResponse(request, 409, "Conflict");
                    }

                    // Reads the job's current result without waiting for its thread.
                    String strResponce = getAtolResultByID(strUID);

                    // While the job is unfinished, its in-progress marker string is passed through
                    // unchanged with status 200.
                    if(strResponce.equals(FptrServiceRequest.inProgressString)){
                        return HttpRequestResult.CreateWebResourceResponse(request, 200, "OK", strResponce);
                    }

                    // A finished result must be JSON with a data entry and a result object holding
                    // description and error.
                    JSONObject joResult = new JSONObject(strResponce);

                    JSONObject joData = null;
                    String strData = "";

                    // data may be an object or an array, and both are serialised back to text; any
                    // other type leaves strData empty.
                    if ((joResult.get("data") instanceof JSONObject)){
                        joData = joResult.getJSONObject("data");
                        strData = joData.toString();
                    }else if ((joResult.get("data") instanceof JSONArray)){
                        JSONArray jaArray = joResult.getJSONArray("data");
                        strData = jaArray.toString();
                    }

                    JSONObject joResultObj = joResult.getJSONObject("result");

                    String strUIDResult = "";
                    String strDescription = joResultObj.getString("description");
                    String strErrorCode = joResultObj.getString("error");

                    // Error 0 builds a ready entry that embeds data as raw JSON; any other code
                    // builds an error entry with a null result. Only the description is quoted, so
                    // the reply is valid JSON only when data was an object or array and the error
                    // is numeric. For example, error 0 with empty object data gives results
                    // holding result {}, errorCode 0 and status ready.
                    if(strErrorCode.equals("0")){
                        strUIDResult = "{\"results\":[{\"result\":"+strData+",\"errorDescription\":"+JSONObject.quote(strDescription)+",\"errorCode\":"+strErrorCode+",\"status\":\"ready\"}]}";
                    }else{
                        strUIDResult = "{\"results\":[{\"result\":null,\"errorDescription\":"+JSONObject.quote(strDescription)+",\"errorCode\":"+strErrorCode+",\"status\":\"error\"}]}";
                    }

                    return HttpRequestResult.CreateWebResourceResponse(request, 200, "OK", strUIDResult);

                }else{

                    // Any other local request with a body starts a new driver job. The body must
                    // be JSON with a uuid string and a request array.
                    if (request.hasAjaxData()){
                        jsonData = request.getAjaxData();
                        Log.w("LocalRequest1", "hasAjaxData: jsonDat3: " + jsonData);

                        JSONObject jsnobj = new JSONObject(jsonData);
                        LastStrUID = jsnobj.getString("uuid");
                        Log.w("LocalRequestUID", "jsonData:" + jsonData );

                        // Only element 0 of request is sent to the job; any further elements are
                        // ignored.
                        JSONObject jsnobj2 = (JSONObject) jsnobj.getJSONArray("request").get(0);
                        String resRequest = jsnobj2.toString();






                        Log.w("ServerRequest", "JsonReq: " + jsonData );

                        Log.w("LocalRequest", "hasAjaxData, jsonData: " + jsonData);
                        // An empty uuid starts nothing but still gets 201. A repeated uuid
                        // replaces the old entry and starts another job, so later polls see the
                        // newer job's result.
                        if(LastStrUID.length() > 0) {
                            atolRequests.put(LastStrUID, new FptrServiceRequest(fptrServiceBinder, resRequest));
                            // Each job gets its own plain thread, with nothing here joining or
                            // limiting them; results are read later through getAtolResultByID.
                            Thread childThread = new Thread(atolRequests.get(LastStrUID));
                            childThread.start();
                        }

                    }else{
                        Log.w("LocalRequest", "No ajax data: " + request.getUrl().toString());
                    }
                    // 201 is returned at once whether or not a job started; the page learns the
                    // outcome by polling requests/ with its uuid.
                    return HttpRequestResult.CreateWebResourceResponse(request, 201, "Created");
                }
            }


            // Errors for any URL containing home are ignored; the rest are logged and shown in a
            // short toast with the description and URL.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.w("LocalRequest", "MainActivity onReceivedError1");
                if(failingUrl.indexOf("home")>=0) return;
                Log.w("LocalRequest", "Error : " + failingUrl + " " + description);
                Toast.makeText(activity, description + " " + failingUrl, Toast.LENGTH_SHORT).show();
            }

            @TargetApi(android.os.Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                Log.w("LocalRequest", "MainActivity onReceivedError2");
                // Redirect to deprecated method, so you can use it in all SDK versions
                onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
            }

        });


        // Shows the FSRARID field and its label only in kassa mode. The checks made in onCreate
        // happen before this listener is attached, which is why the restore step sets the same
        // visibility by hand.
        RadioGroup.OnCheckedChangeListener checkedLoginSelect = new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbKassa) {
                    tv3.setVisibility(View.VISIBLE);
                    etFSRARID.setVisibility(View.VISIBLE);
                } else if (checkedId == R.id.rbService) {
                    tv3.setVisibility(View.GONE);
                    etFSRARID.setVisibility(View.GONE);
                }
            }
        };
        rgLogin.setOnCheckedChangeListener(checkedLoginSelect);

        // Opens BarcodeCaptureActivity with autofocus on and flash off; request code 9001 is the
        // value onActivityResult matches to deliver the scan.
        View.OnClickListener listenerfabScanBarcode = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), BarcodeCaptureActivity.class);
                intent.putExtra("AutoFocus", true);
                intent.putExtra("UseFlash", false);

                startActivityForResult(intent, 9001);

            }
        };


        // Only fabScanBarcode is wired to the scanner; the second button is hidden and gets no
        // listener.
        fabScanBarcode2.hide();
        fabScanBarcode.setOnClickListener(listenerfabScanBarcode);








        // ============================================ События кнопок ================================
        // -----------------------------------------------------------------------------------------------
        View.OnClickListener listenerScanBarcode = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        };
        // Fetches a script file through AsyncHttpTask; its URL matches none of the known fields,
        // so ShowResultRequest prints the status and raw response.
        View.OnClickListener listenerTest = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                        new AsyncHttpTask().execute(
                        "http://retail-portal.example/projectbeta/m.retail/js/index.js?1547384530",
                        ""
                        );
            }
        };



        View.OnClickListener listenerReq1 = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMainView.loadUrl("https://retail-site.example/");
            }
        };
        View.OnClickListener listenerReq2 = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                                mMainView.loadUrl("http://retail-site.example/");
            }
        };
        View.OnClickListener listenerLogin = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        };

        // Saves or clears the stored fields according to the store checkbox, then posts
        // form-encoded credentials inside the WebView to the kassa or service endpoint.
        View.OnClickListener listenerEgLogin = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The current mode is saved as service true or false so the next onCreate can
                // restore the radio choice.
                if(cbStore.isChecked()){
                    String strLogin = etLogin.getText().toString();
                    String strPassword = etPassword.getText().toString();
                    String strFSRARID = etFSRARID.getText().toString();

                    sharedPrefEditor.putString("login", strLogin);
                    sharedPrefEditor.putString("password", strPassword);
                    sharedPrefEditor.putString("fsrarid", strFSRARID);
                    sharedPrefEditor.putBoolean("service", rgLogin.getCheckedRadioButtonId() == R.id.rbService);
                    sharedPrefEditor.putBoolean("store", cbStore.isChecked());

                    // commit writes synchronously, so the preferences are on disk before the post
                    // below starts.
                    sharedPrefEditor.commit();
                }else{
                    // An unchecked box wipes the saved values and resets the mode to service, so
                    // the next start shows empty fields in service mode.
                    sharedPrefEditor.putString("login", "");
                    sharedPrefEditor.putString("password", "");
                    sharedPrefEditor.putString("fsrarid", "");
                    sharedPrefEditor.putBoolean("service", true);
                    sharedPrefEditor.putBoolean("store", false);

                    sharedPrefEditor.commit();
                }


                // postUrl sends the body as an ordinary form POST from the WebView, so the
                // response page loads in the view itself rather than through AsyncHttpTask.
                if(rgLogin.getCheckedRadioButtonId() == R.id.rbKassa) {
                    mMainView.postUrl(strAutorizationKassaReq, GetAutorizationPostNormString().getBytes());
                }else{
                    mMainView.postUrl(strAutorizationServReq, GetAutorizationPostNormString().getBytes());
                }

            }
        };

        // Sends the JSON credentials to the shop-binding endpoint in the background; a 200 reply
        // then loads the token URL through OnLogin.
        View.OnClickListener listenerEgPriv = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                new AsyncHttpTask().execute(strShopbindReq, GetAutorizationPostString());
            }
        };

        View.OnClickListener listenerStart = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    mMainView.loadUrl("http://retail-portal.example/project12work/evotor/api/test.html");
            }
        };
        // -----------------------------------------------------------------------------------------------


        // - Установка соответствующих действий на кнопки ------------------------------------------------
        bTest.setOnClickListener(listenerTest);

        bEgLogin.setOnClickListener(listenerEgLogin);
        bEgPriv.setOnClickListener(listenerEgPriv);

        bReq1.setOnClickListener(listenerReq1);
        bReq2.setOnClickListener(listenerReq2);

        bLogin.setOnClickListener(listenerLogin);
        bStart.setOnClickListener(listenerStart);
        bScanBarcode.setOnClickListener(listenerScanBarcode);
        // -----------------------------------------------------------------------------------------------

        if(savedInstanceState != null){
            // A recreated activity reopens the URL recorded by onPageStarted instead of the start
            // page.
            String strSavedUrl = savedInstanceState.getString("lastUrl");
            mMainView.loadUrl(strSavedUrl);
        }else{
            mMainView.loadUrl(strInitPage);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes back in the web view while it has history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mMainView.canGoBack()) {
            mMainView.goBack();
            return true;
        }
        // Without WebView history the key goes to the normal activity handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds a form-encoded body from the three fields, each percent-encoded as UTF-8, with exitid
     * fixed at 0. Login a b with password p&q and an empty FSRARID gives
     * login=a+b&password=p%26q&fsrarid=&exitid=0.
     */
    public String GetAutorizationPostNormString(){
        String strLogin = etLogin.getText().toString();
        String strPassword = etPassword.getText().toString();
        String strFSRARID = etFSRARID.getText().toString();
        try {
            strLogin = URLEncoder.encode(strLogin, "UTF-8");
            strPassword = URLEncoder.encode(strPassword, "UTF-8");
            strFSRARID = URLEncoder.encode(strFSRARID, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this branch is not expected to run; if it did, any
            // values not yet encoded would be sent as typed.
            e.printStackTrace();
        }
        String strPost = "login="+strLogin+"&password="+strPassword+"&fsrarid="+strFSRARID+"&exitid="+"0";
        return strPost;
    }


    /**
     * Returns the same credentials as a JSON object with konturType fixed at 1, or an empty string
     * if building it fails; JSONObject escapes the values.
     */
    public String GetAutorizationPostString(){
        String strLogin = etLogin.getText().toString();
        String strPassword = etPassword.getText().toString();
        String strFSRARID = etFSRARID.getText().toString();

        JSONObject obj = new JSONObject();
        String strPost = "";
        try {
            obj.put("login", strLogin);
            obj.put("password", strPassword);
            obj.put("fsrarid", strFSRARID);
            obj.put("konturType", "1");
            strPost = obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return strPost;
    }


    /**
     * Wraps the text in a bare HTML body without escaping, so any markup in it is rendered. The
     * null base URL makes the page about:blank, which the page hooks skip.
     */
    public void ShowSimpleText(String strText){
        String strResult = "<html><body>" + strText + "</body></html>";
        mMainView.loadDataWithBaseURL(null, strResult, "text/html", "utf-8", null);
    }

    /**
     * Expects a JSON reply with an ErrorText field; a reply that cannot be parsed or lacks that
     * field shows a fixed generic message instead.
     */
    public void ShowErrorResult(String strResponce){
        try {
            JSONObject reader = new JSONObject(strResponce);
            ShowSimpleText("Ошибка: " + reader.getString("ErrorText"));
        } catch (JSONException e) {
            e.printStackTrace();
            ShowSimpleText("Ошибка в обработке полученных от сервера ТОРГСЕРВИС данных.");
        }
    }


    /**
     * Navigates the WebView to the token_login value of the reply; a reply without it shows the
     * generic error page.
     */
    public void OnLogin(String strResponce){
        try {
            JSONObject reader = new JSONObject(strResponce);
            mMainView.loadUrl(reader.getString("token_login"));
        } catch (JSONException e) {
            ShowSimpleText("Ошибка в обработке полученных от сервера ТОРГСЕРВИС данных.");
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 9001) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    Toast.makeText(activity, barcode.displayValue, Toast.LENGTH_SHORT).show();
                    // The display value is toasted, while the raw value is passed to the page's
                    // ScanedBarcode function. JSONObject.quote adds the quotes and escapes, so the
                    // value arrives as one string argument.
                    mMainView.evaluateJavascript("ScanedBarcode(" + JSONObject.quote(barcode.rawValue) + ");", null);
                }
            }
        } else super.onActivityResult(requestCode, resultCode, data);
    }






    /**
     * Routes AsyncHttpTask results by the URL field that was requested. A 405 from any URL is
     * reported as a connection error before the URL is checked.
     */
    public void ShowResultRequest(String strUrl, int iResponce, String strResponce){
        if(iResponce==405){
            ShowSimpleText("Ошибка соединения с сервисом ЭВОТОР");
            linearLogin.setVisibility(View.GONE);
            return;
        }

        // == compares references, so this matches only when the task was started with this very
        // field, as shouldOverrideUrlLoading does; an equal string built elsewhere falls through
        // to the generic display.
        if(strUrl == strLoginReq){
            if(iResponce==200){
                OnLogin(strResponce);
                linearLogin.setVisibility(View.GONE);
            }else{
                // A failed login shows the native panel with both login buttons and the server's
                // error text.
                linearLogin.setVisibility(View.VISIBLE);
                bEgLogin.setVisibility(View.VISIBLE);
                bEgPriv.setVisibility(View.VISIBLE);
                ShowErrorResult(strResponce);
            }
            return;
        }

        if(strUrl == strAutorizationReq){
            if(iResponce==200){
                bStart.setVisibility(View.GONE);
                bLogin.setVisibility(View.GONE);
                bTest.setVisibility(View.GONE);
                bReq1.setVisibility(View.GONE);
                linearLogin.setVisibility(View.GONE);
            }else{
                ShowErrorResult(strResponce);
            }
            return;
        }

        // The shop-binding reply follows the login path: 200 hides the panel and loads the token
        // URL.
        if(strUrl == strShopbindReq){
            if(iResponce==200){
                linearLogin.setVisibility(View.GONE);
                OnLogin(strResponce);
            }else{
                ShowErrorResult(strResponce);
            }
            return;
        }

        strResponce = strResponce.replace("\\u", "&#x");
        strResponce = strUrl + "<br />Код ответа: "+String.valueOf(iResponce) + "<br />" + strResponce;
        ShowSimpleText(strResponce);
    }



    /**
     * Runs one EgHttpRequest off the UI thread with the URL and post body as parameters. The URL
     * is kept as the same String reference so ShowResultRequest can match it.
     */
    class AsyncHttpTask extends AsyncTask<String, Integer, Integer> {

        boolean bRequestResult;
        private int iResponce = 0;
        private String strResponce = "";
        private String strUrl = "";
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request and replaces the page with a progress line.
            ShowSimpleText("Запрос к сервису ТОРГСЕРВИС");
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Both parameters are required; every caller in this class passes two values.
            strUrl = params[0];
            String strPost = params[1];

            egHttpRequest = new EgHttpRequest();
            // DoRequest's boolean decides success; the status code and body are copied from the
            // request object's fields right after it returns.
            bRequestResult = egHttpRequest.DoRequest(strUrl, strPost);
            iResponce = egHttpRequest.iResponce;
            strResponce = egHttpRequest.strResponce;

            // The returned Integer is the status on success and 0 on failure, but onPostExecute
            // ignores it and uses the copied fields instead.
            if (bRequestResult) {
                Log.w("AUTH_RET", String.valueOf(egHttpRequest.iResponce));
                return egHttpRequest.iResponce;
            } else {
                Log.w("AUTH_RET", String.valueOf(egHttpRequest.iResponce));
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The status line is shown first, and ShowResultRequest then usually replaces it with
            // its own page.
            if(bRequestResult){
                ShowSimpleText("Запрос к сервису ТОРГСЕРВИС. Запрос выполнен");
            }else{
                ShowSimpleText("Запрос к сервису ТОРГСЕРВИС. Неудача, проверьте соединение с интернет");
            }
            ShowResultRequest(strUrl, iResponce, strResponce);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the bindService call in onCreate, once per activity instance.
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.w("TestRotateActivity", "On Pause");
    }

    /**
     * Метод вызывается после старта, или возвращения на активити.
     * Например, возвращение с помощью кнопки "назад", кнопки "домой", окна недавних задач и тд.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.w("TestRotateActivity", "On Resume");
    }

    /**
     * Enables script and DOM storage for the portal, sets a fixed user agent, forbids mixed
     * content, file-URL cross access and script-opened windows, and turns off zoom and scrollbars.
     */
    private void SetupMainViewParams(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.getSettings().setUserAgentString("Android WebView");
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setDomStorageEnabled(true);
        // clearCache(true) also removes disk-cached files, so each onCreate fetches the portal's
        // resources again.
        webView.clearCache(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
    }

    /**
     * Returns the job's current result text, or the in-progress marker when no job has that ID.
     * shouldInterceptRequest2 answers unknown IDs with 409 before calling this, so that fallback
     * is not reached from there.
     */
    String getAtolResultByID(String strUID){

        if(atolRequests.get(strUID) == null) return FptrServiceRequest.inProgressString;
        Log.w("getAtolResultByID", "request:  " + atolRequests.get(strUID).GetRequestString());
        Log.w("getAtolResultByID", "result:   " + atolRequests.get(strUID).GetResult());
        return atolRequests.get(strUID).GetResult();
    }

    /**
     * The binding started in onCreate reports through these callbacks on the main thread.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        /**
         * Вызывается при отключении сервиса
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("TestStartActivity", " onServiceDisconnected ");
            // Jobs created in atolRequests after this point receive a null binder until the
            // service connects again.
            fptrServiceBinder = null;
        }

        /**
         * Вызывается при подключении к сервису
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Получаем экземпляр aidl-интерфейса
            fptrServiceBinder = IFptrService.Stub.asInterface(service);
            // The version lookups are only logged; a RemoteException here is printed and setup
            // continues.
            try {
                // Получаем версию сервиса
                Log.d("TestStartActivity", String.format("Версия \"АТОЛ. Драйвер ККТ\" - %s", fptrServiceBinder.getServiceVersion()));
                // Получаем версию предустановленного драйвера
                Log.d("TestStartActivity", String.format("Версия драйвера ККТ - %s", fptrServiceBinder.getDriverVersion()));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Every connect creates a new AtolKKMInterface and exposes it to page script as
            // kkmInterface; a newly added JavaScript interface becomes visible to pages from the
            // next page load.
            atolKKMInterface = new AtolKKMInterface(fptrServiceBinder);
            mMainView.addJavascriptInterface(atolKKMInterface, "kkmInterface");

        }
    };

}
