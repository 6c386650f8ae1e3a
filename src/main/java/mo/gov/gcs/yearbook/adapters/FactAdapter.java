/*
 * Lists statistics categories as an indented tree, in the order of the given list. Each row's look
 * depends on the category's level: roots get an icon chosen by id and the largest text,
 * first-level entries get medium text, and deeper entries the smallest. A category whose rgt minus
 * lft is 1 is treated as having no children, and such rows show the child marker. At level 1 only
 * such rows are enabled, while roots are never enabled and deeper rows always are. Titles follow
 * the app's current language, with Chinese as the fallback.
 */
package mo.gov.gcs.yearbook.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import mo.gov.gcs.yearbook.AppConfig;
import mo.gov.gcs.yearbook.AppContext;
import mo.gov.gcs.yearbook.R;
import mo.gov.gcs.yearbook.models.StatCat;

public class FactAdapter extends BaseAdapter {
    private Context _ctx;
    private LayoutInflater _inflater;
    private List<StatCat> _statCats;

    static class PlaceHolder {
        TextView tvTitle;
        TextView tvChild;
        ImageView ivParent;
    }

    @Override
    public boolean isEnabled(int position) {
        StatCat cat = (StatCat) getItem(position);

        //if is root it should disable
        if (cat.getLevel() == 0) {
            return false;
        }

        //if first level has children should disable
        if (cat.getLevel() == 1) {
            // For example, lft 4 and rgt 5 give 1, an entry with no children, so the row can be
            // tapped; lft 4 and rgt 9 enclose children, so the row is disabled.
            return cat.getRgt() - cat.getLft() == 1;
        }

        return true;
    }

    @Override
    public int getCount() {
        return _statCats == null ? 0 : _statCats.size();
    }

    @Override
    public Object getItem(int position) {
        return _statCats == null ? null : _statCats.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PlaceHolder holder;

        if (convertView == null) {
            holder = new PlaceHolder();
            convertView = _inflater.inflate(R.layout.list_item_fact, null);

            holder.ivParent = (ImageView) convertView.findViewById(R.id.iv_fact_item_parent);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_fact_item_title);
            holder.tvChild = (TextView) convertView.findViewById(R.id.tv_fact_item_child);

            convertView.setTag(holder);
        } else {
            holder = (PlaceHolder) convertView.getTag();
        }

        if (_statCats != null) {
            this.setupHolder(holder, position);
        }

        return convertView;
    }

    private void setupHolder(PlaceHolder holder, int position) {
        StatCat cat = (StatCat) getItem(position);
        String title = getTitleByLocale(cat);
        // Every visibility, size, colour and margin is recomputed on each bind, so a recycled row
        // keeps nothing from the category it showed before.
        int parentVisible = View.INVISIBLE;
        int childVisible = View.INVISIBLE;

        float size = 14;
        // Colours are eight-digit strings that Color.parseColor reads as alpha, then red, green
        // and blue; this default and size 14 apply to rows below level 1.
        String color = "#d0d0d0d0";
        int resId = 0;
        int marginLeft = 0;

        if (cat.getLevel() == 0) {
            marginLeft = 70;

            // Only ids 1 and 32 to 36 have icons; any other root keeps resId 0.
            if (cat.getId() == 1) {
                resId = R.drawable.stat_cat_1;
            } else if (cat.getId() == 32){
                resId = R.drawable.stat_cat_2;
            } else if (cat.getId() == 33) {
                resId = R.drawable.stat_cat_3;
            } else if (cat.getId() == 34) {
                resId = R.drawable.stat_cat_4;
            } else if (cat.getId() == 35) {
                resId = R.drawable.stat_cat_5;
            } else if (cat.getId() == 36) {
                resId = R.drawable.stat_cat_6;
            }

            size = 18;
            parentVisible = View.VISIBLE;
            color = "#d0d07000";
        } else if (cat.getLevel() == 1) {
            // Same leaf test as isEnabled: an rgt minus lft of 1 shows the child marker.
            if (cat.getRgt() - cat.getLft() == 1) {
                childVisible = View.VISIBLE;
            }

            size = 16;
            marginLeft = 105;
            color = "#d0ffd0b0";
        } else {
            if (cat.getRgt() - cat.getLft() == 1) {
                childVisible = View.VISIBLE;
            }

            marginLeft = 155;
        }

        // The icon's left margin sets the indent for each level: 70, 105 or 155 pixels. INVISIBLE,
        // unlike GONE, keeps the icon's space, so non-root rows are indented even without an icon.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.ivParent.getLayoutParams();

        params.setMargins(marginLeft, 7, 0, 7);
        holder.ivParent.setLayoutParams(params);
        holder.ivParent.setVisibility(parentVisible);

        if (parentVisible == View.VISIBLE) {
            holder.ivParent.setImageResource(resId);
        }

        holder.tvChild.setVisibility(childVisible);

        holder.tvTitle.setText(title);
        holder.tvTitle.setTextColor(Color.parseColor(color));
        holder.tvTitle.setTextSize(size);
    }

    /**
     * Name for EN or PT, and the Chinese name for any other language.
     */
    private String getTitleByLocale(StatCat cat) {
        AppContext appCtx = (AppContext) _ctx.getApplicationContext();
        switch (appCtx.getI18n()) {
            case AppConfig.I18N_EN:
                return cat.getNameEn();
            case AppConfig.I18N_PT:
                return cat.getNamePt();
        }

        return cat.getNameZh();
    }

    /**
     * Only the application context is kept; it is used just to read the language setting.
     */
    public void setContext(Context ctx) {
        _ctx = ctx.getApplicationContext();
    }

    public void setInflater(LayoutInflater inflater) {
        _inflater = inflater;
    }

    public void setStatCats(List<StatCat> statCats) {
        _statCats = statCats;
    }
}
