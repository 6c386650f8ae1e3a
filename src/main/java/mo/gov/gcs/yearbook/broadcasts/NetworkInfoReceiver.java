/*
 * Reacts to connectivity broadcasts by comparing the network type stored in AppContext with the
 * one Reachability reports now. A change to no network shows a toast and stops the download client
 * and every queued operation. A change to any other type resumes the queue when it is non-empty
 * and the network is allowed. Nothing happens while AppContext has no present context.
 */
package mo.gov.gcs.yearbook.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import mo.gov.gcs.yearbook.AppContext;
import mo.gov.gcs.yearbook.R;
import mo.gov.gcs.yearbook.helpers.DownloadManager;
import mo.gov.gcs.yearbook.utils.Reachability;
import mo.gov.gcs.yearbook.utils.SimpleLog;

/**
 * 網絡信息接收器
 */
public class NetworkInfoReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppContext appCtx = (AppContext)(context.getApplicationContext());
        if(appCtx.getPresentContext() == null) return;

        if(appCtx != null) {

            final int previous = appCtx.getNetworkInfo();
            final byte current = Reachability.isConnected(appCtx);

            // Stored before the comparison, so the next broadcast is compared against this value
            // whether or not anything below runs.
            appCtx.setNetworkInfo(current);

            if(previous != current) {
                SimpleLog.mark("Current: " + previous);
                SimpleLog.mark("Changed to: " + current);

                if(current == Reachability.TYPE_NONE) {
                    //當前無網絡連接
                    Toast.makeText(appCtx.getPresentContext(), R.string.download_permission_none, Toast.LENGTH_SHORT).show();
                    DownloadManager.client().stopOp();
                    for(DownloadManager.Operation op: appCtx.getQueue()) {
                        op.stop();
                    }

                } else if(!appCtx.getQueue().isEmpty() && !(current == Reachability.TYPE_MOBILE && !appCtx.getAllow3G())) {
                    //隊列必須有數據、且允許使用流動網絡了的話
                    if(DownloadManager.client().isIdle())
                        for(DownloadManager.Operation op: appCtx.getQueue())
                            op.resume();

                    // resumeOp runs whenever this branch is taken, but each queued operation is
                    // resumed only when the client is idle.
                    appCtx.resumeOp();
                    SimpleLog.mark("auto resumed.");
                }
            }
        }
    }
}
