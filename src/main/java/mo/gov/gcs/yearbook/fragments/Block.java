/*
 * Base fragment that keeps its state in a FragBundle. Subclasses write their state in backup(),
 * backupClone() runs that and returns a full copy, and restore() swaps in a bundle before the
 * fragment resumes. It also derives the year range for books from a stored settings row.
 */
package mo.gov.gcs.yearbook.fragments;

import android.app.Fragment;
import android.os.Bundle;

import mo.gov.gcs.yearbook.AppConfig;
import mo.gov.gcs.yearbook.AppContext;
import mo.gov.gcs.yearbook.helpers.Octopus;
import mo.gov.gcs.yearbook.models.Setting;
import mo.gov.gcs.yearbook.utils.FragBundle;
import mo.gov.gcs.yearbook.utils.SimpleLog;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

public abstract class Block extends Fragment {

    protected  FragBundle _bundle;

    public Block() {
        _bundle = FragBundle.newBundle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The bundle is cleared when the fragment is destroyed, so state meant to outlive it must
        // be taken through backupClone() first.
        _bundle.clear();
    }

    public abstract void backup();

    public FragBundle backupClone() {
        backup();
        return _bundle.fullClone();
    }

    public void restore(FragBundle bundle) {
        this._bundle = bundle;
    }

    public int getMinYear(AppContext appCtx) {
        try {
            JSONObject json = getSettingJson();
            // The key carries the language code from getLang, so Portuguese reads
            // book_year_min_pt. A missing row, malformed JSON or a non-numeric value all land in
            // the catch, which returns a fixed minimum.
            return Integer.parseInt(json.getString("book_year_min_" + getLang(appCtx)));
        } catch(Exception e) {
            SimpleLog.mark(e.getLocalizedMessage());
            return 2001;
        }
    }

    public int getMaxYear(AppContext appCtx) {
        // Returns a fixed value and does not read the settings row.
        return 2023;
    }

    /**
     * Any language other than English or Portuguese maps to zh.
     */
    private String getLang(AppContext appCtx) {
        byte i18n = appCtx.getI18n();
        switch(i18n){
            case AppConfig.I18N_EN:
                return "en";
            case AppConfig.I18N_PT:
                return "pt";
            case AppConfig.I18N_ZH:
            default:
                return "zh";
        }
    }

    private JSONObject getSettingJson() throws DbException, JSONException {
        String jsonString = Octopus.client().findFirstWith(Setting.class, WhereBuilder.b("slug", "=", "setting_v1_4")).getValue();
        return new JSONObject(jsonString);
    }
}
