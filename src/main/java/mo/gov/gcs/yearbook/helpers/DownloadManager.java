/*
 * Runs downloads one at a time on a singleton background thread with its own Looper. A CM_DOWNLOAD
 * message makes the handler take the next Operation from the application context through findNext
 * and start it. Each Operation issues an xUtils HTTP GET into a temporary ".td" file, renames that
 * file to its final path on success, and reports progress to a bound ProgressButton and, when it
 * is showing, to the DownloadPage fragment. The running operation is kept in _curOp. Success and
 * error both call complete(), which clears _curOp and, while a network is reachable, posts the
 * next CM_DOWNLOAD, so the queue drains one item after another. _handler is created inside run, so
 * setup must have started the thread before assign or download are called.
 */
package mo.gov.gcs.yearbook.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.telnoro.progressbutton.ProgressButton;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Vector;

import mo.gov.gcs.yearbook.AppContext;
import mo.gov.gcs.yearbook.AppException;
import mo.gov.gcs.yearbook.R;
import mo.gov.gcs.yearbook.activities.MainBoard;
import mo.gov.gcs.yearbook.fragments.DownloadPage;
import mo.gov.gcs.yearbook.utils.Reachability;
import mo.gov.gcs.yearbook.utils.SimpleLog;

import org.xutils.HttpManager;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class DownloadManager extends Thread {

    private static final int QUEUE_SIZE = 100;
    /**
     * Command codes, used both as Message.what for the manager's handler and as the argument to
     * Operation.execute.
     */
    public static final int CM_DOWNLOAD = 1;
    public static final int CM_PAUSE = 2;

    /**
     * Status values held in Operation.status: S_INIT after setup, S_DOWNLOADING once the request
     * is issued, S_PAUSED on pause, stop or cancel, and S_COMPLETE or S_ERROR when the request
     * ends.
     */
    public static final int S_NONE        = 0;
    public static final int S_INIT        = 1;
    public static final int S_DOWNLOADING = 2;
    public static final int S_PAUSED      = 3;
    public static final int S_COMPLETE    = 4;
    public static final int S_ERROR       = 5;

    /**
     * Built eagerly when the class loads but only started by setup; a Thread can be started once,
     * so setup must be called only once.
     */
    private static final DownloadManager _instance = new DownloadManager();
    private DownloadHanlder        _handler;
    private Context                _ctx;
    /**
     * The operation picked by the last CM_DOWNLOAD. A null value means idle, which is what isIdle
     * reports.
     */
    private Operation              _curOp;

    public static final DownloadManager client(){
        return _instance;
    }

    /**
     * Looper.prepare must come before the Handler is created so that the Handler binds to this
     * thread's queue; Looper.loop then blocks and processes messages for the life of the thread.
     */
    public void run() {
        Looper.prepare();

        _handler = new DownloadHanlder();
        _handler.setTarget(this);

        Looper.loop();
    }

    public void setup(Context ctx){
        // Keeps the application context rather than the caller's context, so the long-lived
        // singleton holds no Activity.
        _ctx     = ctx.getApplicationContext();
        _curOp   = null;

        // Installs a process-wide handler for uncaught exceptions, not only one for this thread.
        Thread.setDefaultUncaughtExceptionHandler(AppException.newInstance());
        _instance.start();
    }

    public void assign(int command){
        assign(command, null);
    }

    /**
     * op travels as msg.obj, but handleMessage reads only msg.what, so the operation that runs
     * still comes from findNext.
     */
    public void assign(int command, Operation op) {
        android.os.Message msg;

        msg = _handler.obtainMessage(command, op);
        _handler.sendMessage(msg);
    }

    /**
     * Returns a new Operation in S_INIT; it is neither queued nor started here.
     */
    public Operation obtainOp(final View target, final String url, final String name, final String path, final String tag, final String title){
        Operation op;

        op = new Operation();
        op.setup(target, url, path, name, tag, title);
        return op;
    }

    /**
     * Execute command
     */
    public void download(){
        android.os.Message msg;

        // Posts to the manager's looper, so choosing and starting the next operation happens on
        // that thread and not on the caller's.
        msg = _handler.obtainMessage(CM_DOWNLOAD);
        _handler.sendMessage(msg);
    }


    /**
     * Cancels the current request and marks it S_PAUSED, but unlike stopOp it neither requeues the
     * operation nor clears _curOp.
     */
    public void pause(){
        if(_curOp != null) { _curOp.execute(CM_PAUSE); }
    }

    /**
     * Operation.stop pushes the operation back to the queue front while it is still _curOp, so
     * that check must run before _curOp is cleared; afterwards isIdle returns true.
     */
    public void stopOp(){
        if(_curOp != null)
        { _curOp.stop(); }
        _curOp = null;
    }

    /**
     * Without a connection the chain stops here, and nothing runs until download is called again.
     */
    public void complete(){
        _curOp = null;
        if(Reachability.isConnected(_ctx.getApplicationContext()) != Reachability.TYPE_NONE) { download(); }
    }

    /*
     * return the operation which available to execute.
     */

    public Operation findNext(){
        AppContext ctx;

        // _ctx is the application context, which must be an AppContext for this cast to succeed;
        // the handler treats a null result from popOp as nothing to run.
        ctx = (AppContext) _ctx;
        return ctx.popOp();
    }

    public String getCurName(){
        if(_curOp != null){ return _curOp._name; }
        return null;
    }

    /**
     * Logs the name and status of every entry in the DownloadQueue singleton.
     */
    private void dumpDQ(){
        Vector<Operation> ops;

        ops = DownloadQueue.my().getQueue();
        SimpleLog.mark("current DQ");
        for( Operation item : ops ){
            SimpleLog.mark("name: " + item._name);
            SimpleLog.mark("status: " , item.getStatus());
        }
    }

    /**
     * Check that no operation is running
     */
    public boolean isIdle(){
        return (_curOp == null);
    }

    /**
     * Created in run, so its messages are handled on the manager thread; as an inner class it
     * reads and writes the outer _curOp directly.
     */
    public class DownloadHanlder extends Handler{

        private WeakReference<DownloadManager> _targetRef;

        public void handleMessage(android.os.Message msg){
            DownloadManager manager;

            // The weak reference is only dereferenced for CM_PAUSE; the static _instance keeps the
            // manager reachable.
            manager = _targetRef.get();

            switch(msg.what){
                case CM_DOWNLOAD:
                    // _curOp takes whatever findNext returns, including null when nothing is
                    // queued, which leaves the manager idle.
                    _curOp = findNext();
                    if(_curOp != null) {
                        _curOp.execute(CM_DOWNLOAD);
                    }
                    break;
                case CM_PAUSE:
                    manager.pause();
                    break;
           }

        }

        public void setTarget(DownloadManager manager){
            _targetRef = new WeakReference<DownloadManager>(manager);
        }

    }

    //-----------------------------------------------------

    /**
     * Data of download
     */
    public class Operation{

        private HttpManager _http;
        private Callback.Cancelable _request;
        private int      status;
        private String   _url;
        private String   _path;
        private String   _fake; // File path for temporary file.
        private String   _name;
        private String   _tag;
        private String   _title;
        /**
         * Held weakly so that a running download does not keep a detached view alive; every use
         * checks for null.
         */
        private WeakReference<View> _target;

        /**
         * Passed as the maximum span between progress callbacks, in milliseconds.
         */
        private final int COMPLETE_DELAY = 200;

        public Operation(){}

        public void setup(final View         target,
                          final String       url,
                          final String       path,
                          final String       name,
                          final String       tag,
                          final String       title) {

            _http = x.http();

            // A null target leaves _target unset; setTarget can attach a view later.
            if(target != null) {
                _target = new WeakReference(target);
            }
            _url    = url;
            _path   = path;
            _name   = name;
            // The data is written beside the final file, for example "book.pdf" downloads to
            // "book.pdf.td", so an unfinished download never sits at _path.
            _fake   = _path + ".td";
            _tag    = tag;
            _title  = title;
            status  = S_INIT;
        }

        /**
         * Execute command
         * @param command
         */
        public void execute(final int command){
            switch(command){
                case CM_DOWNLOAD:
                    download();
                    break;
                case CM_PAUSE:
                    status = S_PAUSED;
                    if(_request != null) { _request.cancel(); }
                    break;
            }
        }

        private void download(){
            RequestParams params;

            params = new RequestParams(_url);
            params.setSaveFilePath(_fake);
            /* Short pause between progress updates */
            params.setLoadingUpdateMaxTimeSpan(COMPLETE_DELAY);
            // The Cancelable is kept so that execute(CM_PAUSE) and stop can cancel this request
            // later.
            _request = _http.get(params, new Callback.ProgressCallback<File>() {

                @Override
                public void onWaiting() {
                }

                @Override
                public void onStarted() {
                    AppContext ctx;

                    /* paused before it started: its request is cancelled */
                    if(status == S_PAUSED){ return; }
                    status = S_DOWNLOADING;
                    ctx = (AppContext)_ctx.getApplicationContext();
                    if(isDownloadPage()){
                        MainBoard mainBoard;
                        DownloadPage df;
                        
                        // isDownloadPage has already checked that the present screen is a
                        // MainBoard, which this cast relies on.
                        mainBoard = (MainBoard) ctx.getPresentContext();
                        df = (DownloadPage)
                                mainBoard.getFragmentManager().findFragmentByTag(
                                mainBoard.getPresentPage().getTag());
                        if(df != null){
                            df.onOperationChange(_title);
                            SimpleLog.mark("Op Start in Download Page.");
                        }
                    }
                }

                @Override
                public void onLoading(long total, long current, boolean isDownloading) {

                    int progress;
                    ProgressButton btn;
                    AppContext ctx;

                    // For example, current 512 of total 2048 gives 0.25 * 100 = 25. With total 0,
                    // a positive current gives Infinity, which casts to Integer.MAX_VALUE, and 0
                    // of 0 gives NaN, which casts to 0.
                    progress = (int)(((double)current/(double)total) * 100);
                    if(_target != null){
                        // The bound view must be a ProgressButton, or this cast throws
                        // ClassCastException.
                        btn = (ProgressButton)_target.get();

                        if(btn != null) {
                            btn.setProgress(progress);
                        }
                    }

                    ctx = (AppContext)_ctx.getApplicationContext();
                    if(isDownloadPage()){
                        MainBoard mainBoard;
                        DownloadPage df;

                        mainBoard = (MainBoard) ctx.getPresentContext();
                        df = (DownloadPage)
                                mainBoard.getFragmentManager().findFragmentByTag(
                                        mainBoard.getPresentPage().getTag());
                        if(df != null){
                            df.onProgress(progress);
                        }
                        SimpleLog.mark("Op Loading in Download Page.");
                    }
                }

                @Override
                public void onSuccess(File result) {
                    ProgressButton btn;
                    AppContext   ctx;

                    // Set before the rename; if the rename fails, onError overwrites it with
                    // S_ERROR.
                    status = S_COMPLETE;

                    // File.renameTo returns false instead of throwing, so a failed move is routed
                    // through onError, which also advances the queue.
                    if(!result.renameTo(new File(_path))){
                        onError(new IOException("cannot move " + result + " to " + _path), false);
                        return;
                    }

                    /* Change the pushpin for button */
                    if(_target != null){
                        btn = (ProgressButton) _target.get();
                        if(btn != null){
                            btn.setPinnedDrawable(_ctx.getResources().getDrawable(R.drawable.view));
                            btn.setPinned(true);
                        }
                    }

                    ctx = (AppContext)_ctx.getApplicationContext();
                    if(isDownloadPage()){
                        MainBoard mainBoard;
                        DownloadPage df;

                        mainBoard = (MainBoard) ctx.getPresentContext();
                        df = (DownloadPage)
                                mainBoard.getFragmentManager().findFragmentByTag(
                                        mainBoard.getPresentPage().getTag());
                        if(df != null){
                            // An empty title tells the page that no operation is in progress.
                            df.onOperationChange("");
                        }
                        SimpleLog.mark("Op Success in Download Page.");
                    }

                    SimpleLog.mark("Operation Completed.");

                    // Goes through the singleton to clear _curOp and start the next queued
                    // operation.
                    DownloadManager.client().complete();
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    Toast toast;
                    AppContext   ctx;

                    SimpleLog.mark("Operation failure :" + ex.getLocalizedMessage());
                    SimpleLog.mark("name: " + _name);

                    // A failed operation is not put back in the queue.
                    status = S_ERROR;
                    ctx = (AppContext)_ctx.getApplicationContext();

                    if(isDownloadPage()){
                        MainBoard mb;
                        DownloadPage df;

                        mb = (MainBoard) ctx.getPresentContext();
                        df = (DownloadPage)
                                mb.getFragmentManager().findFragmentByTag(
                                        mb.getPresentPage().getTag());
                        if(df != null){
                            df.onOperationChange("");
                        }
                    }

                    // The toast is shown only while some screen is present to host it.
                    if(ctx.getPresentContext() != null) {
                        toast = Toast.makeText(ctx.getPresentContext(), R.string.download_error, Toast.LENGTH_SHORT);
                        toast.show();
                    }

                    // The queue moves on after a failure as well as after a success.
                    DownloadManager.client().complete();
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    // Cancellation from pause or stop ends here without calling complete, so the
                    // queue does not advance by itself.
                    status = S_PAUSED;
                }

                @Override
                public void onFinished() {

                }
            });

            // Runs right after the request is issued and before onStarted, so a pause in between
            // leaves S_PAUSED for onStarted to detect.
            status = S_DOWNLOADING;
        }

        /**
         * Only resets the status; the operation runs again only when a later CM_DOWNLOAD picks it
         * from the queue.
         */
        public void resume(){
            status = S_INIT;
        }

        /**
         * stop requeues the operation if it is current and cancels its request; complete then
         * clears _curOp and, when online, starts whatever is first in the queue.
         */
        public void pause() {
            stop();
            DownloadManager.this.complete();
        }

        public void stop(){
            status = S_PAUSED;
            if(_request != null) { _request.cancel(); }

            // Only the running operation goes back to the queue front, filed under its _tag;
            // operations that have not started stay where they are.
            if(DownloadManager.this._curOp == this){
                AppContext ctx;

                ctx = (AppContext)_ctx.getApplicationContext();
                ctx.pushOpAtFront(_tag, this);
            }
        }

        public int getStatus(){
            return status;
        }

        public String getTitle(){
            return _title;
        }

        public void setTarget(View v) {
            _target = new WeakReference<View>(v);
        }

        /**
         * check it is download page
         * */
        public boolean isDownloadPage(){
            AppContext ctx;
            MainBoard mainBoard;
            MainBoard.Category cat;

            if(_ctx == null){
                return false;
            }

            ctx = (AppContext)_ctx.getApplicationContext();
            if(ctx.isMainBoard() == false){
                return false;
            }

            mainBoard = (MainBoard)ctx.getPresentContext();
            cat = mainBoard.getPresentPage();
            if(cat == null){
                return false;
            }

            return (cat.getId() == MainBoard.Category.ID_DL_PAGE);
        }
    }

}
