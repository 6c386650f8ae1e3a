/*
 * Shows the download queue in a RecyclerView, one row per operation with its title and a dimmed
 * background while paused. The constructor keeps the caller's Vector itself. setQueue copies the
 * given one into a new Vector and redraws every row, so later changes to the caller's list only
 * reach the adapter when setQueue is called again.
 */
package mo.gov.gcs.yearbook.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Vector;

import mo.gov.gcs.yearbook.R;
import mo.gov.gcs.yearbook.helpers.DownloadManager;

public class DownloadPageAdapter extends RecyclerView.Adapter<DownloadPageAdapter.ViewHolder> {

    private Vector<DownloadManager.Operation> _queue;

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTitle;
        private LinearLayout llContainer;

        public ViewHolder(View itemView) {
            super(itemView);
            llContainer = itemView.findViewById(R.id.ll_dl_page_container);
            tvTitle = itemView.findViewById(R.id.tv_dl_page_title);
        }
    }

    public DownloadPageAdapter(Vector<DownloadManager.Operation> queue) {
        super();
        this._queue = queue;
    }

    @Override
    public DownloadPageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_dl_page, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(DownloadPageAdapter.ViewHolder holder, int position) {
        DownloadManager.Operation op = _queue.get(position);

        // Paused operations get the dim background and every other status the normal one; both are
        // set on each bind because holders are recycled.
        if (op.getStatus() == DownloadManager.S_PAUSED) {
            holder.llContainer.setBackgroundResource(R.drawable.lv_download_item_dim);
        } else {
            holder.llContainer.setBackgroundResource(R.drawable.lv_download_item);
        }

        holder.tvTitle.setText(op.getTitle());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return _queue.size();
    }

    public void setQueue(Vector<DownloadManager.Operation> queue) {
        this._queue = new Vector<>(queue);
        notifyDataSetChanged();
    }

}
