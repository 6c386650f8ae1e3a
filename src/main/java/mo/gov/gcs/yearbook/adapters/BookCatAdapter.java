/*
 * Presents a book's chapters as an expandable list: groups with a "chapters" entry expand into
 * sub-chapters, and every leaf row, group or child, has a progress button that downloads, pauses,
 * resumes or opens its PDF. getGroupView and getChildView recycle rows and hand them to setupGroup
 * or setupChild, which tag the progress container with a position key and let setupProgress redraw
 * the button from the AppContext operation map or the file on disk. A tap goes through
 * _clickListener to onProgressClick, which checks connectivity, may ask before using mobile data,
 * and registers, pauses, resumes or opens the chapter. Operations are keyed as book id, group
 * position and child position joined by File.separator, with -1 as the group position for leaf
 * groups. setup must be called before the list requests any rows.
 */
package mo.gov.gcs.yearbook.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.telnoro.progressbutton.ProgressButton;

import java.io.File;
import java.lang.ref.WeakReference;

import mo.gov.gcs.yearbook.AppContext;
import mo.gov.gcs.yearbook.R;
import mo.gov.gcs.yearbook.helpers.DownloadManager;
import mo.gov.gcs.yearbook.models.Book;
import mo.gov.gcs.yearbook.utils.LFS;
import mo.gov.gcs.yearbook.utils.Reachability;
import mo.gov.gcs.yearbook.utils.SimpleLog;

public class BookCatAdapter extends BaseExpandableListAdapter {
    /**
     * Cached child-row views, kept as the row's tag.
     */
    static class ChildHolder {
        TextView tvTitle;
        ProgressButton pbProgress;
        LinearLayout llProgress;
    }

    /**
     * Cached group-row views; tvExpand shows + or - only for groups with sub-chapters.
     */
    static class GroupHolder {
        TextView tvTitle;
        TextView tvExpand;
        ProgressButton pbProgress;
        LinearLayout llProgress;
    }

    /**
     * Application context stored by setup; setupProgress casts it straight to AppContext.
     */
    private Context _ctx;
    /**
     * The activity is held weakly so the adapter does not keep it alive; PDF launches are skipped
     * once it has been collected.
     */
    private WeakReference<Activity> _parent;
    private Book _book;
    private Dialog _confirm = null;
    private LayoutInflater _inflater;

    /**
     * Container tags are the position key without the book id, e.g. "-1/4" or "2/0"; the button is
     * found inside the clicked container by the id its layout uses.
     */
    private View.OnClickListener _clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            String key = (String) v.getTag();
            ProgressButton pb;

            switch (v.getId()) {
                case R.id.ll_book_cat_parent_progress_container:
                    pb = v.findViewById(R.id.pb_book_cat_parent_progress);
                    break;
                default:
                    pb = v.findViewById(R.id.pb_book_cat_child_progress);
                    break;
            }

            onProgressClick(pb, key);
        }
    };

    /**
     * Positive answer to the mobile-data prompt: sets allow-3G on AppContext, so later taps pass
     * the getAllow3G checks without a prompt, then calls singleResume after needConfirm's callers
     * have parked the operation and button via setCurrentOP and setCurrentButton.
     */
    private DialogInterface.OnClickListener _alertClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            AppContext ctx = (AppContext) _ctx.getApplicationContext();
            ctx.setAllow3G(true);
            ctx.singleResume();
            dialog.dismiss();
        }
    };

    public BookCatAdapter() {
        super();
    }

    @Override
    public int getGroupCount() {
        return _book.getChapter().size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        Book.Dict group = (Book.Dict) getGroup(groupPosition);

        if (!group.contain("chapters")) {
            return 0;
        }

        return ((Book.Chapter) group.get("chapters")).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return _book.getChapter().valueAt(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Book.Dict group = (Book.Dict) getGroup(groupPosition);
        Book.Chapter chapters;

        chapters = (Book.Chapter) group.get("chapters");

        return chapters.valueAt(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View v;
        GroupHolder holder;

        // New rows inflate the group layout and cache its views; recycled ones reuse the cached
        // holder.
        if (null == convertView) {
            holder = new GroupHolder();
            v = _inflater.inflate(R.layout.list_item_book_cat_classic_group, null);
            holder.tvExpand = v.findViewById(R.id.tv_book_cat_expand);
            holder.tvTitle = v.findViewById(R.id.tv_book_cat_parent_title);
            holder.llProgress = v.findViewById(R.id.ll_book_cat_parent_progress_container);
            holder.pbProgress = v.findViewById(R.id.pb_book_cat_parent_progress);
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (GroupHolder) v.getTag();
        }

        setupGroup(holder, groupPosition, isExpanded);

        return v;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View v;
        ChildHolder holder;

        if (null == convertView) {
            holder = new ChildHolder();
            v = _inflater.inflate(R.layout.list_item_book_cat_classic_child, null);
            holder.tvTitle = v.findViewById(R.id.tv_book_cat_child_title);
            holder.llProgress = v.findViewById(R.id.ll_book_cat_child_progress_container);
            holder.pbProgress = v.findViewById(R.id.pb_book_cat_child_progress);
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (ChildHolder) v.getTag();
        }

        setupChild(holder, groupPosition, childPosition);

        return v;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        // Groups with sub-chapters return before the base class is told; only leaf groups reach
        // super.onGroupExpanded.
        Book.Dict group = (Book.Dict) getGroup(groupPosition);

        if (group.contain("chapters")) {
            return;
        }

        super.onGroupExpanded(groupPosition);
    }

    /**
     * Parses the short key, so "2/0" gives parent 2, position 0 and that child row, while "-1/4"
     * gives group 4 itself, then prefixes the book id to form the operation key. The branch
     * depends on whether an operation is registered and whether the file exists: open the file,
     * start a new download, or act on the existing operation's status.
     */
    private void onProgressClick(ProgressButton pbButton, String key) {
        AppContext ctx = (AppContext) _ctx.getApplicationContext();
        // Split before the book id is prefixed, so tmp holds only the parent and position.
        String[] tmp = key.split(File.separator);
        key = _book.getBookMini().getId() + File.separator + key;
        Book.Dict child;
        int parent = Integer.valueOf(tmp[0]);
        int position = Integer.valueOf(tmp[1]);
        if (parent == -1) {
            Book.Dict group = (Book.Dict) getGroup(position);
            child = group;
        } else {
            child = (Book.Dict) getChild(parent, position);
        }

        DownloadManager.Operation op = ctx.getOperationFromMap(key);
        String url = (String) child.get("pdf");
        String name = findNameFromPath(url);
        File file = LFS.fileWithName(ctx, name);
        String path = file.toString();
        String title = (String) child.get("title");
        // Read once and used by both the new-download and the resume paths.
        byte reachability = Reachability.isConnected(ctx);

        // No operation but the file is on disk: open it, provided the activity is still alive.
        if (null == op && file.exists() && null != _parent.get()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri uri = FileProvider.getUriForFile(_ctx, _ctx.getApplicationContext().getPackageName() + ".FileProvider", file);

                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                _parent.get().startActivity(intent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                Intent target = Intent.createChooser(intent, "Open via: ");
                Uri uri = Uri.fromFile(file);

                SimpleLog.mark("open pdf: " + uri);
                intent.setDataAndType(uri, "application/pdf");
                _parent.get().startActivity(target);
            }
        } else if (null == op && false == file.exists()) {
            // Without any network only a dialog is shown and no operation is created.
            if (reachability == Reachability.TYPE_NONE) {
                onNoNetwork(ctx);
            } else {
                // The operation is created before the mobile-data check so it can be parked in
                // AppContext while the user decides.
                op = DownloadManager.client().obtainOp(pbButton, url, name, path, key, title);

                // On mobile data without earlier consent the operation, key and button are parked
                // in AppContext and the prompt is shown instead of starting the download.
                if (reachability == Reachability.TYPE_MOBILE && !ctx.getAllow3G()) {
                    ctx.setCurrentOP(op);
                    ctx.setCurrentOPTag(key);
                    ctx.setCurrentButton(pbButton);
                    needConfirm(ctx);
                } else {
                    startDownload(ctx, op, pbButton, key);
                }
            }
        } else { //exist
            // Existing operation: its progress output is pointed at the tapped button first, since
            // the row may have been recycled.
            op.setTarget(pbButton);
            // Initialising and downloading both pause and switch to the download icon.
            if (op.getStatus() == DownloadManager.S_INIT) {
                pbButton.setUnpinnedDrawable(ctx.getResources().getDrawable(R.drawable.download));
                op.pause();
            } else if (op.getStatus() == DownloadManager.S_DOWNLOADING) {
                pbButton.setUnpinnedDrawable(ctx.getResources().getDrawable(R.drawable.download));
                op.pause();
            } else if (op.getStatus() == DownloadManager.S_PAUSED ||
                    op.getStatus() == DownloadManager.S_ERROR) {
                // Paused or failed operations resume only after the same network and mobile-data
                // checks as a new download; here the parked tag is null rather than the key.
                if (reachability == Reachability.TYPE_NONE) {
                    onNoNetwork(ctx);
                    return;
                }
                if (reachability == Reachability.TYPE_MOBILE && !((AppContext) _ctx.getApplicationContext()).getAllow3G()) {
                    ctx.setCurrentOP(op);
                    ctx.setCurrentOPTag(null);
                    ctx.setCurrentButton(pbButton);
                    needConfirm(ctx);
                    return;
                }
                // A failed operation is registered again under its key before resuming; a paused
                // one is left as registered.
                if (op.getStatus() == DownloadManager.S_ERROR) {
                    ctx.pushOp(key, op);
                }
                pbButton.setUnpinnedDrawable(ctx.getResources().getDrawable(R.drawable.pause));
                op.resume();
                ctx.resumeOp();
            } else if (op.getStatus() == DownloadManager.S_COMPLETE) {
                //delegate to external pdf viewer
                if (null != _parent.get()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri uri = FileProvider.getUriForFile(_ctx, _ctx.getApplicationContext().getPackageName() + ".FileProvider", file);

                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                        intent.setData(uri);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        _parent.get().startActivity(intent);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        Intent target = Intent.createChooser(intent, "Open via: ");
                        Uri uri = Uri.fromFile(file);

                        SimpleLog.mark("open pdf: " + uri);
                        intent.setDataAndType(uri, "application/pdf");
                        _parent.get().startActivity(target);
                    }
                }
            }
        }
    }

    /**
     * Built on AppContext's present context, because the application context stored in _ctx has no
     * window to host a dialog; No and cancel only close it, and nothing in this class then starts
     * the parked operation.
     */
    private void needConfirm(AppContext ctx) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx.getPresentContext());
        alertDialogBuilder.setTitle(R.string.download_permission_title)
                .setMessage(R.string.download_permission_3g)
                .setPositiveButton(R.string.button_yes, _alertClickListener)
                .setNegativeButton(R.string.button_no, null)
                .setCancelable(true);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Registers the operation before showing pause and calling resumeOp, so setupProgress finds it
     * under the same key when rows are rebound.
     */
    private void startDownload(AppContext ctx, DownloadManager.Operation op, ProgressButton pb, String key) {
        ctx.pushOp(key, op);
        pb.setUnpinnedDrawable(ctx.getResources().getDrawable(R.drawable.pause));
        ctx.resumeOp();
    }

    /**
     * Informational dialog only; nothing is queued.
     */
    private void onNoNetwork(AppContext ctx) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx.getPresentContext());
        alertDialogBuilder.setTitle(R.string.download_permission_title)
                .setMessage(R.string.download_permission_none)
                .setPositiveButton(R.string.button_yes, null)
                .setCancelable(true);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Groups with sub-chapters show the +/- expander and hide the progress container; leaf groups
     * do the reverse and get their button drawn with group position -1.
     */
    private void setupGroup(GroupHolder holder, int position, boolean isExpand) {
        Book.Dict chapter = (Book.Dict) getGroup(position);
        String title = (String) chapter.get("title");
        boolean isParent = chapter.contain("chapters");
        int expandVisibility = isParent ? View.VISIBLE : View.INVISIBLE;
        int progressVisibility = expandVisibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
        String expandLabel = isExpand ? "-" : "+";

        holder.tvTitle.setText(title);
        holder.tvExpand.setText(expandLabel);
        holder.tvExpand.setVisibility(expandVisibility);
        // Tag and listener are set even when the container is hidden, so a recycled view always
        // carries this group's key.
        holder.llProgress.setTag("-1" + File.separator + position);
        holder.llProgress.setOnClickListener(_clickListener);
        holder.llProgress.setVisibility(progressVisibility);
        if (expandVisibility == View.INVISIBLE) {
            setupProgress(holder.pbProgress, chapter, -1, position);
        }
    }

    private void setupChild(ChildHolder holder, int gPos, int cPos) {
        Book.Dict child = (Book.Dict) getChild(gPos, cPos);
        String title = (String) child.get("title");

        holder.tvTitle.setText(title);
        // Child key is "group/child", the same form setupProgress uses after the book id.
        holder.llProgress.setTag(gPos + File.separator + cPos);
        holder.llProgress.setOnClickListener(_clickListener);

        setupProgress(holder.pbProgress, child, gPos, cPos);
    }

    /**
     * Draws the button from the operation registered under book id/gPos/cPos, e.g. "7/2/0", or,
     * when there is none, from whether the file exists. Only unfinished operations are rebound to
     * the button; S_INIT shows the pause icon and every other unfinished status the download icon.
     */
    private void setupProgress(ProgressButton ibProgress, Book.Dict chapter, int gPos, int cPos) {
        String url = (String) chapter.get("pdf");
        String key = _book.getBookMini().getId() + File.separator + gPos + File.separator + cPos;
        String name = findNameFromPath(url);
        // _ctx is the application context from setup, so this cast needs the application class to
        // be AppContext.
        DownloadManager.Operation op = ((AppContext) _ctx).getOperationFromMap(key);

        if (null == op) {
            if (LFS.fileWithName(_ctx, name).exists()) {
                ibProgress.setPinned(true);
                ibProgress.setProgress(ibProgress.getMax());
            } else {
                ibProgress.setPinned(false);
                ibProgress.setProgress(0);
            }
        } else {
            if (op.getStatus() == DownloadManager.S_COMPLETE) {
                ibProgress.setPinned(true);
                ibProgress.setProgress(ibProgress.getMax());
            } else {
                ibProgress.setPinned(false);
                ibProgress.setProgress(0);

                if (op.getStatus() == DownloadManager.S_INIT) {
                    ibProgress.setUnpinnedDrawable(_ctx.getResources().getDrawable(R.drawable.pause));
                } else {
                    ibProgress.setUnpinnedDrawable(_ctx.getResources().getDrawable(R.drawable.download));
                }
                op.setTarget(ibProgress);
            }
        }
    }

    /**
     * Keeps only the application context and a weak reference to the activity, so the adapter
     * never holds the activity strongly.
     */
    public void setup(Context ctx, WeakReference<Activity> parent, Book book, LayoutInflater inflater) {
        this._ctx = ctx.getApplicationContext();
        this._parent = parent;
        this._book = book;
        this._inflater = inflater;
    }

    /**
     * Replaces the data without refreshing the list.
     */
    public void setBook(Book book) {
        this._book = book;
    }

    /**
     * Returns the last URL segment as the file name, e.g. ".../ch3.pdf" gives "ch3.pdf"; url must
     * not be null.
     */
    public String findNameFromPath(String url) {
        String[] tmp = url.split("/");
        return tmp[tmp.length - 1];
    }
}
