/*
 * Wraps one driver JSON request as a Runnable so it can run off the caller's thread. Until the
 * call finishes, GetResult returns the fixed inProgressString answer.
 */
package ru.ixtebex.business.ixtebex5.mobile.Atol;

import android.os.RemoteException;
import android.util.Log;

import org.json.JSONObject;

import ru.atol.drivers10.service.IFptrService;

public class FptrServiceRequest implements  Runnable{


    private IFptrService fptrServiceBinder;
    private volatile String result;
    /**
     * Set only after a successful call. run then returns at once, so a finished request is never
     * sent again, while a failed one can be run again.
     */
    private volatile boolean IsDone=false;
    public static String inProgressString="{\"results\":[{\"result\":null,\"errorDescription\":\"\",\"errorCode\":0,\"status\":\"inProgress\"}]}";
    public static String inDeviceInfo="";
    private String JsonRequestData;
    private boolean IsSell=false;
    public String GetRequestString(){return JsonRequestData;}
    public FptrServiceRequest(IFptrService fptr,String JsonStr){
        fptrServiceBinder=fptr;
        JsonRequestData=JsonStr;
        result=inProgressString;
    }
    private void DoAction(){
        try {
            Log.w("ServerRequest","ReqD: "+JsonRequestData);
            result = fptrServiceBinder.processJson(JsonRequestData);
            Log.w("ServerRequest","ResD: "+result);
            IsDone=true;
        } catch (RemoteException e) {
            e.printStackTrace();
            // A remote failure becomes an answer with result.error -1 and the quoted exception
            // text, which parseAnswer reads as an error.
            result = "{\"result\":{\"error\":-1,\"description\":"+JSONObject.quote(e.toString())+"},\"data\":{}}";
        }
    }
    @Override
    public void run() {
        if (IsDone) return;
        DoAction();
    }
    public String GetResult(){
        Log.w("FptrServiceRequest","Request"+JsonRequestData);
        Log.w("FptrServiceRequest","Result"+result);
        return result;}
}
