/*
 * Shows a form and a list for one effect's FilterParams. initView copies tips, audio, looping and
 * face count into the form once, and getFilterParams reads them back. The inner Adapter builds its
 * rows straight from filterParams.itemList. Every change to that list (a menu result, an editor
 * result through onChanged, or a confirmed delete) is followed by notifyDataSetChanged. setConfig
 * has to come before the view is built for its values to show in the form. The host activity has
 * to implement ConfigArrays.CompletionCallback, because onAttach casts it and the option button
 * calls it.
 */
package com.lemon.faceu.editor.config;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.draletro.beauty.uimodule.fragment.FullScreenFragment;
import com.draletro.beauty.uimodule.widget.ConfirmDialog;
import com.draletro.beauty.uimodule.widget.ListDialogBuilder;
import com.lemon.faceu.openglfilter.gpuimage.sticker.FilterParams;
import com.lemon.faceu.openglfilter.gpuimage.sticker.FlipStickerItem;
import com.lemon.faceu.openglfilter.gpuimage.sticker.ImageStickerItem;
import com.lemon.faceu.openglfilter.gpuimage.sticker.StickerItem;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.meiyanmeizhuangzipaixangji.com.R;

/**
 * Editor of an item-list config (a plain sticker list): its tips, audio, looping and face count,
 * and its "D" (face-anchored) and "V" (full-screen) stickers. A sticker row opens its editor, a
 * long press deletes it, and the last row adds one. The option button hands over to the host's
 * menu.
 */
public class StickerConfigFragment extends FullScreenFragment implements ConfigArrays.ItemPairCallback {
    /**
     * Set in onAttach from the activity; its only use here is the option button's onComplete call.
     */
    ConfigArrays.CompletionCallback host;
    String effectName = "";
    /**
     * A fresh FilterParams lets the fragment run without setConfig; setConfig replaces it with the
     * caller's object.
     */
    FilterParams filterParams = new FilterParams();
    /**
     * Read by getItemCount on every layout pass, so it decides whether the add row exists.
     */
    boolean editMode = false;

    /**
     * Null until initView runs; getFilterParams checks it before reading any field.
     */
    View formView;
    RecyclerView recyclerView;
    Adapter adapter;

    public void setConfig(String effectName, FilterParams filterParams) {
        this.effectName = effectName;
        // Keeps the reference rather than a copy, so list edits and form values land in the
        // caller's object.
        this.filterParams = filterParams;
    }

    /**
     * In edit mode the list ends with a row that adds a sticker.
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
     * The params with the values typed in the form.
     */
    public FilterParams getFilterParams() {
        // Before the view exists, the params are returned exactly as they were set.
        if (formView != null) {
            filterParams.tips = text(R.id.et_trigger_tips);
            filterParams.audio = text(R.id.et_audio_name);
            // Only the "true" button is read; the "false" button is set in initView but never read
            // back.
            filterParams.looping = ((CompoundButton) formView.findViewById(R.id.rb_audio_looping_true)).isChecked();
            // The current count is passed as parseInt's fallback value.
            filterParams.count = StringUtils.parseInt(text(R.id.et_max_face_count), filterParams.count);
        }
        return filterParams;
    }

    String text(int id) {
        // Trimmed, so "  a " is stored as "a".
        return ((TextView) formView.findViewById(id)).getText().toString().trim();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_dynamic_data;
    }

    @Override
    protected void initView(View contentView, Bundle savedInstanceState) {
        // Back presses do not close this fragment; the activity saves and closes.
        setFinishOnBack(false);
        // Kept so getFilterParams can find the fields later.
        formView = contentView;
        ((TextView) contentView.findViewById(R.id.tv_effect_name)).setText(effectName);
        ((TextView) contentView.findViewById(R.id.et_trigger_tips)).setText(filterParams.tips);
        ((TextView) contentView.findViewById(R.id.et_audio_name)).setText(filterParams.audio);
        ((CompoundButton) contentView.findViewById(R.id.rb_audio_looping_true)).setChecked(filterParams.looping);
        ((CompoundButton) contentView.findViewById(R.id.rb_audio_looping_false)).setChecked(!filterParams.looping);
        ((TextView) contentView.findViewById(R.id.et_max_face_count)).setText(String.valueOf(filterParams.count));

        recyclerView = (RecyclerView) contentView.findViewById(R.id.rv_filter_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new Adapter();
        recyclerView.setAdapter(adapter);

        contentView.findViewById(R.id.iv_option_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host decides what happens next; it can read the edits through
                // getFilterParams.
                host.onComplete();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement CompletionCallback.
        host = (ConfigArrays.CompletionCallback) activity;
    }

    @Override
    public void onChanged(StickerItem originItem, StickerItem changedItem) {
        // indexOf uses equals. If the original is no longer in the list, the changed item is
        // appended rather than dropped; with items [a, b], onChanged(b, c) gives [a, c], while
        // onChanged(x, c) gives [a, b, c].
        int index = filterParams.itemList.indexOf(originItem);
        if (index >= 0) {
            filterParams.itemList.set(index, changedItem);
        } else {
            filterParams.itemList.add(changedItem);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle bundleIn, Bundle bundleOut) {
        // requestCode 0 is the add menu; its item ids are the sticker kinds.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            // Holds the id the user chose in showAddMenu's list: 0 adds a point sticker, 1 a
            // full-screen one, and any other id is ignored.
            int action = bundleOut.getInt("menufragment:result");
            if (action == 0) {
                addPointSticker();
            } else if (action == 1) {
                addFullScreenSticker();
            }
        }
        // Called on every path, so the base class still handles other request codes.
        super.onFragmentResult(requestCode, resultCode, bundleIn, bundleOut);
    }

    void addPointSticker() {
        ImageStickerItem imageStickerItem = new ImageStickerItem();
        // The shared defaults come first so the lines below can override them; here duration
        // changes from 10 to 1.
        fillNewItem(imageStickerItem);
        imageStickerItem.duration = 1;
        imageStickerItem.frameIndices = new int[]{43};
        imageStickerItem.frameRate = 5;
        imageStickerItem.loopCount = 5;
        imageStickerItem.scaleWidth = 200;
        imageStickerItem.startFrame = 0;
        imageStickerItem.endFrame = 32;
        // Appended at the end, so the new row sits just above the add row.
        filterParams.itemList.add(imageStickerItem);
        adapter.notifyDataSetChanged();
    }

    void addFullScreenSticker() {
        FlipStickerItem flipItem = new FlipStickerItem();
        fillNewItem(flipItem);
        // New full-screen stickers start with flipped set, after the shared defaults.
        flipItem.flipped = true;
        filterParams.itemList.add(flipItem);
        adapter.notifyDataSetChanged();
    }

    /** The defaults MultiSectionConfigFragment gives a new sticker. */
    static void fillNewItem(StickerItem item) {
        // The name is "f" followed by the current time in milliseconds.
        item.name = "f" + System.currentTimeMillis();
        item.id = 5;
        item.width = 1;
        item.height = 1;
        item.duration = 10;
        item.layer = 50;
        item.type = 2;
        item.loop = true;
        item.mirrored = true;
        item.iconPath = "";
        item.dynamic = false;
    }

    /**
     * Any other StickerItem kind gets an empty label, so its type column stays blank.
     */
    static String getTypeName(StickerItem item) {
        if (item instanceof ImageStickerItem) {
            return "动态贴纸 - 对点";
        } else if (item instanceof FlipStickerItem) {
            return "动态贴纸 - 全屏";
        }
        return "";
    }

    /**
     * Only the two known kinds open an editor; any other item does nothing when tapped.
     */
    void editItem(StickerItem item) {
        ConfigEditor editor;
        if (item instanceof ImageStickerItem) {
            editor = new ConfigFilterEditor();
        } else if (item instanceof FlipStickerItem) {
            editor = new ConfigFilterTypeEditor();
        } else {
            return;
        }
        // The editor is given the list's own item object, not a copy.
        editor.setItem(item);
        startChildFragment(editor);
    }

    /**
     * item is final so the confirm listener below can remove this exact row's object.
     */
    void confirmDelete(final StickerItem item) {
        ConfirmDialog dialog = new ConfirmDialog(getActivity());
        dialog.setContentText("是否删除 " + item.name + " ？");
        dialog.setConfirmText(getString(R.string.str_ok));
        dialog.setCancelText(getString(R.string.str_cancel));
        dialog.setOnConfirmClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // List.remove(Object) removes the first element equal to item; if it is already
                // gone, the list is unchanged.
                filterParams.itemList.remove(item);
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        // Dismissing by tapping outside, or pressing cancel, leaves the list untouched.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    void showAddMenu() {
        ListDialogBuilder builder = new ListDialogBuilder();
        // These ids are the values onFragmentResult compares against 0 and 1.
        builder.addItem(0, "添加对点动态贴纸");
        builder.addItem(1, "添加全屏动态贴纸");
        builder.setCancelButton(getString(R.string.str_cancel), true, 0xff11ca9d);
        // Request code 0 routes the chosen item back to onFragmentResult's add branch.
        startFragmentFromProvider(0, builder.build());
    }

    /**
     * Looks up the two text views once per inflated row so binding does not repeat findViewById.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView typeText;

        ItemViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tv_filter_name);
            typeText = (TextView) itemView.findViewById(R.id.tv_filter_type);
        }
    }

    /** Rows: the stickers, then (in edit mode) the add row. */
    class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        static final int VIEW_TYPE_ITEM = 0;
        static final int VIEW_TYPE_ADD = 1;

        @Override
        public int getItemViewType(int position) {
            // Positions 0 to size-1 are stickers and position size is the add row; with 3 stickers
            // in edit mode, getItemCount is 4 and position 3 is the add row.
            return position < filterParams.itemList.size() ? VIEW_TYPE_ITEM : VIEW_TYPE_ADD;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == VIEW_TYPE_ITEM) {
                return new ItemViewHolder(inflater.inflate(R.layout.layout_dynamic_sticker_config_filter_item, parent, false));
            }
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the add
            // row.
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.layout_add_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Chooses the branch by holder class; it matches the view type because
            // onCreateViewHolder makes an ItemViewHolder only for VIEW_TYPE_ITEM.
            if (holder instanceof ItemViewHolder) {
                // Captured per bind, so the click and long-click listeners act on the item shown
                // when the row was bound.
                final StickerItem item = filterParams.itemList.get(position);
                ((ItemViewHolder) holder).nameText.setText(item.name);
                ((ItemViewHolder) holder).typeText.setText(getTypeName(item));
                // Even positions get the grey shade and odd positions white, giving alternating
                // rows.
                holder.itemView.setBackgroundColor(position % 2 == 0 ? 0xffeeeeee : 0xffffffff);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editItem(item);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        confirmDelete(item);
                        // Returning true consumes the long press, so the ordinary click does not
                        // also fire.
                        return true;
                    }
                });
            } else {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAddMenu();
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // The extra row is counted only in edit mode; outside it the add row never shows.
            return filterParams.itemList.size() + (editMode ? 1 : 0);
        }
    }
}
