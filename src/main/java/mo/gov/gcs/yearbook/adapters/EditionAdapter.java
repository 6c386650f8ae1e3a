/*
 * Lays out a book list as shelf rows for a ListView. Row 0 shows the newest book as one large
 * cover with its term, and each later row shows up to three smaller covers. getShelfHeight gives
 * the row count. For each slot, getView asks setupCover, which uses getBookIndex to map (row,
 * column) to a position in the SparseArray, counting down from the last entry. setupCover then
 * loads the cover from the local file cache or through ImageLoader. Covers and the top index area
 * carry the book id as their tag, and one shared click listener passes that id to the Edition
 * fragment held through a weak reference.
 */
package mo.gov.gcs.yearbook.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import mo.gov.gcs.yearbook.AppContext;
import mo.gov.gcs.yearbook.R;
import mo.gov.gcs.yearbook.fragments.Edition;
import mo.gov.gcs.yearbook.helpers.ImageLoader;
import mo.gov.gcs.yearbook.models.BookMini;
import mo.gov.gcs.yearbook.utils.LFS;

/**
 * Adapter use for edition cover list.
 *
 */
public class EditionAdapter extends BaseAdapter {
    /**
     * Covers per row after the top row; getBookIndex and getShelfHeight both step through the
     * books in groups of this size.
     */
    private final int BOOK_NUMBER_PER_LEVEL = 3;
    /**
     * Fewest rows shown whenever there is at least one book; rows past the oldest book are drawn
     * with all covers hidden.
     */
    private final int MIN_LEVEL = 4;
    private AppContext appCtx;
    private SparseArray<BookMini> books;
    private List<PlaceHolder> placeHolderReferences;
    private LayoutInflater inflater;
    /**
     * Column indexes passed to setupCover: the top cover is 0 and the three lower covers are 1 to
     * 3, and getBookIndex adds these values directly into its offset.
     */
    private static final int COVER_INDEX_TOP = 0;
    /**
     * View types for getItemViewType; only row 0 is VT_TOP.
     */
    private static final int VT_TOP = 0;
    private static final int VT_OTHER = 1;
    private static final int VT_COUNT = 2;
    private static final int COVER_INDEX_LEFT = 1;
    private static final int COVER_INDEX_MIDDLE = 2;
    private static final int COVER_INDEX_RIGHT = 3;
    /**
     * Held weakly so the adapter does not keep the Edition fragment alive; clicks that arrive
     * after the fragment has been collected are ignored.
     */
    private WeakReference<Edition> weakRef;

    public EditionAdapter(Context context, SparseArray<BookMini> books) {
        this.appCtx = (AppContext) context.getApplicationContext();
        this.books = books;
        this.inflater = LayoutInflater.from(this.appCtx);
        this.placeHolderReferences = new ArrayList<>();
    }

    /**
     * Replaces the array only; the list does not redraw until notifyDataSetChanged is called on
     * this adapter.
     */
    public void setBooks(SparseArray<BookMini> books) {
        this.books = books;
    }

    public void setReference(Edition instance) {
        this.weakRef = new WeakReference<>(instance);
    }

    public Edition getReference() {
        if (this.weakRef != null) {
            return this.weakRef.get();
        }

        return null;
    }

    /**
     * Reads the book id that setupCover stored as the clicked view's tag; the cast unboxes it, so
     * the tag must be an Integer.
     */
    private View.OnClickListener coverClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int bookId = (int) v.getTag();
            coverClicked(bookId);
        }
    };

    @Override
    public int getCount() {
        // Counts rows, not books: one top row plus rows of three, padded up to MIN_LEVEL.
        return getShelfHeight();
    }

    @Override
    public Object getItem(int position) {
        // A row holds up to three books, so no single item is returned; clicks identify books
        // through view tags instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? VT_TOP : VT_OTHER;
    }

    @Override
    public int getViewTypeCount() {
        return VT_COUNT;
    }

    @Override
    public View getView(final int row, View convertView, ViewGroup parent) {
        PlaceHolder holder;
        int viewType = this.getItemViewType(row);

        // Click listeners are attached only when a row view is first inflated; recycled views keep
        // them, and only the tags change on each bind.
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.list_item_edition, null);
            holder = new PlaceHolder();

            this.placeHolderReferences.add(holder);

            holder.topFrame = convertView.findViewById(R.id.rl_edition_item_top_container);
            holder.otherFrame = convertView.findViewById(R.id.rl_edition_item_other_container);

            holder.rlCoverTop = (RelativeLayout) convertView.findViewById(R.id.rl_edition_top_cover);
            holder.ivCoverTop = (ImageView) convertView.findViewById(R.id.iv_edition_top_cover);
            holder.tvTerm = (TextView) convertView.findViewById(R.id.tv_edition_top_issue_term);
            holder.llIndex = (LinearLayout) convertView.findViewById(R.id.ll_edition_top_issue_index);

            holder.rlOtherContainer = (RelativeLayout) convertView.findViewById(R.id.rl_edition_item_other_container);
            holder.rlCoverLeft = (RelativeLayout) convertView.findViewById(R.id.rl_edition_other_cover_left);
            holder.rlCoverMiddle = (RelativeLayout) convertView.findViewById(R.id.rl_edition_other_cover_middle);
            holder.rlCoverRight = (RelativeLayout) convertView.findViewById(R.id.rl_edition_other_cover_right);
            holder.ivCoverLeft = (ImageView) convertView.findViewById(R.id.iv_edition_other_cover_left);
            holder.ivCoverMiddle = (ImageView) convertView.findViewById(R.id.iv_edition_other_cover_middle);
            holder.ivCoverRight = (ImageView) convertView.findViewById(R.id.iv_edition_other_cover_right);

            holder.rlCoverTop.setOnClickListener(this.coverClickedListener);
            holder.rlCoverLeft.setOnClickListener(this.coverClickedListener);
            holder.rlCoverMiddle.setOnClickListener(this.coverClickedListener);
            holder.rlCoverRight.setOnClickListener(this.coverClickedListener);
            holder.llIndex.setOnClickListener(this.coverClickedListener);

            convertView.setTag(holder);
        } else {
            holder = (PlaceHolder) convertView.getTag();
        }

        switch (viewType) {
            case VT_TOP:
                // The layout holds both the top frame and the three-cover frame; each view type
                // shows one and hides the other, which also resets a recycled view of the other
                // type.
                holder.topFrame.setVisibility(View.VISIBLE);
                holder.otherFrame.setVisibility(View.GONE);

                if (!this.setupCover(holder, row, COVER_INDEX_TOP)) {
                    //no any book
                    break;
                }

                break;
            case VT_OTHER:
                holder.topFrame.setVisibility(View.GONE);
                holder.otherFrame.setVisibility(View.VISIBLE);
                // All three covers are made visible first because a recycled row may still have
                // covers hidden by a previous bind.
                holder.rlCoverLeft.setVisibility(View.VISIBLE);
                holder.rlCoverRight.setVisibility(View.VISIBLE);
                holder.rlCoverMiddle.setVisibility(View.VISIBLE);

                // Books fill each row from left to right, so a missing cover means every cover to
                // its right is missing too, and each check hides that slot and the ones after it.
                // For example, with 5 books row 2 gets only the left cover, so its middle and
                // right containers are hidden, and row 3 hides all three.
                if (!this.setupCover(holder, row, COVER_INDEX_LEFT)) {
                    holder.rlCoverLeft.setVisibility(View.GONE);
                    holder.rlCoverRight.setVisibility(View.GONE);
                    holder.rlCoverMiddle.setVisibility(View.GONE);
                    break;
                }

                if (!this.setupCover(holder, row, COVER_INDEX_MIDDLE)) {
                    holder.rlCoverRight.setVisibility(View.GONE);
                    holder.rlCoverMiddle.setVisibility(View.GONE);
                    break;
                }

                if (!this.setupCover(holder, row, COVER_INDEX_RIGHT)) {
                    holder.rlCoverRight.setVisibility(View.GONE);
                    break;
                }

                break;
        }

        return convertView;
    }

    /**
     * Get shelf's height.
     *
     * @return number of shelf levels, at least MIN_LEVEL when there are books.
     */
    private int getShelfHeight() {
        int total = this.books.size();

        if (total == 0) {
            return 0;
        }

        // Row 0 holds one book and each later row holds three. level is the full lower rows plus
        // the top row, and mod above 0 means one more partial row is needed. Example: 14 books
        // give mod 1 and level 5, so 6 rows; 13 books give mod 0 and level 5, so 5 rows; 7 books
        // give level 3, which is raised to MIN_LEVEL 4.
        int mod = (total - 1) % BOOK_NUMBER_PER_LEVEL;
        int level = (total - 1) / BOOK_NUMBER_PER_LEVEL + 1;

        if (level < MIN_LEVEL) {
            //return default height
            return MIN_LEVEL;
        }

        if (mod > 0) {
            return (level + 1);
        }

        return level;
    }

    /**
     * Get book's index with top to bottom.
     *
     * @param row the level of shelf.
     * @param index the column of shelf.
     * @return book index.
     */
    private int getBookIndex(int row, int index) {
        // Row 0 has only column 0, and the general formula would give offset -3 for it, so the
        // last array position is returned directly.
        if (row == 0 && index == 0) {
            //get first book.
            return this.books.size() - 1;
        }

        // Lower rows start at row 1 with columns 1 to 3, so offset counts books after the top one:
        // row 1 left is offset 1 and row 2 right is offset 6. A negative result means the slot
        // lies past the first array entry, and setupCover then returns false.
        int normalRow = row - 1;
        int offset = BOOK_NUMBER_PER_LEVEL * normalRow + index;

        //Books are taken from the end of the array, so the last one is shown first.
        return this.books.size() - offset - 1;
    }

    /**
     * Get the book at the given array index.
     *
     * @param index position in the books array.
     * @return the book.
     */
    private BookMini getBookWith(int index) {
        // valueAt takes an array position, not a key; SparseArray keeps entries sorted by
        // ascending key, so the top cover is the entry with the largest key.
        return this.books.valueAt(index);
    }

    /**
     * Setup cover image and it's container.
     *
     * @param holder the view holder.
     * @param row from top to bottom.
     * @param index from left to right
     * @return return true if has the book that need to show, otherwise return false.
     */
    private boolean setupCover(PlaceHolder holder, int row, int index) {
        int bookIndex = this.getBookIndex(row, index);
        if (bookIndex < 0) {
            return false;
        }

        RelativeLayout container = null;
        ImageView imageView = null;

        // Picks the holder's container and image for the column; an index outside 0 to 3 leaves
        // both null and the cover is skipped.
        switch (index) {
            case COVER_INDEX_TOP:
                container = holder.rlCoverTop;
                imageView = holder.ivCoverTop;
                break;
            case COVER_INDEX_LEFT:
                container = holder.rlCoverLeft;
                imageView = holder.ivCoverLeft;
                break;
            case COVER_INDEX_MIDDLE:
                container = holder.rlCoverMiddle;
                imageView = holder.ivCoverMiddle;
                break;
            case COVER_INDEX_RIGHT:
                container = holder.rlCoverRight;
                imageView = holder.ivCoverRight;
                break;
        }

        if (container == null || imageView == null) {
            return false;
        }

        BookMini book = this.getBookWith(bookIndex);
        // Only the top cover shows the term line. Its index area gets the same book id tag, so
        // tapping it reports the same book as tapping the cover.
        if (index == COVER_INDEX_TOP) {
            holder.llIndex.setTag(book.getId());
            holder.tvTerm.setText(this.appCtx.getStringFromRes(R.string.edition_issue_term) + " " + book.getTerm());
        }

        container.setTag(book.getId());

        // The cache file name is the term, an underscore, a language code from the root id and
        // ".png"; term 5 with root id 2 gives "5_en.png", and an unknown root id gives an empty
        // code.
        this.replaceImageWith(imageView, book.getCover(),book.getTerm() + "_" + this.getLocal(book.getRootId()) + ".png");

        return true;
    }

    /**
     * Replace old image with new.
     *
     * @param imageView
     * @param url remote cover url.
     * @param imageName cached file name.
     */
    private void replaceImageWith(ImageView imageView, String url, String imageName) {
        // Clearing first keeps a recycled row from showing the previous book's cover while the new
        // one loads, or when neither the cache nor a loader is available.
        this.clearImage(imageView);

        //check cache.
        File imgFile = LFS.fileWithName(this.appCtx, imageName);

        // A cached file is decoded on the calling thread. Otherwise the url goes to ImageLoader
        // with the view wrapped in a WeakReference; with no url or no loader client, the image
        // stays empty.
        if (imgFile.isFile()) {
            //load bitmap from cache
            Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            imageView.setImageBitmap(bitmap);
        } else if (url != null && ImageLoader.client() != null){
            //load bitmap from url.
            ImageLoader.client().load(new WeakReference<>(imageView), url);
        }
    }

    /**
     * Detach the callback of the current drawable.
     */
    private void clearImage(ImageView imageView) {
        if (imageView.getDrawable() != null) {
            Drawable old = imageView.getDrawable();
            // Detaching the callback stops the old drawable from referring back to this view
            // before it is dropped.
            old.setCallback(null);
            imageView.setImageDrawable(null);
        }
    }

    /**
     * Cover onClick listener.
     *
     * @param bookId
     */
    private void coverClicked(int bookId) {
        // The fragment may already have been collected; in that case the click does nothing.
        if (this.getReference() != null) {
            this.getReference().onCoverClicked(bookId);
        }
    }

    private LayoutInflater getInflater() {
        return this.inflater;
    }

    /**
     * Maps a root id to the language code used in cover file names: 1 gives zh, 2 gives en and 3
     * gives pt.
     */
    private String getLocal(int rootId) {
        switch (rootId) {
            case 1:
                return "zh";
            case 2:
                return "en";
            case 3:
                return "pt";
        }

        return "";
    }

    /**
     * Views of one row, looked up once at inflate time and reused through the row view's tag.
     */
    static class PlaceHolder {
        View topFrame;
        View otherFrame;

        RelativeLayout rlCoverTop;
        ImageView ivCoverTop;
        TextView tvTerm;
        LinearLayout llIndex;

        RelativeLayout rlOtherContainer;
        RelativeLayout rlCoverLeft;
        RelativeLayout rlCoverMiddle;
        RelativeLayout rlCoverRight;
        ImageView ivCoverLeft;
        ImageView ivCoverMiddle;
        ImageView ivCoverRight;
    }
}
