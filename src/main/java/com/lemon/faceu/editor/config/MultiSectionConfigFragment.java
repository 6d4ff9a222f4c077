/*
 * Shows one effect's FilterGroup2 configuration as a single RecyclerView list with three parts
 * (filters, sections and state transitions), each under a divider row and followed by an add row.
 * setEffectData stores the config and calls reloadLists, which copies the three maps into sorted
 * lists. The adapter, the click listeners and DeleteClickListener all turn a row position back
 * into an index into those same lists, so every map change must be followed by reloadLists before
 * positions are used again. Add rows and the add menu insert default entries into the maps, row
 * clicks open child editor fragments, and the onChanged overloads write edited entries back and
 * refresh the list.
 */
package com.lemon.faceu.editor.config;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lemon.faceu.common.bitmap.IOUtil;
import com.meiyanmeizhuangzipaixangji.com.R;
import com.lemon.faceu.openglfilter.debug.DebugFlags;
import com.lemon.faceu.openglfilter.gpuimage.config.FilterConfigParser;
import com.lemon.faceu.openglfilter.gpuimage.distortion.DistortionFilterParams;
import com.lemon.faceu.openglfilter.gpuimage.group.FilterGroup2;
import com.lemon.faceu.openglfilter.gpuimage.group.ShapeChangeFilter;
import com.lemon.faceu.openglfilter.gpuimage.makeup.TriangleFilter;
import com.lemon.faceu.openglfilter.gpuimage.model.ModelConfig;
import com.lemon.faceu.openglfilter.gpuimage.sticker.FaceStickerItem;
import com.lemon.faceu.openglfilter.gpuimage.sticker.FlipStickerItem;
import com.lemon.faceu.openglfilter.gpuimage.sticker.ImageStickerItem;
import com.lemon.faceu.openglfilter.gpuimage.sticker.PlainStickerItem;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.draletro.beauty.uimodule.fragment.FullScreenFragment;
import com.draletro.beauty.uimodule.widget.ConfirmDialog;
import com.draletro.beauty.uimodule.widget.ListDialogBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The three onChanged overloads implement the ConfigArrays pair callbacks. effectConfig must be
 * set through setEffectData before rows are tapped or the init-section text changes, because the
 * listeners and the text watcher use it without a null check; only initView checks it for null.
 */
public class MultiSectionConfigFragment extends FullScreenFragment implements ConfigArrays.ShapeInfoPairCallback, ConfigArrays.TextureInfoPairCallback, ConfigArrays.FramePairCallback {

    /**
     * One flattened transition. triggerKey is the outer key of effectConfig.transitions,
     * triggerType is the inner Integer key, and state is the TransitionEntry stored under them.
     * onChanged and DeleteClickListener use the two keys to find the entry in the map again.
     */
    public static class StateEntry {
        String triggerKey;
        int triggerType;
        FilterGroup2.TransitionEntry state;
    }

    /**
     * Holder for the three header rows; onBindViewHolder sets their text by position.
     */
    static class DividerViewHolder extends RecyclerView.ViewHolder {
        TextView dividerNameText;

        public DividerViewHolder(View itemView) {
            super(itemView);
            dividerNameText = (TextView) itemView.findViewById(R.id.tv_divider_name);
        }
    }

    static class StateViewHolder extends RecyclerView.ViewHolder {
        TextView oldStateText;
        TextView triggerTypeText;
        TextView newStateText;

        public StateViewHolder(View itemView) {
            super(itemView);
            oldStateText = (TextView) itemView.findViewById(R.id.tv_old_state);
            triggerTypeText = (TextView) itemView.findViewById(R.id.tv_trigger_type);
            newStateText = (TextView) itemView.findViewById(R.id.tv_new_state);
        }

        /**
         * The trigger key goes in the old-state column and the transition's newSection in the
         * new-state column. The trigger type becomes a fixed label for codes 0, 2, 3, 4, 5 and 17;
         * any other code shows an empty label.
         */
        void bind(StateEntry stateEntry) {
            oldStateText.setText(stateEntry.triggerKey);
            newStateText.setText(stateEntry.state.newSection);

            String triggerType = "";
            switch (stateEntry.triggerType) {
                case 0 :
                    triggerType = "张嘴";
                    break;
                case 2 :
                    triggerType = "脸出现";
                    break;
                case 3 :
                    triggerType = "亲嘴";
                    break;
                case 4 :
                    triggerType = "一定时间后";
                    break;
                case 5 :
                    triggerType = "眨眼";
                    break;
                case 17 :
                    triggerType = "挑眉";
                    break;
                default:
                    break;
            }
            triggerTypeText.setText(triggerType);
        }
    }

    /**
     * Holder for section rows; it shows only the section's name and tips.
     */
    static class SectionViewHolder extends RecyclerView.ViewHolder {
        TextView sectionNameText;
        TextView sectionTipsText;

        public SectionViewHolder(View itemView) {
            super(itemView);
            sectionNameText = (TextView) itemView.findViewById(R.id.tv_section_name);
            sectionTipsText = (TextView) itemView.findViewById(R.id.tv_section_tips);
        }

        void bind(FilterGroup2.SectionEntry sectionEntry) {
            sectionNameText.setText(sectionEntry.sectionName);
            sectionTipsText.setText(sectionEntry.tips);
        }
    }

    /**
     * Not static, because bind reads the fragment's editMode and suppressCheckCallback fields and
     * onClick shows toasts through getActivity.
     */
    class FilterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView filterNameText;
        TextView filterTypeText;
        CheckBox filterCheckBox;
        ImageView reloadButton;
        FilterGroup2.FilterEntry filterItem;

        public FilterViewHolder(View itemView) {
            super(itemView);
            filterNameText = (TextView) itemView.findViewById(R.id.tv_filter_name);
            filterTypeText = (TextView) itemView.findViewById(R.id.tv_filter_type);
            filterCheckBox = (CheckBox) itemView.findViewById(R.id.cb_edit_filter_mark);

            reloadButton = (ImageView) itemView.findViewById(R.id.iv_reload);
            reloadButton.setOnClickListener(this);
        }

        /**
         * Picks the type label from the target's class. The reload button is visible only for
         * ShapeChangeFilter and TriangleFilter, the two types that onClick can re-parse. A target
         * of none of the listed classes leaves the label and the button as they were.
         */
        void bind(FilterGroup2.FilterEntry filterEntry) {
            this.filterItem = filterEntry;
            filterNameText.setText(filterEntry.name);

            if (filterEntry.target instanceof ShapeChangeFilter) {
                filterTypeText.setText("形变");
                reloadButton.setVisibility(View.VISIBLE);
            } else if (filterEntry.target instanceof ImageStickerItem) {
                filterTypeText.setText("动态贴纸 - 对点");
                reloadButton.setVisibility(View.INVISIBLE);
            } else if (filterEntry.target instanceof FlipStickerItem) {
                filterTypeText.setText("动态贴纸 - 全屏");
                reloadButton.setVisibility(View.INVISIBLE);
            } else if (filterEntry.target instanceof TriangleFilter) {
                filterTypeText.setText("美妆");
                reloadButton.setVisibility(View.VISIBLE);
            } else if (filterEntry.target instanceof PlainStickerItem) {
                filterTypeText.setText("动态贴纸 - 氛围");
                reloadButton.setVisibility(View.INVISIBLE);
            } else if (filterEntry.target instanceof  ModelConfig) {
                filterTypeText.setText("3D贴纸");
                reloadButton.setVisibility(View.INVISIBLE);
            } else if (filterEntry.target instanceof  FaceStickerItem) {
                filterTypeText.setText("动态贴纸 - 全屏 Relative");
                reloadButton.setVisibility(View.INVISIBLE);
            } else if (filterEntry.target instanceof  DistortionFilterParams) {
                filterTypeText.setText("新形变");
                reloadButton.setVisibility(View.INVISIBLE);
            }

            // The box is checked when the name from getFilterName equals
            // DebugFlags.defaultFilterName. A null name matches only if that field is also null.
            boolean isSelected = TextUtils.equals(getFilterName(filterEntry), DebugFlags.defaultFilterName);
            filterCheckBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
            // onBindViewHolder attaches filterCheckListener only after bind, so a recycled holder
            // still carries its listener here. Without the flag, this programmatic setChecked
            // would run the listener and toggle the debug selection.
            suppressCheckCallback = true;
            filterCheckBox.setChecked(isSelected);
            suppressCheckCallback = false;
        }

        @Override
        public void onClick(View view) {
            // Re-reads config.txt from the entry's path. Empty or missing text does nothing, not
            // even a toast.
            String configString = IOUtil.readStringFromFile(filterItem.path + "/config.txt");
            if (!StringUtils.isEmpty(configString)) {
                try {
                    // A ShapeChangeFilter is parsed against the parent directory of path, and a
                    // TriangleFilter against path itself. The result replaces target in this
                    // entry, which is the same object held in effectConfig.filters, so the config
                    // sees it; the list is not rebound.
                    if (filterItem.target instanceof ShapeChangeFilter) {
                        filterItem.target = FilterConfigParser.loadShapeChangeFilter(new File(filterItem.path).getParent(), new JSONObject(configString));
                    } else if (filterItem.target instanceof TriangleFilter) {
                        filterItem.target = FilterConfigParser.parseMakeupFilter(filterItem.path, new JSONObject(configString));
                    }
                    // For other target types nothing is parsed but this toast still shows; bind
                    // hides the reload button for them.
                    Toast.makeText(getActivity(), "刷新成功！", Toast.LENGTH_SHORT).show();
                } catch(Exception e) {
                    // Any parse exception keeps the old target and shows the failure toast
                    // instead.
                    Logger.e("MultiSectionDataFragment", "parse failed, errMsg: " + e.getMessage());
                    Toast.makeText(getActivity(), "刷新失败！", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Set in onAttach; the option-menu button in initView calls onComplete on it.
     */
    ConfigArrays.CompletionCallback host;
    String effectName = "";
    FilterGroup2 effectConfig;
    /**
     * These three lists are sorted copies rebuilt by reloadLists. Row positions index into them,
     * not into the maps.
     */
    List<StateEntry> stateEntries = new ArrayList<>();
    List<FilterGroup2.FilterEntry> filterItems = new ArrayList<>();
    List<FilterGroup2.SectionEntry> sectionItems = new ArrayList<>();

    RecyclerView recyclerView = null;
    Adapter adapter = null;
    TextView effectNameText;
    EditText initSectionInput;

    /**
     * With F filters, S sections and T states there are F+S+T+6 rows. Position 0 is a divider,
     * 1..F are filters, F+1 is an add row, F+2 is a divider, F+3..F+S+2 are sections, F+S+3 is an
     * add row, F+S+4 is a divider, F+S+5..F+S+T+4 are states, and the last row is an add row. For
     * example, with F=2, S=1 and T=1 there are 10 rows: filters 1-2, add 3, divider 4, section 5,
     * add 6, divider 7, state 8, add 9.
     */
    class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * These values are stored in each row's viewtype tag. itemLongClickListener and
         * DeleteClickListener compare that tag against the literal numbers 0 to 4, so the
         * constants and those literals must change together.
         */
        final static int VIEW_TYPE_DIVIDER = 0;
        final static int VIEW_TYPE_FILTER = 1;
        final static int VIEW_TYPE_SECTION = 2;
        final static int VIEW_TYPE_STATE = 3;
        final static int VIEW_TYPE_ADD = 4;

        LayoutInflater mLayoutInflater;

        public Adapter() {
            mLayoutInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            // Stays null for an unknown viewType, but getItemViewType only returns the five listed
            // values.
            RecyclerView.ViewHolder viewHolder = null;
            switch(viewType) {
                case VIEW_TYPE_FILTER :
                    view = mLayoutInflater.inflate(R.layout.layout_multi_section_config_filter_item, parent, false);
                    viewHolder = new FilterViewHolder(view);
                    break;
                case VIEW_TYPE_SECTION :
                    view = mLayoutInflater.inflate(R.layout.layout_multi_section_config_section_item, parent, false);
                    viewHolder = new SectionViewHolder(view);
                    break;
                case VIEW_TYPE_STATE :
                    view = mLayoutInflater.inflate(R.layout.layout_multi_section_config_state_item, parent, false);
                    viewHolder = new StateViewHolder(view);
                    break;
                case VIEW_TYPE_ADD :
                    view = mLayoutInflater.inflate(R.layout.layout_add_item, parent, false);
                    // Add rows need no fields. RecyclerView.ViewHolder is abstract, so an empty
                    // anonymous subclass is enough.
                    viewHolder = new RecyclerView.ViewHolder(view) {
                    };
                    break;
                case VIEW_TYPE_DIVIDER :
                    view = mLayoutInflater.inflate(R.layout.layout_multi_section_data_divider, parent, false);
                    viewHolder = new DividerViewHolder(view);
                    break;
                default:
                    break;
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Read once here and stored in the viewtype tag at the end of the method.
            int viewType = getItemViewType(position);
            // Content rows take the first branch and the three add rows take the else branch. The
            // boundaries repeat those in getItemViewType; each holder cast below is only valid
            // while both methods use the same positions.
            if (position != filterItems.size() + 1 && position != filterItems.size() + sectionItems.size() + 3
                    && position != getItemCount() - 1) {
                if (position == 0) {
                    DividerViewHolder dividerViewHolder = (DividerViewHolder) holder;
                    dividerViewHolder.dividerNameText.setText("滤镜列表");
                } else if (position < filterItems.size() + 1) {
                    // The index is position - 1 because the divider occupies position 0. The
                    // viewposition tag on the checkbox lets filterCheckListener find the same
                    // entry.
                    FilterGroup2.FilterEntry item = filterItems.get(position - 1);
                    ((FilterViewHolder) holder).bind(filterItems.get(position - 1));
                    ((FilterViewHolder) holder).filterCheckBox.setOnCheckedChangeListener(filterCheckListener);
                    ((FilterViewHolder) holder).filterCheckBox.setTag(R.id.viewposition, position);
                    // The click handler depends on the effect type. Makeup clears any handler left
                    // from a recycled holder, and so do ModelConfig, DistortionFilterParams and
                    // any other row without an editor.
                    if (item.target instanceof ImageStickerItem) {
                        holder.itemView.setOnClickListener(editFilterClickListener);
                    } else if (item.target instanceof FlipStickerItem) {
                        holder.itemView.setOnClickListener(editDynamicStickerClickListener);
                    } else if (item.target instanceof ShapeChangeFilter) {
                        holder.itemView.setOnClickListener(editDeformClickListener);
                    } else if (item.target instanceof TriangleFilter) {
                        holder.itemView.setOnClickListener(null);
                    } else if (item.target instanceof PlainStickerItem) {
                        holder.itemView.setOnClickListener(editStickerClickListener);
                    } else if (item.target instanceof  FaceStickerItem) {
                        holder.itemView.setOnClickListener(editBeautyClickListener);
                    } else {
                        holder.itemView.setOnClickListener(null);
                    }
                } else if (position == filterItems.size() + 2) {
                    DividerViewHolder dividerViewHolder = (DividerViewHolder) holder;
                    dividerViewHolder.dividerNameText.setText("阶段列表");
                } else if (position < filterItems.size() + sectionItems.size() + 3) {
                    ((SectionViewHolder) holder).bind(sectionItems.get(position - filterItems.size() - 3));
                    // editSectionClickListener recomputes the section index, position - F - 3,
                    // from the row's tag. With F=2, the first section at position 5 maps to index
                    // 0.
                    holder.itemView.setOnClickListener(editSectionClickListener);
                } else if (position == filterItems.size() + sectionItems.size() + 4) {
                    DividerViewHolder dividerViewHolder = (DividerViewHolder) holder;
                    dividerViewHolder.dividerNameText.setText("状态机");
                } else if (position < getItemCount()){
                    // The offset 5 skips the three dividers and the two add rows that come before
                    // the states. With F=2 and S=1, the first state at position 8 gives 8 - 2 - 1
                    // - 5 = 0.
                    int stateIdx = position - filterItems.size() - sectionItems.size() - 5;
                    ((StateViewHolder) holder).bind(stateEntries.get(stateIdx));
                    holder.itemView.setOnClickListener(editStateClickListener);
                }
            } else {
                // The filter add row opens the add menu, the section add row appends a section,
                // and the last row appends a state transition.
                if (position == filterItems.size() + 1) {
                    holder.itemView.setOnClickListener(addSectionClickListener);
                } else if (position == filterItems.size() + sectionItems.size() + 3) {
                    holder.itemView.setOnClickListener(addSectionDataClickListener);
                } else if (position == getItemCount() - 1) {
                    holder.itemView.setOnClickListener(addStateClickListener);
                }
            }
            // Dividers get a fixed translucent color and no long-click listener. All other rows
            // alternate color by position parity and get itemLongClickListener; for add rows that
            // listener returns false.
            if (holder instanceof DividerViewHolder) {
                holder.itemView.setBackgroundColor(0xA0BFDEFD);
            } else {
                if (position % 2 == 0) {
                    holder.itemView.setBackgroundColor(0xffeeeeee);
                } else {
                    holder.itemView.setBackgroundColor(0xffffffff);
                }
                holder.itemView.setOnLongClickListener(itemLongClickListener);
            }
            // Both tags are rewritten on every bind because a recycled view still carries the
            // previous row's tags, and every click listener reads them back.
            holder.itemView.setTag(R.id.viewtype, viewType);
            holder.itemView.setTag(R.id.viewposition, position);
        }

        @Override
        public int getItemCount() {
            // The 6 counts three dividers and three add rows, so an empty config still shows six
            // rows.
            return filterItems.size() + sectionItems.size() + stateEntries.size() + 6;
        }

        @Override
        public int getItemViewType(int position) {
            // Add positions are tested first, then dividers, and only then the ranges. The range
            // test position < F+1 would otherwise claim the divider at position 0.
            int itemViewType = VIEW_TYPE_DIVIDER;

            if (position == filterItems.size() + 1 || position == filterItems.size() + sectionItems.size() + 3
                    || position == getItemCount() - 1) {
                itemViewType = VIEW_TYPE_ADD;
            } else if (position == 0 || position == filterItems.size() + 2 || position == filterItems.size() + sectionItems.size() + 4) {
                itemViewType = VIEW_TYPE_DIVIDER;
            } else if (position < filterItems.size() + 1) {
                itemViewType = VIEW_TYPE_FILTER;
            } else if (position < filterItems.size() + sectionItems.size() + 3) {
                itemViewType = VIEW_TYPE_SECTION;
            } else if (position < getItemCount()){
                itemViewType = VIEW_TYPE_STATE;
            }
            return itemViewType;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_multi_section_config;
    }

    /**
     * Builds the list with a fresh Adapter and fills the name and init-section fields from any
     * config already set. If effectConfig is still null, the input stays empty.
     */
    @Override
    protected void initView(View contentView, Bundle savedInstanceState) {
        setFinishOnBack(false);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.rv_multi_section_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new Adapter();
        recyclerView.setAdapter(adapter);
        effectNameText = (TextView) contentView.findViewById(R.id.tv_effect_name);
        effectNameText.setText(effectName);
        initSectionInput = (EditText) contentView.findViewById(R.id.et_init_section);
        if (effectConfig != null) {
            initSectionInput.setText(effectConfig.initSection);
        }
        // The watcher is attached after the first setText, so filling the field here does not
        // write back into the config.
        initSectionInput.addTextChangedListener(initSectionWatcher);

        ImageView optionMenuButton = (ImageView) contentView.findViewById(R.id.iv_option_menu);
        optionMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.onComplete();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the activity does not implement
        // CompletionCallback.
        host = (ConfigArrays.CompletionCallback) activity;
    }

    /**
     * Removes the entry under its original name, then stores the edited entry under its new name.
     * A rename therefore moves the entry, and an unchanged name just replaces it. setEffectData
     * then rebuilds the sorted lists and rebinds.
     */
    @Override
    public void onChanged(FilterGroup2.FilterEntry originFilter, FilterGroup2.FilterEntry changedFilter) {
        effectConfig.filters.remove(originFilter.name);
        effectConfig.filters.put(changedFilter.name, changedFilter);
        setEffectData(effectName, effectConfig);
    }

    @Override
    public void onChanged(FilterGroup2.SectionEntry originSection, FilterGroup2.SectionEntry changedSection) {
        // The old key is removed only on a rename; with the same name, put overwrites the entry in
        // place.
        if (!changedSection.sectionName.equals(originSection.sectionName)) {
            effectConfig.sections.remove(originSection.sectionName);
        }
        effectConfig.sections.put(changedSection.sectionName, changedSection);
        setEffectData(effectName, effectConfig);
    }

    /**
     * Removes the transition from the original key's inner map by triggerType, then puts it under
     * the changed key and type. The inner map is created if it is missing. An inner map emptied
     * this way stays in transitions but yields no rows in reloadLists. For example, moving key A
     * from type 4 to type 5 removes A→4 and puts A→5 in the same map.
     */
    @Override
    public void onChanged(StateEntry originState, StateEntry changedState) {
        Map<Integer, FilterGroup2.TransitionEntry> stateTransitions =
                effectConfig.transitions.get(originState.triggerKey);
        if (stateTransitions != null) {
            stateTransitions.remove(originState.triggerType);
        }

        stateTransitions = effectConfig.transitions.get(changedState.triggerKey);
        if (stateTransitions == null) {
            stateTransitions = new HashMap<>();
            effectConfig.transitions.put(changedState.triggerKey, stateTransitions);
        }

        stateTransitions.put(changedState.triggerType, changedState.state);
        setEffectData(effectName, effectConfig);
    }

    /**
     * effectConfig must be non-null because reloadLists iterates its maps. Calling this before
     * initView is allowed, since every view field is null-checked here.
     */
    public void setEffectData(String effectName, FilterGroup2 effectConfig) {
        this.effectConfig = effectConfig;
        this.effectName = effectName;
        reloadLists();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (effectNameText != null) {
            effectNameText.setText(this.effectName);
        }
        // Once the view exists, this setText runs initSectionWatcher, which copies the same text
        // back into initSection.
        if (initSectionInput != null) {
            initSectionInput.setText(effectConfig.initSection);
        }
    }

    boolean editMode = false;

    /**
     * In edit mode each filter row shows the checkbox that picks the debug filter.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    /**
     * Called before the fragment is added: it is on screen from the start, so the editors and
     * dialogs it starts are shown at once instead of being parked.
     */
    public void prepare() {
        setInScreen(true);
    }

    /**
     * Writes the trimmed input into initSection before returning. The watcher stores untrimmed
     * text, so trimming happens only here. Before initView, the config is returned unchanged.
     */
    public FilterGroup2 getEffectConfig() {
        if (initSectionInput != null) {
            effectConfig.initSection = initSectionInput.getText().toString().trim();
        }
        return effectConfig;
    }

    /**
     * Rebuilds all three lists from the maps and sorts each one, so row order does not depend on
     * map iteration order. The lists hold the same entry objects as the maps.
     */
    void reloadLists() {
        stateEntries.clear();
        for(Map.Entry<String, Map<Integer, FilterGroup2.TransitionEntry> > transitionEntry : effectConfig.transitions.entrySet()) {
            for(Map.Entry<Integer, FilterGroup2.TransitionEntry> stateEntry : transitionEntry.getValue().entrySet()) {
                StateEntry seEntry = new StateEntry();
                seEntry.triggerKey = transitionEntry.getKey();
                seEntry.triggerType = stateEntry.getKey();
                seEntry.state = stateEntry.getValue();
                stateEntries.add(seEntry);
            }
        }

        // 排序
        Collections.sort(stateEntries, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareStates((StateEntry) lhs, (StateEntry) rhs);
            }

            public int compareStates(StateEntry lhs, StateEntry rhs) {
                if (lhs.triggerKey.equals(rhs.triggerKey) && lhs.triggerType == rhs.triggerType) {
                    return lhs.state.newSection.compareTo(rhs.state.newSection);
                } else if (lhs.triggerKey.equals(rhs.triggerKey)) {
                    return lhs.triggerType - rhs.triggerType;
                } else {
                    return lhs.triggerKey.compareTo(rhs.triggerKey);
                }
            }
        });

        filterItems.clear();
        for(Map.Entry<String, FilterGroup2.FilterEntry> filterEntry : effectConfig.filters.entrySet()) {
            filterItems.add(filterEntry.getValue());
        }
        // Sorted by entry name. Every put in this class uses the entry's name as the map key.
        Collections.sort(filterItems, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareFilters((FilterGroup2.FilterEntry) lhs, (FilterGroup2.FilterEntry) rhs);
            }

            public int compareFilters(FilterGroup2.FilterEntry lhs, FilterGroup2.FilterEntry rhs) {
                return lhs.name.compareTo(rhs.name);
            }
        });

        sectionItems.clear();
        for(Map.Entry<String, FilterGroup2.SectionEntry> sectionEntry : effectConfig.sections.entrySet()) {
            sectionItems.add(sectionEntry.getValue());
        }
        Collections.sort(sectionItems, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareSections((FilterGroup2.SectionEntry) lhs, (FilterGroup2.SectionEntry) rhs);
            }

            public int compareSections(FilterGroup2.SectionEntry lhs, FilterGroup2.SectionEntry rhs) {
                return lhs.sectionName.compareTo(rhs.sectionName);
            }
        });
    }

    /**
     * Request code 0 is the code addSectionClickListener passes. The action values are the item
     * ids 0 to 4 of that menu. A cancelled menu fails the RESULT_OK check, and every result is
     * still passed to super.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle bundleIn, Bundle bundleOut) {
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            int action = bundleOut.getInt("menufragment:result");
            switch (action) {
                case 0 :
                    addDynamicStickerPointFilter();
                    break;
                case 1 :
                    addDynamicStickerFilter();
                    break;
                case 2 :
                    addDeformFilter();
                    break;
                case 3 :
                    scanEffectDirectory();
                    break;
                case 4 :
                    addDynamicStickerFullRelativeFilter();
                default:
            }
        }
        super.onFragmentResult(requestCode, resultCode, bundleIn, bundleOut);
    }

    /**
     * Adds a transition under trigger key "configadd" with type 4, the code StateViewHolder gives
     * the time-based label. Its duration is 10000 and its newSection is "r" plus the current
     * milliseconds. Because the key and type are fixed, a second tap replaces the first entry
     * unless that entry has since been moved to another key or type.
     */
    View.OnClickListener addStateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FilterGroup2.TransitionEntry transitionEntry = new FilterGroup2.TransitionEntry();
            transitionEntry.newSection = "r" + System.currentTimeMillis();
            transitionEntry.duration = 10000;
            Map<Integer, FilterGroup2.TransitionEntry> transition = effectConfig.transitions.get("configadd");
            if (transition == null) {
                transition = new HashMap<>();
                effectConfig.transitions.put("configadd", transition);
            }
            transition.put(4, transitionEntry);
            setEffectData(effectName, effectConfig);
       }
    };

    /**
     * Each add method creates an entry whose name, "f" plus the current milliseconds, is both the
     * map key and the target's name. Path is empty and reload is true. setEffectData then places
     * the entry in sorted order. Two adds in the same millisecond produce the same key, and the
     * second replaces the first.
     */
    void addDynamicStickerFilter() {
        FilterGroup2.FilterEntry filterEntry = new FilterGroup2.FilterEntry();
        filterEntry.name = "f" + System.currentTimeMillis();
        filterEntry.path = "";
        filterEntry.reload = true;

        FlipStickerItem flipItem = new FlipStickerItem();
        flipItem.id = 5;
        flipItem.width = 1;
        flipItem.height = 1;
        flipItem.duration = 10;
        flipItem.name = filterEntry.name;
        flipItem.layer = 50;
        flipItem.type = 2;
        flipItem.loop = true;
        flipItem.mirrored = true;
        flipItem.iconPath = "";
        flipItem.dynamic = false;
        flipItem.flipped = true;

        filterEntry.target = flipItem;

        effectConfig.filters.put(filterEntry.name, filterEntry);
        setEffectData(effectName, effectConfig);
    }

    /**
     * Same pattern as addDynamicStickerFilter, with an ImageStickerItem that also gets frame and
     * loop settings. frameIndices holds a single element.
     */
    void addDynamicStickerPointFilter() {
        FilterGroup2.FilterEntry filterEntry = new FilterGroup2.FilterEntry();
        filterEntry.name = "f" + System.currentTimeMillis();
        filterEntry.path = "";
        filterEntry.reload = true;

        ImageStickerItem imageStickerItem = new ImageStickerItem();
        imageStickerItem.id = 5;
        imageStickerItem.width = 1;
        imageStickerItem.height = 1;
        imageStickerItem.duration = 1;
        imageStickerItem.name = filterEntry.name;
        imageStickerItem.layer = 50;
        imageStickerItem.type = 2;
        imageStickerItem.loop = true;
        imageStickerItem.mirrored = true;
        imageStickerItem.iconPath = "";
        imageStickerItem.dynamic = false;
        imageStickerItem.frameIndices = new int[1];
        imageStickerItem.frameIndices[0] = 43;
        imageStickerItem.frameRate = 5;
        imageStickerItem.loopCount = 5;
        imageStickerItem.scaleWidth = 200;
        imageStickerItem.startFrame = 0;
        imageStickerItem.endFrame = 32;

        filterEntry.target = imageStickerItem;

        effectConfig.filters.put(filterEntry.name, filterEntry);
        setEffectData(effectName, effectConfig);
    }

    /**
     * Same pattern, with a FaceStickerItem pivoted at its center (0.5, 0.5) and an empty
     * hiddenRatios list.
     */
    void addDynamicStickerFullRelativeFilter() {
        FilterGroup2.FilterEntry filterEntry = new FilterGroup2.FilterEntry();
        filterEntry.name = "f" + System.currentTimeMillis();
        filterEntry.path = "";
        filterEntry.reload = true;

        FaceStickerItem faceStickerItem = new FaceStickerItem();
        faceStickerItem.id = 5;
        faceStickerItem.width = 1;
        faceStickerItem.height = 1;
        faceStickerItem.duration = 10;
        faceStickerItem.name = filterEntry.name;
        faceStickerItem.layer = 50;
        faceStickerItem.type = 2;
        faceStickerItem.loop = true;
        faceStickerItem.mirrored = true;
        faceStickerItem.iconPath = "";
        faceStickerItem.dynamic = false;
        faceStickerItem.verticalMode = 4;
        faceStickerItem.horizontalMode = 1;
        faceStickerItem.pivotX = 0.5f;
        faceStickerItem.pivotY = 0.5f;
        faceStickerItem.hiddenRatios = new ArrayList<>();

        filterEntry.target = faceStickerItem;

        effectConfig.filters.put(filterEntry.name, filterEntry);
        setEffectData(effectName, effectConfig);
    }

    /**
     * The target is named "s" plus the milliseconds, not the entry's "f" name. getFilterName, and
     * so the debug checkbox, uses the "s" name, while the map key and the row title use the "f"
     * name.
     */
    void addDeformFilter() {
        FilterGroup2.FilterEntry filterEntry = new FilterGroup2.FilterEntry();
        filterEntry.name = "f" + System.currentTimeMillis();
        filterEntry.path = "";
        filterEntry.reload = true;

        ShapeChangeFilter filterItem = new ShapeChangeFilter();
        filterItem.name = "s" + System.currentTimeMillis();
        filterItem.type = 0;
        filterItem.maxCount = 5;
        filterItem.pointEntries = new ArrayList<>();
        filterItem.resList = new ArrayList<>();
        filterItem.resLoadType = 2;
        // Eight time params, all 1.0.
        filterItem.timeParams = new float[] {1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f};
        filterItem.audio = "";
        filterItem.soundPlayMode = 0;

        filterEntry.target = filterItem;

        effectConfig.filters.put(filterEntry.name, filterEntry);
        setEffectData(effectName, effectConfig);
    }

    /**
     * Loads the group for effectName through FilterConfigManager. If that throws, a toast shows
     * and the config is left unchanged.
     */
    void scanEffectDirectory() {
        FilterGroup2 filterGroup = null;
        try {
            filterGroup = FilterConfigManager.loadFilterGroup(effectName);
        } catch (Exception e) {
            Toast.makeText(getActivity(), "扫描失败！", Toast.LENGTH_SHORT).show();
            return;
        }

        // Only filters whose names are not yet keys are added, so entries already in the config
        // are never overwritten. The scanned group's sections and transitions are not used.
        for(FilterGroup2.FilterEntry filterEntry : filterGroup.filters.values()) {
            if (!effectConfig.filters.containsKey(filterEntry.name)) {
                effectConfig.filters.put(filterEntry.name, filterEntry);
            }
        }

        setEffectData(effectName, effectConfig);
    }

    /**
     * Divider (0) and add (4) rows return false. Other rows open a confirmation dialog whose
     * confirm button deletes the row. The type and position are captured at the time of the long
     * press.
     */
    View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            boolean isConsumed = false;
            int viewType = (int) v.getTag(R.id.viewtype);
            int position = (int) v.getTag(R.id.viewposition);

            if (0 == viewType || 4 == viewType) {
                return isConsumed;
            }

            isConsumed = true;
            ConfirmDialog dialog = new ConfirmDialog(getActivity());
            dialog.setContentText("是否删除？");
            dialog.setConfirmText(getString(R.string.str_ok));
            dialog.setCancelText(getString(R.string.str_cancel));
            dialog.setOnConfirmClickListener(new DeleteClickListener(viewType, position));
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnCancelClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            return isConsumed;
        }
    };

    /**
     * Opens the add menu as a child fragment with request code 0. The chosen item id comes back
     * through onFragmentResult.
     */
    View.OnClickListener addSectionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ListDialogBuilder listDialogFragment = new ListDialogBuilder();
            listDialogFragment.addItem(0, "添加对点动态贴纸");
            listDialogFragment.addItem(1, "添加全屏动态贴纸");
            listDialogFragment.addItem(2, "添加形变特效");
            listDialogFragment.addItem(3, "扫描目录中新增特效");
            listDialogFragment.addItem(4, "添加全屏动态贴纸-Relative");
            listDialogFragment.setCancelButton(getString(R.string.str_cancel), true, 0xff11ca9d);
            startFragmentFromProvider(0, listDialogFragment.build());
        }
    };

    /**
     * Adds a section named "z" plus the current milliseconds, with empty tips, duration -1 and a
     * filterList holding the single name "__empty__".
     */
    View.OnClickListener addSectionDataClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FilterGroup2.SectionEntry sectionEntry = new FilterGroup2.SectionEntry();
            sectionEntry.sectionName = "z" + System.currentTimeMillis();
            sectionEntry.tips = "";
            sectionEntry.duration = -1;
            sectionEntry.filterList = new ArrayList<>();
            sectionEntry.filterList.add("__empty__");
            effectConfig.sections.put(sectionEntry.sectionName, sectionEntry);
            setEffectData(effectName, effectConfig);
        }
    };

    /**
     * Opens ConfigDynamicStickerEditor for the tapped state, passing the names of all sections.
     * The index formula is the same one onBindViewHolder uses.
     */
    View.OnClickListener editStateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag(R.id.viewposition);
            int stateIdx = position - filterItems.size() - sectionItems.size() - 5;
            StateEntry stateEntry = stateEntries.get(stateIdx);
            ConfigDynamicStickerEditor stateEditor = new ConfigDynamicStickerEditor();
            stateEditor.setData(new ArrayList<String>(effectConfig.sections.keySet()), stateEntry);
            startChildFragment(stateEditor);
        }
    };

    /**
     * Opens ConfigSectionEditor for the tapped section, passing the names of all filters.
     */
    View.OnClickListener editSectionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag(R.id.viewposition);
            int sectionIdx = position - filterItems.size() - 3;
            FilterGroup2.SectionEntry sectionEntry = sectionItems.get(sectionIdx);
            ConfigSectionEditor sectionEditor = new ConfigSectionEditor();
            sectionEditor.setData(new ArrayList<String>(effectConfig.filters.keySet()), sectionEntry);
            startChildFragment(sectionEditor);
        }
    };

    /**
     * Attached only to rows whose target is an ImageStickerItem.
     */
    View.OnClickListener editFilterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag(R.id.viewposition);
            FilterGroup2.FilterEntry filterEntry = filterItems.get(position - 1);
            ConfigFilterEditor filterEditor = new ConfigFilterEditor();
            filterEditor.setEntry(filterEntry);
            startChildFragment(filterEditor);
        }
    };

    /**
     * Attached only to rows whose target is a FaceStickerItem.
     */
    View.OnClickListener editBeautyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag(R.id.viewposition);
            FilterGroup2.FilterEntry filterEntry = filterItems.get(position - 1);
            ConfigTriggerEditor filterEditor = new ConfigTriggerEditor();
            filterEditor.setEntry(filterEntry);
            startChildFragment(filterEditor);
        }
    };

    /**
     * Attached only to rows whose target is a PlainStickerItem.
     */
    View.OnClickListener editStickerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag(R.id.viewposition);
            FilterGroup2.FilterEntry filterEntry = filterItems.get(position - 1);
            ConfigStateEditor filterEditor = new ConfigStateEditor();
            filterEditor.setEntry(filterEntry);
            startChildFragment(filterEditor);
        }
    };

    /**
     * True only while FilterViewHolder.bind calls setChecked.
     */
    boolean suppressCheckCallback = false;
    /**
     * Tapping the filter that is already selected clears the selection with null; tapping any
     * other filter selects it. Rows whose getFilterName result is null or empty do nothing.
     * notifyDataSetChanged rebinds every row so each box compares against
     * DebugFlags.defaultFilterName again.
     */
    CompoundButton.OnCheckedChangeListener filterCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (suppressCheckCallback) {
                return;
            }
            int position = (Integer) buttonView.getTag(R.id.viewposition);
            FilterGroup2.FilterEntry filterEntry = filterItems.get(position - 1);

            String filterName = getFilterName(filterEntry);
            if (!StringUtils.isEmpty(filterName)) {
                if (filterName.equals(DebugFlags.defaultFilterName)) {
                    DebugFlags.setSelectedFilter(null);
                } else {
                    DebugFlags.setSelectedFilter(filterName);
                }
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Gives the name used for debug selection: the target's own name for most types, but the
     * entry's name for ModelConfig. It returns null for any other target class.
     */
    static String getFilterName(FilterGroup2.FilterEntry filterEntry) {
        String filterName = null;
        if (filterEntry.target instanceof ImageStickerItem) {
            filterName = ((ImageStickerItem) filterEntry.target).name;
        } else if (filterEntry.target instanceof FlipStickerItem) {
            filterName = ((FlipStickerItem) filterEntry.target).name;
        } else if (filterEntry.target instanceof  ShapeChangeFilter) {
            filterName = ((ShapeChangeFilter) filterEntry.target).name;
        } else if (filterEntry.target instanceof TriangleFilter) {
            filterName = ((TriangleFilter) filterEntry.target).name;
        } else if (filterEntry.target instanceof PlainStickerItem) {
            filterName = ((PlainStickerItem) filterEntry.target).name;
        } else if (filterEntry.target instanceof ModelConfig) {
            filterName = filterEntry.name;
        } else if (filterEntry.target instanceof FaceStickerItem) {
            filterName = ((FaceStickerItem) filterEntry.target).name;
        } else if (filterEntry.target instanceof DistortionFilterParams) {
            filterName = ((DistortionFilterParams) filterEntry.target).name;
        }
        return filterName;
    }

    /**
     * Attached only to rows whose target is a FlipStickerItem.
     */
    View.OnClickListener editDynamicStickerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag(R.id.viewposition);
            FilterGroup2.FilterEntry filterEntry = filterItems.get(position - 1);
            ConfigFilterTypeEditor filterEditor = new ConfigFilterTypeEditor();
            filterEditor.setEntry(filterEntry);
            startChildFragment(filterEditor);
        }
    };

    /**
     * Attached only to rows whose target is a ShapeChangeFilter.
     */
    View.OnClickListener editDeformClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag(R.id.viewposition);
            FilterGroup2.FilterEntry filterEntry = filterItems.get(position - 1);
            ConfigBeautyEditor deformEditor = new ConfigBeautyEditor();
            deformEditor.setEntry(filterEntry);
            startChildFragment(deformEditor);
        }
    };

    /**
     * actionType is the row's view type: 1 for a filter, 2 for a section and 3 for a state. Each
     * maps the stored position to an index with the same formula as onBindViewHolder.
     */
    class DeleteClickListener implements DialogInterface.OnClickListener {

        int actionType;
        int position;

        public DeleteClickListener(int actionType, int position) {
            this.actionType = actionType;
            this.position = position;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Entries are removed from the maps by key. reloadLists and a full rebind then bring
            // the positions back in line with the maps.
            if (1 == actionType) {
                FilterGroup2.FilterEntry filterEntry = filterItems.get(position - 1);
                effectConfig.filters.remove(filterEntry.name);
            } else if (2 == actionType) {
                FilterGroup2.SectionEntry sectionEntry = sectionItems.get(position - filterItems.size() - 3);
                effectConfig.sections.remove(sectionEntry.sectionName);
            } else if (3 == actionType) {
                StateEntry stateEntry = stateEntries.get(position - filterItems.size() - sectionItems.size() - 5);
                // The inner map exists because this StateEntry was built from it in reloadLists.
                effectConfig.transitions.get(stateEntry.triggerKey).remove(stateEntry.triggerType);
            }
            reloadLists();
            adapter.notifyDataSetChanged();
            dialog.dismiss();
        }
    };

    /**
     * Copies every edit into initSection untrimmed; getEffectConfig does the trimming.
     */
    TextWatcher initSectionWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            effectConfig.initSection = s.toString();
        }
    };
}
