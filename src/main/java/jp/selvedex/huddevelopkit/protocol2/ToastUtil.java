/*
 * Shows a short toast from any thread by posting to the main looper; the Context is fetched from
 * HudController only when the post runs, and nothing is shown if it is null then.
 */
package jp.selvedex.huddevelopkit.protocol2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import jp.selvedex.huddevelopkit.control.HudController;

public class ToastUtil {
    public static void showToast(final String message){

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Context context = HudController.getInstance().getContext();
                if(context != null){
                    Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });

    }
}
