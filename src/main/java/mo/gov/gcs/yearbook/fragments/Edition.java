/*
 * Lists the yearbook editions for the current language in a ListView, one summary per term.
 * reloadData reads every BookXml row whose root id matches the language, keeps the terms within
 * the year bounds, parses each summary and puts it into a SparseArray keyed by term, which then
 * feeds the adapter. The list is rebuilt on each onResume, after which the scroll position saved
 * by backup is restored. Tapping a cover tells the MainBoard activity to switch to the BookCat
 * page.
 */
package mo.gov.gcs.yearbook.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import mo.gov.gcs.yearbook.AppConfig;
import mo.gov.gcs.yearbook.AppContext;
import mo.gov.gcs.yearbook.R;
import mo.gov.gcs.yearbook.activities.MainBoard;
import mo.gov.gcs.yearbook.adapters.EditionAdapter;
import mo.gov.gcs.yearbook.helpers.Octopus;
import mo.gov.gcs.yearbook.models.BookMini;
import mo.gov.gcs.yearbook.models.BookXml;
import mo.gov.gcs.yearbook.utils.PullXML;
import mo.gov.gcs.yearbook.utils.SimpleLog;

import org.xmlpull.v1.XmlPullParserException;
import org.xutils.ex.DbException;

public class Edition extends Block
{
    private static final int M_RELOAD = 1;
    private ListView lvEdition;
    private EditionAdapter aptEdition;
    /**
     * Keyed by term, so two rows with the same term leave only the last one parsed; SparseArray
     * keeps its keys in ascending order.
     */
    private SparseArray<BookMini> books;
    
    private AppContext _appCtx;
    /**
     * Only stored and returned by setI18n and getI18n; the language used for loading comes from
     * the application context.
     */
    private byte _presentI18n;
    private View viewMain;
    private WeakReference<Activity> _parentActivity;
    
    /**
     * Lets onDatasetChange be called from any thread while reloadData runs on the Handler's
     * thread.
     */
    private Handler _handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if (msg.what == M_RELOAD)
                reloadData();
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_edition, container, false);

        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        initVariables();
        initViews();
    }

    /**
     * Because the data is reloaded on every resume, editions added while the fragment was paused
     * appear without further calls.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        initData();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Saves the first visible row and its pixel offset. For example, if item 4 is first with 30 px
     * hidden above the list, index 4 and top -30 are stored; with no children, top falls back to
     * 0.
     */
    @Override
    public void backup()
    {
        SimpleLog.mark("backup Edition status...");
        View v = lvEdition.getChildAt(0);
        int index = lvEdition.getFirstVisiblePosition();
        int top = (v == null) ? 0 : v.getTop();
        _bundle.put("index", index);
        SimpleLog.mark("index: ", index);
        _bundle.put("top", top);
        SimpleLog.mark("top: ", top);
    }

    private void initVariables()
    {
        _parentActivity = new WeakReference<>(getActivity());
        _appCtx = (AppContext) getActivity().getApplication();
        books = new SparseArray<>();
        aptEdition = new EditionAdapter(_appCtx, books);
        aptEdition.setReference(this);
    }
    
    private void initViews()
    {
        viewMain = getView();
        lvEdition = (ListView) viewMain.findViewById(R.id.lv_edition);
        lvEdition.setDivider(null);
    }
    
    private void initData()
    {
        lvEdition.setAdapter(aptEdition);
        reloadData();
        recoverFromBackup();
    }

    /**
     * Uses 0 for any missing key, so a backup that has only one of the two values still restores.
     */
    private void recoverFromBackup()
    {
        if (!_bundle.isEmpty())
        {
            SimpleLog.mark("restore status...");
            int index = _bundle.contain("index") ? (int) _bundle.get("index") : 0;
            int top = _bundle.contain("top") ? (int) _bundle.get("top") : 0;
            SimpleLog.mark("index: ", index);
            SimpleLog.mark("top: ", top);
            lvEdition.setSelectionFromTop(index, top);
        }
    }
    
    /**
     * Entries outside the range from getMinYear to getMaxYear, or whose XML fails to parse, are
     * skipped.
     */
    private void convertToMini(List<BookXml> bookXmls)
    {
        for (BookXml bookXml : bookXmls)
        {
            if (bookXml.getTerm() <= getMaxYear(_appCtx) &&
                    bookXml.getTerm() >= getMinYear(_appCtx))
            {
                BookMini bookMini = parseXml(bookXml.getXml());
                if (bookMini == null)
                    continue;
                bookMini.setId(bookXml.getId());
                bookMini.setRootId(bookXml.getRootId());
                books.put(bookMini.getTerm(), bookMini);
            }
        }
    }
    
    /**
     * Returns null when parsing throws, and the caller skips that row.
     */
    private BookMini parseXml(String xmlPath)
    {
        BookMini bookMini = null;
        try
        {
            bookMini = PullXML.simpleParse(xmlPath);
        }
        catch (XmlPullParserException e)
        {
            SimpleLog.mark(e.getLocalizedMessage());
        }
        catch (IOException e)
        {
            SimpleLog.mark(e.getLocalizedMessage());
        }
        return bookMini;
    }
    
    // Maps the language setting to its root id
    public static int rootIdFromI18n(Byte i18n)
    {
        switch (i18n)
        {
            case AppConfig.I18N_EN:  return 2;
            case AppConfig.I18N_PT:  return 3;
            default: return 1;
        }
    }
    
    /**
     * idx is passed through unchanged as the page argument for BookCat.
     */
    public void onCoverClicked(int idx)
    {
        MainBoard mainBoard = (MainBoard) getActivity();
        mainBoard.pageChangeTo(BookCat.class, idx);
    }
    
    /**
     * A database failure leaves list null, so the adapter receives an empty array instead of stale
     * entries.
     */
    public void reloadData()
    {
        List<BookXml> list = null;
        try
        {
            int language = rootIdFromI18n(getAppContext().getI18n());
            list = Octopus.client().findAllWith(BookXml.class, "root_id", language);
        }
        catch (DbException e)
        {
            SimpleLog.mark(e.getLocalizedMessage());
        }
        // Cleared before refilling so that books from a previous language or a deleted row do not
        // remain.
        books.clear();
        if (list != null)
        {
            SimpleLog.mark(list.size());
            convertToMini(list);
        }
        aptEdition.setBooks(books);
        aptEdition.notifyDataSetChanged();
    }

    public void onDatasetChange()
    {
        _handler.sendEmptyMessage(M_RELOAD);
    }

    private AppContext getAppContext()
    {
        return _appCtx;
    }
    
    private Activity getParentActivity()
    {
        return _parentActivity != null ? _parentActivity.get() : null;
    }
    
    public byte getI18n()
    {
        return _presentI18n;
    }
    
    public void setI18n(byte i18n)
    {
        _presentI18n = i18n;
    }
}
