/*
 * Lists the config directories known to FilterConfigManager and lets the user choose the selected
 * one, regenerate a params file, or drop an entry from the list. initView loads the entries once
 * on an io thread, sorts them and shows them through FilterAdapter, which tells rows apart by a
 * position tag used for clicks and long clicks. The choice is held in selectedFilterName and saved
 * with saveSelectedConfig after every change, and StickerConfigActivity reads that value when it
 * resumes. Tapping a row with no params file, or its regenerate button, opens a type menu whose
 * choice returns through onRequestResult, and generateFilter then rewrites params off the main
 * thread and selects the config.
 */
package com.lemon.faceu.editor.config;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lemon.faceu.common.core.AppContext;
import com.meiyanmeizhuangzipaixangji.com.R;
import com.lemon.faceu.openglfilter.gpuimage.config.FilterConfigParser;
import com.lemon.faceu.openglfilter.gpuimage.group.FilterGroup2;
import com.lemon.faceu.openglfilter.gpuimage.sticker.FilterParams;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.draletro.beauty.uimodule.fragment.BaseActivity;
import com.draletro.beauty.uimodule.widget.ConfirmDialog;
import com.draletro.beauty.uimodule.widget.ListDialogBuilder;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SwitchFilterActivity extends BaseActivity {
    /**
     * Stays null until the background load delivers; getItemCount treats null as an empty list.
     */
    List<FilterConfigManager.ConfigEntry> filters;
    RecyclerView filterList;
    String selectedFilterName;
    SwitchFilterActivity.FilterAdapter adapter;

    RelativeLayout loadingLayout;


    @Override
    protected int getLayoutId() {
        return R.layout.layout_swtich_filter;
    }

    @Override
    protected void initView(FrameLayout fl_containerView, Bundle savedInstanceState) {

        loadingLayout = (RelativeLayout) fl_containerView.findViewById(R.id.rl_generate_params);
        // nullToEmpty keeps the equals check in onBindViewHolder from seeing null.
        selectedFilterName = StringUtils.nullToEmpty(FilterConfigManager.getSelectedConfig());
        filterList = (RecyclerView) findViewById(R.id.rv_filter_list);
        LinearLayoutManager linearLayout = new LinearLayoutManager(this);
        filterList.setLayoutManager(linearLayout);
        adapter = new SwitchFilterActivity.FilterAdapter();
        filterList.setAdapter(adapter);
        // subscribeOn puts the listing in map on an io thread, and observeOn delivers the result
        // to the main thread, where it is sorted and shown.
        Observable.just(FilterConfigManager.configDir).map(new Function<String, List<FilterConfigManager.ConfigEntry>>() {
            @Override
            public List<FilterConfigManager.ConfigEntry> apply(String dir) throws Exception {
                return FilterConfigManager.listConfigEntries();
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Consumer<List<FilterConfigManager.ConfigEntry>>() {
            @Override
            public void accept(List<FilterConfigManager.ConfigEntry> filterNames) {
                filters = filterNames;
                // Sorted in place by ConfigEntry's natural order, so adapter positions match the
                // sorted order.
                Collections.sort(filters);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * option is the config name; the chosen type and this name are handed to generateFilter.
     */
    void showGenerateDialog(String option) {
        ListDialogBuilder dfbuilder = new ListDialogBuilder();
        dfbuilder.setTitle("新特效", "请指定特效类型");

        // These ids become the type in generateFilter: 2 runs generateFromFilter, 1 runs
        // generateFromParams.
        dfbuilder.addItem(1, "多阶段特效");
        dfbuilder.addItem(2, "动态贴纸");
        dfbuilder.setCancelButton(getString(R.string.str_cancel), true, -15611235);

        // The config name is stored in the dialog params so that onRequestResult can read it
        // back from requestData.
        dfbuilder.getParams().putString("filter_name", option);
        startFragmentFromProvider(1, dfbuilder.build());
    }

    @Override
    protected void onRequestResult(int targetRequestCode, int resultCode, Bundle requestData, Bundle resultData) {
        switch (targetRequestCode) {
            case 1: {
                if (RESULT_OK == resultCode) {
                    int type = resultData.getInt("menufragment:result");
                    String filter = requestData.getString("filter_name");
                    generateFilter(type, filter);

                }
                break;
            }

            default:
                break;
        }

    }

    /**
     * Any Throwable from generation is logged and swallowed, so map always emits true; the
     * main-thread consumer then always hides the loading view and selects filterName, even when
     * generation failed.
     */
    void generateFilter(int type, final String filterName) {
        loadingLayout.setVisibility(View.VISIBLE);
        Observable.just(type).map(new Function<Integer, Boolean>() {
            @Override
            public Boolean apply(Integer integer) throws Exception {
                try {
                    if (2 == integer) {
                        generateFromFilter(filterName);
                    } else if (1 == integer) {
                        generateFromParams(filterName);
                    }
                } catch (Throwable e) {
                    Logger.e("SwitchFilterActivity", "can't generate for " + filterName + " for " + e.getMessage());
                }
                return true;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean s) throws Exception {
                loadingLayout.setVisibility(View.GONE);
                selectedFilterName = filterName;
                adapter.notifyDataSetChanged();
                try {
                    FilterConfigManager.saveSelectedConfig(selectedFilterName);
                } catch (Exception e) { Toast.makeText(SwitchFilterActivity.this, "保存失败！", Toast.LENGTH_SHORT).show(); }
            }
        });
    }

    /**
     * Binds one list row; only the regenerate button gets this holder as its listener, while
     * clicks on the whole row go to FilterAdapter.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameView;
        ImageView regenButton;
        View rootView;
        String filterName;

        public ItemViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            nameView = (TextView) rootView.findViewById(R.id.tv_filter_item_name);
            regenButton = (ImageView) rootView.findViewById(R.id.iv_regen_filter_data);
            regenButton.setOnClickListener(this);

        }

        /**
         * Called on every bind, so filterName follows whatever entry the recycled row now shows.
         */
        public void bindName(String nameStrig) {
            filterName = nameStrig;
            nameView.setText(nameStrig);
            regenButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            showGenerateDialog(filterName);
        }
    }

    /**
     * Loads the FilterGroup2 for the name and writes its state JSON as params; a JSON failure
     * shows a toast, while other exceptions reach generateFilter.
     */
    void generateFromParams(String filterName) throws Exception {
        FilterGroup2 newFilter = FilterConfigManager.loadFilterGroup(filterName);
        try {
            JSONObject newJson = FilterConfigParser.filterStateToJson(newFilter);
            FilterConfigManager.saveParams(filterName, newJson.toString());
        } catch (JSONException e) {
            Toast.makeText(AppContext.getInstance().getContext(), "生成配置失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the FilterParams for the name and writes it back as item-list JSON; IOException from
     * loading reaches generateFilter.
     */
    void generateFromFilter(String filterName) throws IOException {
        FilterParams oldFilter = FilterConfigManager.loadStickerGroup(filterName);

        try {
            String newFilterParams = FilterConfigParser.itemListToJson(oldFilter);
            FilterConfigManager.saveParams(filterName, newFilterParams);
        } catch (JSONException e) {
            Toast.makeText(AppContext.getInstance().getContext(), "生成配置失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One adapter instance is the click and long-click listener for every row, which is why each
     * row carries its position as a tag.
     */
    class FilterAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {
        LayoutInflater mLayoutInflater;

        public FilterAdapter() {
            mLayoutInflater = LayoutInflater.from(SwitchFilterActivity.this);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = mLayoutInflater.inflate(R.layout.layout_filter_item, parent, false);
            SwitchFilterActivity.ItemViewHolder itemViewHolder = new SwitchFilterActivity.ItemViewHolder(itemView);

            return itemViewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            SwitchFilterActivity.ItemViewHolder myHolder = (SwitchFilterActivity.ItemViewHolder) holder;

            String filterName = filters.get(position).fileName;


            myHolder.bindName(filterName);

            myHolder.rootView.setOnLongClickListener(this);
            myHolder.rootView.setOnClickListener(this);
            myHolder.rootView.setTag(position);

            // The selection colour takes precedence over the stripes; for example, an unselected
            // row at position 3 is odd and gets the second stripe colour.
            if (selectedFilterName.equals(filterName)) {
                myHolder.itemView.setBackgroundColor(0xFFCEF4E8);
            } else if (position % 2 == 1) {
                myHolder.itemView.setBackgroundColor(0xFFEEEEEE);
            } else {
                myHolder.itemView.setBackgroundColor(0xFFFFFFFF);
            }



        }

        @Override
        public int getItemCount() {

            return filters == null ? 0 : filters.size();
        }

        @Override
        public boolean onLongClick(View v) {
            // The tag is the adapter position set in onBindViewHolder. Returning true keeps the
            // click listener from also selecting the row after a long press.
            int pos = (int) v.getTag();

            ConfirmDialog md = new ConfirmDialog(SwitchFilterActivity.this);
            md.setContentText("是否删除 " + filters.get(pos).fileName + " ？");
            md.setConfirmText(getString(R.string.str_ok));
            md.setCancelText(getString(R.string.str_cancel));
            md.setOnConfirmClickListener(new DeleteConfirmListener(filters.get(pos).fileName));

            md.setCanceledOnTouchOutside(true);
            md.setOnCancelClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            md.show();

            return true;
        }

        @Override
        public void onClick(View v) {
            // A config with no params file opens the type menu instead of being selected.
            Integer option = (int) v.getTag();
            String filter = filters.get(option).fileName;

            File file = new File(FilterConfigManager.configDir + "/" + filter + "/params");
            if (!file.exists()) {
                showGenerateDialog(filter);
                return;
            }

            // The whole list is refreshed because the row that held the old highlight is not
            // tracked.
            selectedFilterName = filter;
            adapter.notifyDataSetChanged();
            try {
                FilterConfigManager.saveSelectedConfig(selectedFilterName);
            } catch (Exception e) { Toast.makeText(SwitchFilterActivity.this, "保存失败！", Toast.LENGTH_SHORT).show(); }
        }
    }

    class DeleteConfirmListener implements DialogInterface.OnClickListener {
        String filterName;

        public DeleteConfirmListener(String filterName) {
            this.filterName = filterName;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Every entry with a matching name is removed from the in-memory list only. Nothing is
            // deleted from disk here.
            Iterator<FilterConfigManager.ConfigEntry> iter = filters.iterator();
            while (iter.hasNext()) {
                FilterConfigManager.ConfigEntry filterConfig = iter.next();
                if (filterConfig.fileName.equals(filterName)) {
                    iter.remove();
                }
            }
            if (filterName.equals(selectedFilterName)) {
                // When the deleted config was the selected one, the selection falls to the first
                // remaining entry, or to none when the list is now empty.
                selectedFilterName = filters.isEmpty() ? "" : filters.get(0).fileName;
            }
            adapter.notifyDataSetChanged();
            dialog.dismiss();
            try {
                // The selection is saved even when it did not change; an emptied list saves the
                // empty string.
                FilterConfigManager.saveSelectedConfig(selectedFilterName);
            } catch (Exception e) { Toast.makeText(SwitchFilterActivity.this, "保存失败！", Toast.LENGTH_SHORT).show(); }
        }
    }
}
