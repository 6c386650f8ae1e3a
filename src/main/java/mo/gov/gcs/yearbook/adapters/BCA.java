/*
 * Lists a book's top-level chapters in a plain ListView, with a progress button on each leaf row
 * that downloads, pauses, resumes or opens the chapter's PDF. getView binds each recycled row and
 * calls genTag, which works out the row's download status from the AppContext operation map or
 * from the file on disk and stores it on the button. A tap on the progress container goes through
 * itemClickListener to sectionClick, which acts on that cached status. Operations are keyed as
 * book id, "-1" and position joined by File.separator. setContext, setBook, setInflater and
 * setActivity must all be called before the list asks for rows.
 */
package mo.gov.gcs.yearbook.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.telnoro.progressbutton.ProgressButton;

import java.io.File;

import mo.gov.gcs.yearbook.AppContext;
import mo.gov.gcs.yearbook.R;
import mo.gov.gcs.yearbook.helpers.DownloadManager;
import mo.gov.gcs.yearbook.models.Book;
import mo.gov.gcs.yearbook.utils.LFS;
import mo.gov.gcs.yearbook.utils.SimpleLog;

public class BCA extends BaseAdapter {

    /**
     * Per-row view cache kept as the row's tag so recycled rows skip findViewById; ivDividerTop
     * may be null when the inflated layout has no such view, which getView checks before using it.
     */
    static class PlaceHolder {
        TextView  tvTitle;
        LinearLayout llProgress;
        ProgressButton btnProgress;
        ImageView ivDividerTop;
    }

    /**
     * State of one leaf row, kept as its progress button's tag: file name, operation key,
     * DownloadManager status and list position; sectionClick reads status and updates it in place.
     */
    public static class StatusHolder {
        public String name;
        public String tag;
        public int status;
        public int position;
    }

    private final int KEY_PARENT = 1;
    private final int KEY_POSITION = 2;
    private final int KEY_STATUS = 3;
    private final int KEY_NAME = 4;
    private final int KEY_TAG = 5;

    private final int S_EMPTY = 1;
    private final int S_DOWNLOADING = 2;
    private final int S_COMPLETE = 3;

    /**
     * genTag and sectionClick cast this context's getApplicationContext() to AppContext, so it
     * must belong to that application.
     */
    private Context ctx;
    private Book mBook;
    private LayoutInflater inflater;
    private Activity _activity;

    public BCA() {
        super();
    }

    @Override
    public int getCount() {
        // Rows map one to one onto top-level chapters; mBook must be set before the list asks for
        // a count.
        return mBook.getChapter().size();
    }

    @Override
    public Object getItem(int position) {
        return mBook.getChapter().valueAt(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        PlaceHolder holder;
        View v;
        Book.Dict item = (Book.Dict) getItem(position);

        // Only a new row inflates and caches its child views; a recycled convertView already
        // carries its PlaceHolder.
        if (null == convertView) {
            holder = new PlaceHolder();
            v = inflater.inflate(getItemLayout(), null);
            holder.tvTitle = (TextView) v.findViewById(R.id.tv_book_cat_item_title);
            holder.llProgress = (LinearLayout) v.findViewById(R.id.ll_book_cat_item_progress_container);
            holder.btnProgress = (ProgressButton) v.findViewById(R.id.btn_book_cat_progress);
            holder.ivDividerTop = (ImageView) v.findViewById(R.id.iv_book_cat_item_top_divider);
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (PlaceHolder) convertView.getTag();
        }

        holder.tvTitle.setText((String) item.get("title"));
        // The position is stored on the title so the click listener can tell heading rows from
        // leaf rows.
        holder.tvTitle.setTag(position);
        holder.tvTitle.setSelected(true);
        // Titles are enabled only for heading rows, those with sub-chapters.
        holder.tvTitle.setEnabled(isParent(position));
        holder.tvTitle.setOnClickListener(itemClickListener);
        holder.llProgress.setOnClickListener(itemClickListener);
        // The container carries the button and the button carries the StatusHolder, so a tap on
        // the container reaches the row's state through two getTag calls.
        holder.llProgress.setTag(holder.btnProgress);

        // For heading rows genTag returns null, leaving the button without a StatusHolder; their
        // progress container is made INVISIBLE just below.
        StatusHolder tag = genTag(holder, position);
        holder.btnProgress.setTag(tag);

        holder.llProgress.setVisibility(buttonVisibility(position));

        // Reset to GONE first because a recycled view may have been showing position 0; only the
        // first row shows the top divider.
        if (null != holder.ivDividerTop) {
            holder.ivDividerTop.setVisibility(View.GONE);
            if (position == 0) {
                holder.ivDividerTop.setVisibility(View.VISIBLE);
            }
        }

        return v;
    }

    @Override
    public boolean isEnabled(int position) {
        // Whole rows are not selectable; taps reach only the title and progress container, which
        // carry their own listeners.
        return false;
    }

    /**
     * Chooses the status in priority order: the registered operation's own status, else S_COMPLETE
     * if the file is on disk, else S_NONE. For example, a chapter downloaded earlier with no live
     * operation resolves to S_COMPLETE and gets a full button. The button is redrawn for that
     * status before the snapshot is returned.
     */
    public StatusHolder genTag(PlaceHolder holder, int position) {
        StatusHolder result = new StatusHolder();
        AppContext ctx = (AppContext) this.ctx.getApplicationContext();
        Book.Dict item = (Book.Dict) getItem(position);

        if (isParent(position)) {
            return null;
        }

        String name = getNameFromUrl((String) item.get("pdf"));
        // The key is book id, -1 and position, e.g. book 7 row 3 gives "7/-1/3" when
        // File.separator is "/".
        String tag = mBook.getBookMini().getId() + File.separator + "-1" + File.separator + position;

        int status = DownloadManager.S_NONE;
        if (ctx.isOperationExist(tag)) {
            status = ctx.getOperationFromMap(tag).getStatus();
        } else {
            if (fileExist(name)) {
                status = DownloadManager.S_COMPLETE;
            }
        }

        result.name = name;
        result.tag = tag;
        result.status = status;
        result.position = position;

        // Pinned follows the file on disk, separately from the status chosen above.
        holder.btnProgress.setPinned(fileExist(name));
        if (status == DownloadManager.S_COMPLETE) {
            holder.btnProgress.setProgress(holder.btnProgress.getMax());
        } else if (status == DownloadManager.S_DOWNLOADING || status == DownloadManager.S_INIT) {
            holder.btnProgress.setUnpinnedDrawable(this.ctx.getApplicationContext().getResources().getDrawable(R.drawable.pause));
            holder.btnProgress.setProgress(0);
        } else {
            holder.btnProgress.setUnpinnedDrawable(this.ctx.getApplicationContext().getResources().getDrawable(R.drawable.download));
            holder.btnProgress.setProgress(0);
        }

        // Points the live operation's progress output at this button, since the row view may have
        // been recycled from another chapter.
        DownloadManager.Operation op = ctx.getOperationFromMap(tag);
        if (op != null) {
            op.setTarget(holder.btnProgress);
        }

        return result;
    }

    /**
     * Acts on the status cached in the button's StatusHolder and changes it at once, so the next
     * tap takes the opposite branch without waiting for a rebind. Complete opens the PDF, paused
     * resumes, downloading or initialising pauses, and none starts a new download. The paused and
     * downloading branches need an operation already in the AppContext map under the row's key.
     */
    public void sectionClick(View v, int parent, int position) {
        ProgressButton tb = (ProgressButton) v;
        AppContext ctx = (AppContext) this.ctx.getApplicationContext();

        StatusHolder tag = (StatusHolder) tb.getTag();
        String name = tag.name;
        String dlTag = tag.tag;
        int status = tag.status;

        if (status == DownloadManager.S_COMPLETE) {
            showPdf(name);
        } else if (status == DownloadManager.S_PAUSED) {
            tag.status = DownloadManager.S_INIT;
            tb.setUnpinnedDrawable(ctx.getResources().getDrawable(R.drawable.pause));
            ctx.getOperationFromMap(dlTag).resume();
            ctx.resumeOp();
        } else if (status == DownloadManager.S_DOWNLOADING || status == DownloadManager.S_INIT) {
            tag.status = DownloadManager.S_PAUSED;
            tb.setUnpinnedDrawable(ctx.getResources().getDrawable(R.drawable.download));
            ctx.getOperationFromMap(dlTag).pause();
        } else if (status == DownloadManager.S_NONE) {
            Book.Dict item = (Book.Dict) getItem(position);
            String url = (String) item.get("pdf");
            String path = LFS.fileWithName(ctx, name).toString();
            String title = (String) item.get("title");

            tag.status = DownloadManager.S_INIT;
            tb.setUnpinnedDrawable(ctx.getResources().getDrawable(R.drawable.pause));

            // The button is handed to the new operation as its view, and the file path comes from
            // LFS for the same name that fileExist checks.
            DownloadManager.Operation op = DownloadManager.client().obtainOp(v, url, name, path, dlTag, title);
            // Registered under the row key before resumeOp, so genTag finds it on the next bind.
            ctx.pushOp(dlTag, op);
            ctx.resumeOp();
        }
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the progress container case acts; the title case returns or breaks without
            // doing anything.
            switch (v.getId()) {
                case R.id.tv_book_cat_item_title:
                    int position = (int) v.getTag();
                    if (isParent(position)) {
                        return;
                    }
                    break;

                case R.id.ll_book_cat_item_progress_container:
                    // The container's tag is the ProgressButton set in getView, so sectionClick
                    // receives the button rather than the container.
                    ProgressButton tb = (ProgressButton) v.getTag();
                    StatusHolder sh = (StatusHolder) tb.getTag();
                    int p = sh.position;
                    if (isParent(p)) {
                        return;
                    } else {
                        sectionClick((View) v.getTag(), -1, p);
                    }
                    break;
            }
        }
    };

    private void showPdf(String name) {
        File file = LFS.fileWithName(ctx, name);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getApplicationContext().getPackageName() + ".FileProvider", file);

            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            _activity.startActivity(intent);
        } else {
            // Older releases pass the plain file URI through a chooser.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Intent target = Intent.createChooser(intent, "Open via: ");
            Uri uri = Uri.fromFile(file);

            SimpleLog.mark("open pdf: " + uri);
            intent.setDataAndType(uri, "application/pdf");
            _activity.startActivity(target);
        }
    }

    /**
     * Returns the last path segment, e.g. ".../files/ch3.pdf" gives "ch3.pdf"; String.split drops
     * trailing empty strings, so a trailing slash yields the segment before it. url must not be
     * null.
     */
    private String getNameFromUrl(String url) {
        String[] tmp = url.split("/");
        return tmp[tmp.length-1];
    }

    private int getItemLayout() {
        return R.layout.list_item_book_cat;
    }

    private int buttonVisibility(int position) {
        return isParent(position) ? View.INVISIBLE : View.VISIBLE;
    }

    /**
     * A row is a heading when its dict has a "chapters" entry; headings get no download control.
     */
    private boolean isParent(int position) {
        Book.Dict item = (Book.Dict) getItem(position);
        return item.contain("chapters");
    }

    /**
     * Checks the same LFS location that downloads are written to.
     */
    private boolean fileExist(String name) {
        File file = LFS.fileWithName(ctx, name);
        return file.exists();
    }

    public void setContext(Context ctx) {
        this.ctx = ctx;
    }

    public void setBook(Book book) {
        this.mBook = book;
    }

    public void setInflater(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public void setActivity(Activity a) {
        this._activity = a;
    }
}
