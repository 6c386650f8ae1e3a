/*
 * Shows the shared download queue for one yearbook and lets the user download every missing PDF of
 * that book, stop or resume all downloads, or clear the queue. The book is loaded from the
 * database and its XML in findBook, and dictFilter keeps only the entries that have no queued
 * operation and no local file. operationFromDict turns those entries into operations, which are
 * pushed into the queue held by the application context. Progress and title updates reach the view
 * through the Handler messages posted by onProgress, onOperationChange and onDataSetChanged.
 */
package mo.gov.gcs.yearbook.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import mo.gov.gcs.yearbook.AppConfig;
import mo.gov.gcs.yearbook.AppContext;
import mo.gov.gcs.yearbook.R;
import mo.gov.gcs.yearbook.adapters.DownloadPageAdapter;
import mo.gov.gcs.yearbook.helpers.DownloadManager;
import mo.gov.gcs.yearbook.helpers.Octopus;
import mo.gov.gcs.yearbook.models.Book;
import mo.gov.gcs.yearbook.models.BookMini;
import mo.gov.gcs.yearbook.models.BookXml;
import mo.gov.gcs.yearbook.utils.LFS;
import mo.gov.gcs.yearbook.utils.PullXML;
import mo.gov.gcs.yearbook.utils.Reachability;
import mo.gov.gcs.yearbook.utils.SimpleLog;

import org.xmlpull.v1.XmlPullParserException;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

public class DownloadPage extends Block
{
    // Message
    private final static int M_RELOAD = 1,
                             M_PROGRESS = 2,
                             M_TITLE = 3,
                             M_PAUSE = 4,
                             M_RESUME = 5;
    
    /**
     * The Handler is built with no Looper argument, so it runs on the Looper of the thread that
     * constructs the fragment; the callback methods below post to it so that view updates run
     * there rather than on the caller's thread.
     */
    private Handler _handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case M_PROGRESS:
                    // A progress message only arrives while an operation runs, so the flag is
                    // raised before reloadData decides whether the top bar is visible.
                    isDownloading = true;
                    reloadData();
                    setProgress((Integer) msg.obj);
                    break;
                case M_TITLE:
                    setProgress(0);
                    setTitle((String) msg.obj);
                    // An empty title marks that no operation is current, so the top bar is hidden
                    // on the reload that follows; any other title keeps it shown.
                    isDownloading = !msg.obj.equals("");
                    reloadData();
                    break;
                case M_RELOAD:
                    reloadData();
                    break;
            }
        }
    };
    
    /**
     * These are the three toolbar buttons (download all, stop or resume all, and clear queue), all
     * wired to _btnClickListener.
     */
    private RelativeLayout _rlBtnDA, _rlBtnPA, _rlBtnCA;
    private TextView _tvTopTitle;
    private LinearLayout _llTopTitle;
    private ProgressBar _pbTop;
    
    private RecyclerView _lvDownload;
    private DownloadPageAdapter _adapter;
    /**
     * This is the same Vector the application context owns, so every change made through _appCtx
     * shows up here; reloadData fetches it again before handing it to the adapter.
     */
    private Vector<DownloadManager.Operation> _queue;
    private AppContext _appCtx;
    
    /**
     * bookId selects the BookXml row that findBook loads, so it must be set through setId before
     * onActivityCreated runs.
     */
    private int bookId;
    private Book _book;
    private boolean reloading = false;
    /**
     * isDownloading decides both whether the top title bar is visible and whether the stop/resume
     * button stops or resumes.
     */
    private boolean isDownloading = false;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_download_page, container, false);
        onInit(v);
        return v;
    }

    /**
     * Fills the five static labels with strings from the application context's resource lookup
     * rather than from the layout.
     */
    private void onInit(View v)
    {
        AppContext appCtx= (AppContext) getActivity().getApplication();
        
        ((TextView) v.findViewById(R.id.tv_str1))
                     .setText(appCtx.getStringFromRes(R.string.download_download_all));
        ((TextView) v.findViewById(R.id.tv_str2))
                     .setText(appCtx.getStringFromRes(R.string.download_download_stop));
        ((TextView) v.findViewById(R.id.tv_str3))
                     .setText(appCtx.getStringFromRes(R.string.download_download_clear));
        ((TextView) v.findViewById(R.id.tv_str4))
                     .setText(appCtx.getStringFromRes(R.string.download_label_downloading));
        ((TextView) v.findViewById(R.id.tv_str5))
                     .setText(appCtx.getStringFromRes(R.string.download_label_queue));
    }
    
    /**
     * The order matters: initVariables loads the book and the queue, initViews needs the adapter
     * they create, and recoverFromStatus needs _book.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        initVariables();
        initViews();
        recoverFromStatus();
    }
    
    /**
     * Saves bookId so that recoverFromStatus can fall back to it when the language lookup fails.
     */
    @Override
    public void backup()
    {
        _bundle.put("bookId", bookId);
    }

    /**
     * Runs only when a backup exists. If the loaded book belongs to a different language root than
     * the current setting, it looks up the book with the same term under the current root and
     * takes that id. For example, an English setting gives root 2, and a book with root 1 and term
     * 2015 is then replaced by the root-2 row with term 2015.
     */
    private void recoverFromStatus()
    {
        if (!_bundle.isEmpty())
        {
            // Map the current language to its root id
            int rootId;
            switch (_appCtx.getI18n())
            {
                case AppConfig.I18N_EN:rootId = 2; break;
                case AppConfig.I18N_PT:rootId = 3; break;
                default:rootId = 1;break;
            }
            SimpleLog.mark("rootId: " + rootId);
            if (_book.getBookMini().getRootId() != rootId)
            {
                try
                {
                    BookXml xml = Octopus.client()
                            .findFirstWith(BookXml.class,
                                          WhereBuilder.b("root_id", "=", rootId)
                                                      .and("term", "=", _book.getBookMini().getTerm()));
                    bookId = xml.getId();
                }
                catch (DbException e)
                {
                    SimpleLog.mark(e.getLocalizedMessage());
                    // If the database lookup fails, the id saved by backup is used instead.
                    bookId = (int) _bundle.get("bookId");
                }
            }
        }
    }
    
    private void initVariables()
    {
        _appCtx = (AppContext) getActivity().getApplication();
        _queue = _appCtx.getQueue();
        _adapter = new DownloadPageAdapter(_queue);
        // findBook reads bookId, which at this point is whatever setId stored.
        findBook();
    }
    
    private void initViews()
    {
        View v = getView();
        
        _rlBtnDA= (RelativeLayout) v.findViewById(R.id.rl_download_download_all);
        _rlBtnPA= (RelativeLayout) v.findViewById(R.id.rl_download_stop_all);
        _rlBtnCA= (RelativeLayout) v.findViewById(R.id.rl_download_clear_queue);
        
        _lvDownload = (RecyclerView) v.findViewById(R.id.lv_download_page);

        // Top component
        _llTopTitle = (LinearLayout) v.findViewById(R.id.ll_download_item_top);
        _tvTopTitle = (TextView) v.findViewById(R.id.tv_download_item_top);
        _pbTop = (ProgressBar) v.findViewById(R.id.pb_download_item_top);

        // If the download manager is already busy when the view is created, its current
        // operation's name is shown at once.
        if (!DownloadManager.client().isIdle()) setTitle(DownloadManager.client().getCurName());
        
        _pbTop.setProgress(0);
        
        _lvDownload.setLayoutManager(new LinearLayoutManager(_appCtx));
        _lvDownload.setAdapter(_adapter);

        _rlBtnDA.setOnClickListener(_btnClickListener);
        _rlBtnPA.setOnClickListener(_btnClickListener);
        _rlBtnCA.setOnClickListener(_btnClickListener);
    }
    
    /**
     * Tapping a row toggles that operation: a paused one is resumed and the list is redrawn, and
     * any other is paused.
     */
    private AdapterView.OnItemClickListener _itemClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            DownloadManager.Operation op = _queue.get(position);
            if (op.getStatus() == DownloadManager.S_PAUSED)
            {
                op.resume();
                _handler.sendEmptyMessage(M_RELOAD);
            }
            else op.pause();
        }
    };
    
    private View.OnClickListener _btnClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            switch(v.getId())
            {
                case R.id.rl_download_download_all:
                    byte value = Reachability.isConnected(_appCtx);
                    // With no network an alert is shown. On a non-Wi-Fi connection without
                    // mobile-data permission, needConfirm asks for that permission first.
                    // Otherwise the plain download-all confirmation is shown.
                    if (value == Reachability.TYPE_NONE)
                        onNoNetwork();
                    else if (value != Reachability.TYPE_WIFI && !_appCtx.getAllow3G())
                        needConfirm();
                    else
                        onDownloadAllConfirm();
                    break;

                // Uses the same network checks, but this button toggles: it stops everything while
                // isDownloading is true and resumes otherwise.
                case R.id.rl_download_stop_all:
                    byte connected = Reachability.isConnected(_appCtx);
                    if (connected == Reachability.TYPE_NONE)
                        onNoNetwork();
                    else if (connected != Reachability.TYPE_WIFI && !_appCtx.getAllow3G())
                        onPlayPauseConfirm();
                    else
                    {
                        if (isDownloading)
                            onStopAll();
                        else
                            onResumeAll();
                    }
                    break;

                // Stops before clearing, so no running operation is left outside the emptied queue
                // and map.
                case R.id.rl_download_clear_queue:
                    onStopAll();
                    _appCtx.getQueue().clear();
                    _appCtx.clearMap();
                    reloadData();
                    break;
                    
                default: break;
            }
        }
    };
    
    /**
     * Grants mobile-data use permanently through setAllow3G and then starts the full download.
     */
    private DialogInterface.OnClickListener _alertClickListener = new DialogInterface.OnClickListener()
    { 
        public void onClick(DialogInterface dialog, int which)
        {
            _appCtx.setAllow3G(true);
            onDownloadAll();
            dialog.dismiss();
        }
    };

    /**
     * Confirms a download on Wi-Fi or with mobile data already allowed, so no permission change is
     * needed.
     */
    private DialogInterface.OnClickListener _downloadAllAlertClickListener = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int which)
        {
            onDownloadAll();
            dialog.dismiss();
        }
    };

    /**
     * Grants mobile-data use and then performs the same stop-or-resume toggle as the stop/resume
     * button.
     */
    private DialogInterface.OnClickListener playPauseAlertClickListener = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int which)
        {
            _appCtx.setAllow3G(true);
            if (isDownloading)
                onStopAll();
            else
                onResumeAll();
            dialog.dismiss();
        }
    };
    
    /**
     * Synchronized because it is reached both from Handler messages and from click handlers. The
     * top bar visibility is set directly, while the adapter update is posted to the UI thread with
     * runOnUiThread.
     */
    public synchronized void reloadData()
    {
        SimpleLog.mark("Reload Start");
        
        _queue = _appCtx.getQueue();

        if (!isDownloading)
            _llTopTitle.setVisibility(View.GONE);
        else
            _llTopTitle.setVisibility(View.VISIBLE);

        getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                _adapter.setQueue(_queue);
            }
        });
        
        SimpleLog.mark("Reload Completed.");
    }
    
    public void setProgress(int value)
    {
        _pbTop.setProgress(value);
    }
    
    public void setTitle(String title)
    {
        _tvTopTitle.setText(title);
    }

    /**
     * onDataSetChanged, onProgress and onOperationChange can be called from any thread; each only
     * posts a message, and the Handler does the view work.
     */
    public void onDataSetChanged()
    {
        _handler.sendEmptyMessage(M_RELOAD);
    }
    
    public void onProgress(int value)
    {
        Message msg = _handler.obtainMessage(M_PROGRESS, value);
        _handler.sendMessage(msg);
    }
    
    public void onOperationChange(String title)
    {
        Message msg = _handler.obtainMessage(M_TITLE, title);
        _handler.sendMessage(msg);
    }
    
    /**
     * Must be called before the fragment's activity is created, because findBook reads bookId
     * during initVariables.
     */
    public void setId(int bookId)
    {
        this.bookId = bookId;
    }
    
    public int getBookId()
    {
        return this.bookId;
    }

    /**
     * Reads the BookXml row with the id bookId and parses its XML twice: once for the summary
     * (BookMini) and once for the chapter tree. If the read or the parse fails, the error is
     * logged and null is stored for whatever was not parsed.
     */
    private void findBook()
    {
        _book = new Book();
        BookMini bookMini = null;
        Book.Chapter chapters = null;

        try
        {
            BookXml xml = Octopus.
                                            client()
                                            .findFirstWith(BookXml.class, "id", bookId);

            bookMini = PullXML.simpleParse(xml.getXml());
            // The parsed summary does not carry the database id or the root id, so both are copied
            // from the row.
            bookMini.setId(xml.getId());
            bookMini.setRootId(xml.getRootId());

            chapters = PullXML.deepParse(xml.getXml());
        }
        catch (DbException getBookFromDBException)
        {
            SimpleLog.mark(getBookFromDBException.getLocalizedMessage());
        }
        catch (XmlPullParserException getBookFromXmlException)
        {
            SimpleLog.mark(getBookFromXmlException.getLocalizedMessage());
        }
        catch (IOException getBookFromFileException)
        {
            SimpleLog.mark(getBookFromFileException.getLocalizedMessage());
        }
        _book.setBookMini(bookMini);
        _book.setChapter(chapters);
    }
    
    /**
     * Resumes every queued operation first, then queues an operation for each entry that
     * dictFilter found missing, and finally asks the application context to resume processing.
     */
    private void onDownloadAll()
    {
        // Dicts pending for download.
        List<Book.Dict> dicts = dictFilter();

        // Resume the queued operations.
        for (DownloadManager.Operation op : _appCtx.getQueue())
            op.resume();
        
        for (Book.Dict dict : dicts)
        {
            DownloadManager.Operation op = operationFromDict(dict);
            // operationFromDict returns null when an operation already exists for the tag, so
            // entries are never queued twice.
            if (op == null) continue;
            String tag = tagFromDict(dict);
            SimpleLog.mark("OP " + tag + " added.");
            _appCtx.pushOp(tag, op);
        }

        // The top bar is shown only if something is actually queued; an empty queue leaves
        // isDownloading unchanged.
        if (!_appCtx.getQueue().isEmpty()) {
            isDownloading = true;
            _llTopTitle.setVisibility(View.VISIBLE);
        }

        _appCtx.resumeOp();

        SimpleLog.mark("Download All Completed.");
    }
    
    private void onResumeAll()
    {
        // Individual operations are resumed only when the manager is idle, so an operation that is
        // already running is not restarted.
        if (DownloadManager.client().isIdle())
            for (DownloadManager.Operation op : _appCtx.getQueue())
                op.resume();

        if (!_appCtx.getQueue().isEmpty()) {
            isDownloading = true;
            _llTopTitle.setVisibility(View.VISIBLE);
        }

        _appCtx.resumeOp();
        reloadData();
    }
    
    /**
     * Stops the manager's current operation, marks every queued operation stopped, clears the top
     * bar and lowers isDownloading before redrawing the list.
     */
    private void onStopAll()
    {
        if (!DownloadManager.client().isIdle())
            DownloadManager.client().stopOp();

        for (DownloadManager.Operation op : _appCtx.getQueue())
            op.stop();

        setTitle("");
        setProgress(0);
        _llTopTitle.setVisibility(View.GONE);
        
        isDownloading = false;
        reloadData();
        SimpleLog.mark("Stop All: ", isDownloading);
    }

    /**
     * Yes grants mobile-data use through _alertClickListener and starts the download; No does
     * nothing.
     */
    private void needConfirm()
    {
        AlertDialog.Builder ads = new AlertDialog.Builder(_appCtx.getPresentContext());
        ads.setTitle(R.string.download_permission_title)
           .setMessage(R.string.download_permission_3g)
           .setPositiveButton(R.string.button_yes, _alertClickListener)
           .setNegativeButton(R.string.button_no, null)
           .setCancelable(true);
        ads.create().show();
    }

    /**
     * Yes grants mobile-data use and toggles stop or resume; No does nothing.
     */
    private void onPlayPauseConfirm() {
        AlertDialog.Builder ads = new AlertDialog.Builder(_appCtx.getPresentContext());
        ads.setTitle(R.string.download_permission_title)
                .setMessage(R.string.download_permission_3g)
                .setPositiveButton(R.string.button_yes, playPauseAlertClickListener)
                .setNegativeButton(R.string.button_no, null)
                .setCancelable(true);
        ads.create().show();
    }

    private void onDownloadAllConfirm()
    {
        AlertDialog.Builder ads = new AlertDialog.Builder(_appCtx.getPresentContext());
        ads.setTitle(R.string.download_permission_title)
           .setMessage(R.string.download_permission_download_all)
           .setPositiveButton(R.string.button_yes, _downloadAllAlertClickListener)
           .setNegativeButton(R.string.button_no, null)
           .setCancelable(true);
        ads.create().show();
    }

    /**
     * This alert only informs: its single button has no listener.
     */
    private void onNoNetwork()
    {
        AlertDialog.Builder ads = new AlertDialog.Builder(_appCtx.getPresentContext());
        ads.setTitle(R.string.download_permission_title)
           .setMessage(R.string.download_permission_none)
           .setPositiveButton(R.string.button_yes, null)
           .setCancelable(true);
        ads.create().show();
    }
    
    /**
     * Walks the chapter tree and returns the entries whose PDF is neither queued nor saved
     * locally. A queued operation is looked up by a key made of the book id, the chapter index and
     * the item index, with -1 as the parent for top-level entries.
     */
    private List<Book.Dict> dictFilter()
    {
        // Skip dicts that are already queued or downloaded.
        List<Book.Dict> dicts = new ArrayList<>();

        Book.Chapter chapters = _book.getChapter();
        BookMini bookMini = _book.getBookMini();
        int chapterCount = chapters.size();

        for (int i = 0; i < chapterCount; ++i)
        {
            Book.Dict dict = chapters.valueAt(i);

            if (dict.contain("chapters"))
            {
                Book.Chapter subChapter = (Book.Chapter) dict.get("chapters");
                int fileCount = subChapter.size();

                for (int k = 0; k < fileCount; ++k)
                {
                    Book.Dict subDict = subChapter.valueAt(k);
                    String[] temp = ((String) subDict.get("pdf")).split("/");
                    // For example, book id 7, chapter 2, item 0 gives the key "7/2/0" on Android.
                    // The PDF name is the last path segment of the URL, so ".../2015/a.pdf" is
                    // checked as "a.pdf".
                    DownloadManager.Operation op = _appCtx.getOperationFromMap(bookMini.getId() + File.separator + i + File.separator + k);
                    String str = bookMini.getId() + File.separator + i + File.separator + k;
                    SimpleLog.mark(str);
                    if (op == null && !LFS.fileWithName(_appCtx, temp[temp.length - 1]).exists())
                        dicts.add(subDict);
                }
            }
            else
            {
                String[] temp = ((String) dict.get("pdf")).split("/");
                // A top-level chapter with no sub-chapters uses -1 as its parent, so chapter 3 of
                // book 7 gives "7/-1/3".
                DownloadManager.Operation op = _appCtx.getOperationFromMap(bookMini.getId() + File.separator + "-1" + File.separator + i);
                String str = bookMini.getId() + File.separator + "-1" + File.separator + i;
                SimpleLog.mark(str);
                if (op == null && !LFS.fileWithName(_appCtx, temp[temp.length - 1]).exists())
                    dicts.add(dict);
            }
        }
        return dicts;
    }
    
    /**
     * Builds the operation title from the book_cat_title format string, filled with the book's
     * term, plus " - " and the entry's title. The local path comes from LFS.fileWithName applied
     * to the URL's last segment.
     */
    private DownloadManager.Operation operationFromDict(Book.Dict dict)
    {
        String title = _appCtx.getStringFromRes(R.string.book_cat_title);
        String url = (String) dict.get("pdf");
        String[] filename = url.split("/");
        String fn = filename[filename.length - 1];
        String _tag = tagFromDict(dict);
        String _fn = LFS.fileWithName(_appCtx, fn).toString();
        String _title = String.format(title, _book.getBookMini().getTerm()) + " - " + dict.get("title");

        // Returns null instead of a new operation when the application map already holds this tag.
        return _appCtx.getOperationFromMap(_tag) == null ?
                DownloadManager.client().obtainOp(null, url, fn, _fn, _tag, _title) : null;
    }
    
    /**
     * The tag is the book id, the parent index and the index, as reported by the chapter tree and
     * joined with File.separator; it keys the application's operation map.
     */
    private String tagFromDict(Book.Dict dict)
    {
        int parentIdx = _book.getChapter().parentId(dict);
        int index= _book.getChapter().indexOf(dict);

        return _book.getBookMini().getId() + File.separator + parentIdx + File.separator + index;
    }
}
