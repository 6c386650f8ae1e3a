/*
 * Shows the chapter list of one book in an expandable list and keeps its place across pauses.
 * onActivityCreated loads the BookXml row whose id was given through setId, parses its XML into a
 * Book, builds the adapter and then binds the views. On every resume it checks the bundle passed
 * to restore(). If the book belongs to another language root, it swaps to the same term under the
 * current root; otherwise it restores the scroll position saved by backup(). Helpers build
 * download tags and operations for chapter PDFs.
 */
package mo.gov.gcs.yearbook.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import mo.gov.gcs.yearbook.AppConfig;
import mo.gov.gcs.yearbook.AppContext;
import mo.gov.gcs.yearbook.R;
import mo.gov.gcs.yearbook.activities.MainBoard;
import mo.gov.gcs.yearbook.adapters.BookCatAdapter;
import mo.gov.gcs.yearbook.helpers.DownloadManager;
import mo.gov.gcs.yearbook.helpers.Octopus;
import mo.gov.gcs.yearbook.models.Book;
import mo.gov.gcs.yearbook.models.BookMini;
import mo.gov.gcs.yearbook.models.BookXml;
import mo.gov.gcs.yearbook.utils.LFS;
import mo.gov.gcs.yearbook.utils.PullXML;
import mo.gov.gcs.yearbook.utils.SimpleLog;

import org.xmlpull.v1.XmlPullParserException;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

/**
 * 書籍目錄碎片
 */
public class BookCat extends Block {

    private WeakReference<Activity> _parent;
    private AppContext _appCtx;
    private BookCatAdapter _adapter;
    private ExpandableListView _elvBookCat;
    private TextView _tvTopTitle;
    private Button _downloadPage;

    private Book book;
    /**
     * Id of the BookXml row that findBook loads; it must be set through setId before
     * onActivityCreated for the intended book to load.
     */
    private int bookId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_book_cat, null, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initVariables must run first, because initViews reads book and sets _adapter on the
        // list.
        initVariables();
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        recoverFromStatus();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void backup() {
        View firstChild = _elvBookCat.getChildAt(0);
        int firstVisibleItem = _elvBookCat.getFirstVisiblePosition();
        // The offset of the first visible row is saved with its position, so setSelectionFromTop
        // can restore the list exactly. The offset is 0 when the list has no children.
        int childTop = (firstChild != null)? firstChild.getTop() : 0;

        _bundle.put("id", bookId);
        // term and root_id identify the book's edition apart from its row id; recoverFromStatus
        // uses them to check that the saved position still applies.
        _bundle.put("term", book.getBookMini().getTerm());
        _bundle.put("root_id", book.getBookMini().getRootId());
        _bundle.put("index", firstVisibleItem);
        _bundle.put("top", childTop);
    }

    private void recoverFromStatus() {
        if(!_bundle.isEmpty() && _bundle.contain("id")) {
            // The current id is kept so a failed lookup can put it back.
            int id = bookId;
            SimpleLog.mark("current: "+bookId);

            byte i18n = _appCtx.getI18n();
            // Maps the app language to the root id of the book tree: English 2, Portuguese 3,
            // Chinese or anything else 1.
            int rootId = 1;
            switch(i18n){
                case AppConfig.I18N_EN:
                    rootId = 2;
                    break;
                case AppConfig.I18N_PT:
                    rootId = 3;
                case AppConfig.I18N_ZH:
                default:
                    break;
            }
            SimpleLog.mark("rootId: "+rootId);
            // When the loaded book sits under another language root, for example root 1 while the
            // app is in English, the row with the same term under root 2 is looked up. The book,
            // adapter and list are then reloaded from it.
            if(book.getBookMini().getRootId() != rootId) {
                try {
                    BookXml real = Octopus.client().findFirstWith(BookXml.class,
                            WhereBuilder.b("root_id", "=", rootId).and("term", "=", book.getBookMini().getTerm()));

                    setId(real.getId());
                    findBook();
                    _adapter.setBook(book);
                    _adapter.notifyDataSetChanged();

                    SimpleLog.mark("Real Id: ", real.getId());

                } catch(DbException e) {
                    setId(id);
                    SimpleLog.mark(e.getLocalizedMessage());
                }

            } else {
                // Missing keys default to 0, so the check below fails unless the book's term and
                // root are also 0.
                int term = _bundle.contain("term")? (int)(_bundle.get("term")) : 0;
                int root_id = _bundle.contain("root_id")? (int)(_bundle.get("root_id")) : 0;

                // The scroll position is applied only if the saved state was taken for this same
                // term and root.
                if(term == book.getBookMini().getTerm() && root_id == book.getBookMini().getRootId()) {
                    int index = (int) (_bundle.get("index"));
                    int top = (int) (_bundle.get("top"));

                    _elvBookCat.setSelectionFromTop(index, top);
                }
            }
        }
    }

    private void initVariables() {
        _parent = new WeakReference<Activity>(getActivity());
        _appCtx = (AppContext)(getActivity().getApplication());

        findBook();

        _adapter = new BookCatAdapter();
        _adapter.setup(_appCtx, _parent, book, LayoutInflater.from(_appCtx));
    }

    private void initViews() {
        View base = getView();
        String tmpl = _appCtx.getStringFromRes(R.string.book_cat_title);

        _elvBookCat = (ExpandableListView) base.findViewById(R.id.elv_book_cat);
        _tvTopTitle = (TextView) base.findViewById(R.id.tv_book_cat_top_title);
        _downloadPage = (Button) base.findViewById(R.id.btn_boot_cat_download_management);

        _downloadPage.setText(_appCtx.getStringFromRes(R.string.book_cat_download));
        // The title template is filled with the book's term.
        _tvTopTitle.setText(String.format(tmpl, book.getBookMini().getTerm()));
        _tvTopTitle.setSelected(true);
        _downloadPage.setOnClickListener(_downloadPageClickListener);

        _elvBookCat.setAdapter(_adapter);
    }

    public void reloadData() {
        _adapter.notifyDataSetChanged();
    }

    private void downloadPage() {
        ((MainBoard) getActivity()).pageChangeTo(DownloadPage.class, bookId);
    }

    /**
     * Collects the chapter entries whose PDF is neither queued nor already on disk. Entries with a
     * "chapters" child are walked one level down and each child is checked; other entries are
     * checked themselves. The tag is bookId/chapter/child, with -1 in the chapter slot for a
     * top-level entry. In book 5, child 0 of chapter 2 gives 5/2/0, and top-level entry 3 gives
     * 5/-1/3. The local file name is the last URL segment, so a pdf value ending in /a.pdf is
     * looked up as a.pdf.
     */
    private List<Book.Dict> dictFilter() {
        List<Book.Dict> result = new ArrayList<Book.Dict>();
        Book.Chapter chapter = book.getChapter();
        BookMini mini = book.getBookMini();

        for (int i = 0; i < chapter.size(); i++) {
            Book.Dict dict = chapter.valueAt(i);

            if (dict.contain("chapters")) {
                Book.Chapter part = (Book.Chapter) (dict.get("chapters"));
                for (int j = 0; j < part.size(); j++) {
                    Book.Dict details = part.valueAt(j);
                    String[] tmp = ((String) (details.get("pdf"))).split("/");
                    String tag = mini.getId() + File.separator + i + File.separator + j;

                    if (_appCtx.getOperationFromMap(tag) == null && !LFS.fileWithName(_appCtx, tmp[tmp.length - 1]).exists())
                        result.add(details);
                }
            } else {
                String[] tmp = ((String) (dict.get("pdf"))).split("/");
                String tag = mini.getId() + File.separator + "-1" + File.separator + i;

                if (_appCtx.getOperationFromMap(tag) == null && !LFS.fileWithName(_appCtx, tmp[tmp.length - 1]).exists())
                    result.add(dict);
            }
        }
        return result;
    }

    /**
     * Builds a download operation for one PDF entry. The file is named after the last URL segment,
     * and the subject is the formatted book title plus the entry's title. Returns null when an
     * operation is already registered under the entry's tag, so the same entry is not queued
     * twice.
     */
    private DownloadManager.Operation operationFromDict(Book.Dict dict) {
        DownloadManager.Operation op = null;
        String tmpl = _appCtx.getStringFromRes(R.string.book_cat_title);
        String url = ((String) (dict.get("pdf")));
        String[] tmp = url.split("/");
        String name = tmp[tmp.length - 1];
        String tag = tagFromDict(dict);
        String path = LFS.fileWithName(_appCtx, name).toString();
        String subject = String.format(tmpl, book.getBookMini().getTerm()) + " - " + dict.get("title");

        if (_appCtx.getOperationFromMap(tag) == null)
            op = DownloadManager.client().obtainOp(null, url, name, path, tag, subject);

        return op;
    }

    private String tagFromDict(Book.Dict dict) {
        // Parent and position come from the book's chapter tree, giving the same
        // bookId/parent/position shape that dictFilter builds.
        int parent = book.getChapter().parentId(dict);
        int pos = book.getChapter().indexOf(dict);

        return book.getBookMini().getId() + File.separator + parent + File.separator + pos;
    }

    private void findBook() {
        // A fresh Book replaces the old one on each call. Load or parse failures are only logged,
        // and the book keeps whatever was parsed before the failure, null otherwise.
        book = new Book();

        BookMini mini = null;
        Book.Chapter chapter = null;

        try {
            BookXml xml = Octopus.client().findFirstWith(BookXml.class, "id", bookId);
            mini = PullXML.simpleParse(xml.getXml());
            // The id and root id come from the database row rather than from the XML.
            mini.setId(xml.getId());
            mini.setRootId(xml.getRootId());
            chapter = PullXML.deepParse(xml.getXml());

        } catch (DbException err) {
            SimpleLog.mark(err.getLocalizedMessage());

        } catch (XmlPullParserException err) {
            SimpleLog.mark(err.getLocalizedMessage());

        } catch (IOException err) {
            SimpleLog.mark(err.getLocalizedMessage());
        }

        book.setBookMini(mini);
        book.setChapter(chapter);

        SimpleLog.mark("Book Chapter Count: ", book.getChapter().size());
    }

    public void setId(int id) {
        bookId = id;
    }
    
    private View.OnClickListener _downloadPageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the download management button is handled; it opens DownloadPage for this
            // book's id.
            switch(v.getId()) {
                case R.id.btn_boot_cat_download_management:
                    downloadPage();
                    break;
            }
        }
    };
}
