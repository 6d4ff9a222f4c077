/*
 * An activity for editing one selected effect config, stored as a JSON params file at
 * FilterConfigManager.configDir/<name>/params. reloadConfigFragment reads the selected config and
 * checks for a "statemachine" key. That key decides whether a MultiSectionConfigFragment or a
 * StickerConfigFragment fills rl_data_container, and the method records currentConfigName and
 * hasStateMachine for the other methods. onComplete opens a menu whose choice comes back through
 * onFragmentResult under request code 1 to switch, add, copy or convert configs, and request code
 * 2 carries the overwrite confirmation from addFilter. Adding, copying and converting write to
 * disk and then call reloadConfigFragment, while a back press saves the shown fragment through
 * saveFragmentToConfig.
 */
package com.lemon.faceu.editor.config;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.lemon.faceu.common.bitmap.IOUtil;
import com.meiyanmeizhuangzipaixangji.com.R;
import com.lemon.faceu.openglfilter.gpuimage.config.FilterConfigParser;
import com.lemon.faceu.openglfilter.gpuimage.group.FilterGroup2;
import com.lemon.faceu.openglfilter.gpuimage.sticker.FilterParams;
import com.lemon.faceu.sdk.utils.FileDeleter;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.draletro.beauty.uimodule.fragment.BaseActivity;
import com.draletro.beauty.uimodule.fragment.FuFragment;
import com.draletro.beauty.uimodule.dialog.InputDialog;
import com.draletro.beauty.uimodule.widget.ListDialogBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StickerConfigActivity extends BaseActivity implements ConfigArrays.CompletionCallback {
    /**
     * Name of the config whose editor is shown; it is the copy source in copyFilter and builds the
     * paths in convertParamsToFilter and saveFragmentToConfig.
     */
    String currentConfigName;
    /**
     * Gets the first chance at key events in onKeyDown; stays null until the first reload
     * succeeds.
     */
    FuFragment currentFragment = null;
    /**
     * True when the shown config's JSON has a "statemachine" key; it hides the convert menu item.
     */
    boolean hasStateMachine = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sticker_config;
    }

    @Override
    protected void initView(FrameLayout fl_containerView, Bundle savedInstanceState) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up a selection changed in SwitchFilterActivity, which
        // openSwitchFilter starts, once the user returns here.
        reloadConfigFragment();
    }

    @Override
    public void onComplete() {
        // The item ids 0 to 4 are the values read back from "menufragment:result" in
        // onFragmentResult, so the two lists must change together.
        ListDialogBuilder dfbuilder = new ListDialogBuilder();
        dfbuilder.addItem(0, "切换特效");
        dfbuilder.addItem(1, "添加多阶段特效");
        dfbuilder.addItem(2, "添加动态贴纸");
        dfbuilder.addItem(3, "复制特效");
        // Conversion is offered only for a plain item-list config, since a config with a state
        // machine is already multi-section.
        if (!hasStateMachine) {
            dfbuilder.addItem(4, "转换为多阶段");
        }
        dfbuilder.setCancelButton(getString(R.string.str_cancel), true, -15611235);

        // Request code 1 routes the chosen item to case 1 of onFragmentResult.
        startFragmentFromProvider(1, dfbuilder.build());
    }

    @Override
    public void onFragmentResult(int targetRequestCode, int resultCode, Bundle requestData, Bundle resultData) {
        switch (targetRequestCode) {
            case 1: {
                if (RESULT_OK == resultCode) {
                    int optIndex = resultData.getInt("menufragment:result");
                    switch (optIndex) {
                        case 0: {
                            openSwitchFilter();
                            break;
                        }

                        case 1: {
                            showAddDialog(true);
                            break;
                        }

                        case 2: {
                            showAddDialog(false);
                            break;
                        }

                        case 3: {
                            showCopyDialog();
                            break;
                        }

                        case 4: {
                            convertParamsToFilter();
                            break;
                        }

                        default:
                            break;
                    }
                }
                break;
            }

            // Code 2 is the overwrite confirmation raised by addFilter; calling addFilter again
            // with checkExist false skips the existence check, so the confirmed name is written
            // over.
            case 2: {
                if (RESULT_OK == resultCode) {
                    addFilter(false, resultData.getBoolean("isMultiSection"), resultData.getString("newFilterName"));
                }
                break;
            }

            default:
                break;
        }

        // The base class still receives every result after the local handling.
        super.onFragmentResult(targetRequestCode, resultCode, requestData, resultData);
    }

    /**
     * Reads the current item-list params, builds a FilterGroup2 with buildConvertFilterState from
     * the config directory, serializes it and overwrites params; the reload then picks the
     * fragment type from the new content.
     */
    void convertParamsToFilter() {
        String dir = FilterConfigManager.configDir + "/" + currentConfigName;
        File file = new File(dir + "/params");

        String data;
        FilterParams old;
        try {
            FileInputStream fis = new FileInputStream(file);
            data = FileDeleter.readText(fis);
            old = FilterConfigParser.parseItemListJson(data);
            fis.close();
        } catch (Exception e) {
            Logger.e("StickerConfigActivity", "parse failed", e);
            Toast.makeText(this, "读取文件失败！", Toast.LENGTH_LONG).show();
            return;
        }

        FilterGroup2 newFilter = FilterConfigParser.buildConvertFilterState(dir, old);
        try {
            JSONObject newJson = FilterConfigParser.filterStateToJson(newFilter);
            data = newJson.toString();
            List<String> lines = new ArrayList<String>();
            lines.add(data);
            // The whole new JSON is written as one single line that replaces the old params.
            IOUtil.writeLinesToFile(dir + "/params", lines);

            reloadConfigFragment();
        } catch (Exception e) {
            Logger.e("StickerConfigActivity", "parse failed", e);
            Toast.makeText(this, "读取文件失败！", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Serializes the fragment in rl_data_container back into the params of currentConfigName; a
     * fragment that is not a StickerConfigFragment is handled as a MultiSectionConfigFragment, the
     * only other type reloadConfigFragment installs.
     */
    void saveFragmentToConfig() {
        Fragment effect = getSupportFragmentManager().findFragmentById(R.id.rl_data_container);
        // Nothing is saved while no fragment is installed, for example when every reload so far
        // has failed.
        if (effect != null) {
            try {
                if (effect instanceof StickerConfigFragment) {
                    String data = FilterConfigParser.itemListToJson(((StickerConfigFragment) effect).getFilterParams());
                    FilterConfigManager.saveParams(currentConfigName, data);
                } else {
                    String data = FilterConfigParser.filterStateToJson(
                            ((MultiSectionConfigFragment)effect).getEffectConfig()).toString();
                    FilterConfigManager.saveParams(currentConfigName, data);
                }


            } catch (JSONException e) {
                Toast.makeText(this, "保存失败！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Order matters here. First the selected config name is resolved, then a missing params file
     * is seeded, then the file is read, then a state machine is detected, and only then is it
     * parsed with the matching parser. Each failure shows a toast and returns, leaving the
     * previous fragment in place.
     */
    void reloadConfigFragment() {
        FilterParams root = null;
        FilterGroup2 statemachine = null;
        String data = null;
        boolean selectedHasStateMachine;

        String selectedConfigName = FilterConfigManager.getSelectedConfig();
        String url = FilterConfigManager.configDir + "/" + selectedConfigName + "/params";
        File file = new File(url);

        if (!file.exists()) {
            // A missing file is seeded with an empty item list, so a new config opens as a sticker
            // config instead of failing the read.
            FilterConfigManager.saveParams(selectedConfigName, "{\"itemList\":[]}");
        }

        try {
            FileInputStream fis = new FileInputStream(file);
            data = FileDeleter.readText(fis);
            fis.close();
        } catch (IOException e1) {
            Logger.e("StickerConfigActivity", "parse failed", e1);
            Toast.makeText(this, "读取文件失败！", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(data);

            // Only the presence of the key matters, not its value; the seed "{\"itemList\":[]}"
            // gives false and leads to a StickerConfigFragment.
            selectedHasStateMachine = jsonObject.has("statemachine");

        } catch (JSONException e) {
            Logger.e("StickerConfigActivity", "parse failed", e);
            Toast.makeText(this, "文件格式有误！", Toast.LENGTH_LONG).show();
            return;
        }

        String dir = FilterConfigManager.configDir + "/" + selectedConfigName;
        try {
            if (selectedHasStateMachine) {
                // parseFilterStateJson also receives the config directory, while parseItemListJson
                // receives only the text.
                statemachine = FilterConfigParser.parseFilterStateJson(dir, data);
            } else {
                root = FilterConfigParser.parseItemListJson(data);
            }

        } catch (Exception e) {
            Logger.e("StickerConfigActivity", "parse failed, ", e);

            Toast.makeText(this, "解析数据失败！", Toast.LENGTH_SHORT).show();

            return;
        }

        // The fields change only after every read and parse step has succeeded, so a failed reload
        // leaves the old name, flag and fragment consistent with each other.
        currentConfigName = selectedConfigName;
        hasStateMachine = selectedHasStateMachine;
        if (hasStateMachine) {
            MultiSectionConfigFragment frag = new MultiSectionConfigFragment();
            frag.setEffectData(currentConfigName, statemachine);
            frag.setEditMode(true);
            frag.prepare();

            // replace swaps the previous editor out of the container; commit schedules the
            // transaction rather than running it at once.
            getSupportFragmentManager().beginTransaction().replace(R.id.rl_data_container, frag).commit();

            currentFragment = frag;
        } else {
            StickerConfigFragment frag = new StickerConfigFragment();
            frag.setConfig(currentConfigName, root);
            frag.setEditMode(true);
            frag.prepare();

            getSupportFragmentManager().beginTransaction().replace(R.id.rl_data_container, frag).commit();

            currentFragment = frag;
        }


    }

    void openSwitchFilter() {
        Intent intent = new Intent(this, SwitchFilterActivity.class);
        this.startActivity(intent);
    }

    /**
     * When checkExist is true and the directory exists, this asks for confirmation under request
     * code 2 and writes nothing. Otherwise it creates the directory, writes an empty template,
     * saves the name as selected and reloads.
     */
    void addFilter(boolean checkExist, boolean isMultiSection, String newFilterName) {
        String root = FilterConfigManager.configDir;
        if (checkExist && new File(root + "/" + newFilterName).exists()) {
            InputDialog dialog = new InputDialog();
            dialog.setCancelText(getString(R.string.str_cancel));
            dialog.setMessage("已经存在 " + newFilterName + " 了，是否覆盖？");
            dialog.setOkText(getString(R.string.str_ok));
            dialog.getParams().putBoolean("isMultiSection", isMultiSection);
            dialog.getParams().putString("newFilterName", newFilterName);
            startFragmentFromProvider(2, dialog.asProvider());
        } else {
            // reloadConfigFragment takes the name from getSelectedConfig, so if saving the
            // selection fails the reload shows the previously selected config, not this one.
            currentConfigName = newFilterName;
            final String EMPTY_JSON = "{\"itemList\": []}";
            // The multi-section template has one section, "config", with duration 3 and the
            // "__empty__" filter; it is the initial section, and its single statemachine entry
            // leads from config back to config.
            final String EMPTY_JSON_STATEMACHINE = "{\"filterlist\": [], \"initsection\": \"config\", \"sections\": [{\"duration\": 3, \"filterlist\": [\"__empty__\"], \"sectionname\": \"config\", \"tips\": \"测试配置\"} ], \"statemachine\": [{\"newsection\": \"config\", \"oldsection\": \"config\", \"triggerType\": 10 } ] }";
            String data = isMultiSection ? EMPTY_JSON_STATEMACHINE : EMPTY_JSON;
            StringUtils.ensureDir(root + "/" + newFilterName);
            FilterConfigManager.saveParams(newFilterName, data);

            try {
                FilterConfigManager.saveSelectedConfig(currentConfigName);
            } catch (Exception e) { Toast.makeText(this, "添加失败！", Toast.LENGTH_SHORT).show(); }
            reloadConfigFragment();
        }

    }

    /**
     * The current fragment sees the key first; only when it does not consume the key is a back
     * press saved and then passed to super, so the save runs before the default back handling.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event){
        boolean retVal = false;

        if(null != currentFragment && currentFragment.onKeyDown(keyCode, event)){
            retVal = true;
        }
        else{
            if(KeyEvent.KEYCODE_BACK == keyCode && KeyEvent.ACTION_DOWN == event.getAction()){
                saveFragmentToConfig();
            }
            retVal = super.onKeyDown(keyCode, event);
        }

        return retVal;
    }

    /**
     * Prompts for a name as plain text and passes it as typed, even empty, to addFilter with
     * checkExist true; isMultiSection comes from menu choice 1 or 2.
     */
    void showAddDialog(final boolean isMultiSection) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(StickerConfigActivity.this);

        alert.setTitle("输入新特效名称");

        final EditText aMA = new EditText(StickerConfigActivity.this);
        aMA.setInputType(InputType.TYPE_CLASS_TEXT);
        alert.setView(aMA);

        alert.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String newFilterName = aMA.getText().toString();
                addFilter(true, isMultiSection, newFilterName);
            }
        });

        alert.setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();
    }

    /**
     * Same name prompt as showAddDialog, but the entered name goes to copyFilter.
     */
    void showCopyDialog() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(StickerConfigActivity.this);

        alert.setTitle("输入新特效名称");

        final EditText aMA = new EditText(StickerConfigActivity.this);
        aMA.setInputType(InputType.TYPE_CLASS_TEXT);
        alert.setView(aMA);

        alert.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String newFilterName = aMA.getText().toString();
                copyFilter(true, newFilterName);
            }
        });

        alert.setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();
    }

    /**
     * Copies the whole directory of currentConfigName to the new name, makes the copy the selected
     * config and reloads. When the name already exists it only shows a message under request code
     * 3, which onFragmentResult has no case for, and nothing is copied.
     */
    void copyFilter(boolean checkExist, String newFilterName) {
        String root = FilterConfigManager.configDir;
        if (checkExist && new File(root + "/" + newFilterName).exists()) {
            InputDialog dialog = new InputDialog();
            dialog.setCancelText(getString(R.string.str_cancel));
            dialog.setMessage("已经存在 " + newFilterName + " 了！");
            startFragmentFromProvider(3, dialog.asProvider());
        } else {
            try {
                IOUtil.copyDirectory(new File(root + "/" + currentConfigName), new File(root + "/" + newFilterName));
            } catch (IOException e) {
                Toast.makeText(this, "复制失败！", Toast.LENGTH_SHORT).show();
                // A failed copy returns before the selection or currentConfigName changes.
                return;
            }
            try {
                FilterConfigManager.saveSelectedConfig(newFilterName);
            } catch (Exception e) { Toast.makeText(this, "复制失败！", Toast.LENGTH_SHORT).show(); }

            // The following reload reads the name from getSelectedConfig, so this assignment holds
            // only if saving the selection succeeded.
            currentConfigName = newFilterName;

            reloadConfigFragment();
        }
    }
}
