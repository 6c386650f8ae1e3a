/*
 * Lists statistic categories read from the local database and opens the Stat page for the one
 * tapped. reloadData queries every StatCat row, hands them to FactAdapter and updates the empty
 * placeholder. It first runs from initVariables, before initViews has found the views, which is
 * why it checks for a null adapter and a null placeholder. A tap maps the list position back into
 * _statCats and asks MainBoard to switch pages with that category's id, and backup saves no state.
 */
package mo.gov.gcs.yearbook.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import mo.gov.gcs.yearbook.AppContext;
import mo.gov.gcs.yearbook.R;
import mo.gov.gcs.yearbook.activities.MainBoard;
import mo.gov.gcs.yearbook.adapters.FactAdapter;
import mo.gov.gcs.yearbook.helpers.Octopus;
import mo.gov.gcs.yearbook.models.StatCat;
import mo.gov.gcs.yearbook.utils.SimpleLog;

import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

/**
 * 年刊 數據
 */
public class Fact extends Block {

  private AppContext _appCtx;
  private FactAdapter _adapter;
  private ListView _lvContent;
  private List<StatCat> _statCats;
  private RelativeLayout _placeHolder;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_fact, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    initVariables();
    initViews();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void backup() {}

  private void initVariables() {
    _appCtx = (AppContext)getActivity().getApplication();
    _adapter = new FactAdapter();
    _adapter.setContext(_appCtx);
    _adapter.setInflater(LayoutInflater.from(_appCtx));

    // Runs before initViews, so _placeHolder is still null here and initViews sets its visibility
    // instead.
    reloadData();
  }

  private void initViews() {
    View container = getView();
    _lvContent = (ListView)container.findViewById(R.id.lv_fact);
    _placeHolder = (RelativeLayout)container.findViewById(R.id.rl_fact_placeholder);

    if(_statCats == null || _statCats.isEmpty()) {
      _placeHolder.setVisibility(View.VISIBLE);
    }

    _lvContent.setAdapter(_adapter);
    _lvContent.setOnItemClickListener(_itemClickListener);
  }

  private AdapterView.OnItemClickListener _itemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      SimpleLog.mark("position: ", position);
      onCatClick(position);
    }
  };

  private void onCatClick(int position) {
    // The position indexes _statCats directly because the adapter was given this same list in
    // reloadData.
    StatCat cat = _statCats.get(position);
    ((MainBoard)getActivity()).pageChangeTo(Stat.class, cat.getId());
  }

  public void reloadData() {
    try {
      // An empty WhereBuilder puts no condition on the query, so every StatCat row is returned.
      _statCats = (List)Octopus.client().findAllCustom(
          StatCat.class, WhereBuilder.b()
      );
    } catch (DbException e) {
      SimpleLog.mark(e.getLocalizedMessage());
      // A database error leaves an empty list, which shows the placeholder instead of failing.
      _statCats = new ArrayList<>();
    }

    // Lets reloadData be called from outside before onActivityCreated has built the adapter.
    if(_adapter == null) {
      _adapter = new FactAdapter();
    }

    // Null until initViews runs, so the first call skips this and initViews handles it.
    if(_placeHolder != null) {
      _placeHolder.setVisibility((_statCats != null && !_statCats.isEmpty()) ? View.GONE : View.VISIBLE);
    }

    _adapter.setStatCats(_statCats);
    _adapter.notifyDataSetChanged();
  }
}
