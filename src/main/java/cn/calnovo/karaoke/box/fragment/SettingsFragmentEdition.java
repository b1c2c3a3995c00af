/*
 * Adds a split-screen choice to the base settings list: clicking the item titled with the
 * split-screen string opens a dialog of two radio buttons, seeded from PresentationManager's
 * stored state. The choice is held in splitScreenDiff while the dialog is open. It is written
 * back, and the item's subtitle refreshed, only when the confirm button is pressed and the choice
 * differs from the value read at open time.
 */
package cn.calnovo.karaoke.box.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioGroup;

import cn.calnovo.karaoke.box.fragment.base.BaseSettingsFragment;
import cn.calnovo.karaoke.box.model.lang.SetEntity;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.presentation.PresentationManager;

import com.calnovo.ui.dialog.UniversalDialog;

import java.util.List;

public class SettingsFragmentEdition extends BaseSettingsFragment {

    // 分屏下是否使用不同内容
    private boolean splitScreenDiff;

    private void onSplitScreenChecked(RadioGroup g, int checkedId) {
        boolean diff;
        // Any id other than the two radio buttons leaves the pending value unchanged.
        switch (checkedId) {
        case R.id.dialog_splitscreen_diff:
            diff = true;
            break;
        case R.id.dialog_splitscreen_same:
            diff = false;
            break;
        default:
            return;
        }
        this.splitScreenDiff = diff;
    }

    private void onSplitScreenConfirmed(boolean editdiff, UniversalDialog dialog, View view) {
        // editdiff is the stored value captured when the dialog opened, so an unchanged choice
        // writes nothing. Only the first item whose title matches gets the new subtitle, then the
        // loop stops.
        if (editdiff != this.splitScreenDiff) {
            saveSplitScreenMode(this.splitScreenDiff);
            if (settingsAdapter != null) {
                for (SetEntity setEntity : settingsAdapter.getData()) {
                    if (getString(R.string.activity_set_text_splitscreen).equals(setEntity.title)) {
                        setEntity.subtitle = getString(splitScreenDiff ? R.string.activity_set_text_splitscreen_diff : R.string.activity_set_text_splitscreen_same);
                        settingsAdapter.notifyDataSetHasChanged();
                        break;
                    }
                }
            }
        }
    }

    private void saveSplitScreenMode(boolean value) {
        if (value) {
            PresentationManager.INSTANCE.setEnabled(getBaseActivity(), true);
        } else {
            PresentationManager.INSTANCE.setEnabled(getBaseActivity(), false);
        }
    }

    @Override
    protected List<SetEntity> buildSettingItems() {
        return super.buildSettingItems();
    }

    protected void showSplitScreenDialog() {
        View view = LayoutInflater.from(getBaseActivity()).inflate(R.layout.dialog_contenter_splitscreen, null);
        RadioGroup g = view.findViewById(R.id.dialog_splitscreen);
        // Seeding splitScreenDiff here means confirming without touching the radios compares equal
        // and saves nothing.
        boolean editdiff = PresentationManager.INSTANCE.isEnabledInPrefs(getBaseActivity());
        splitScreenDiff = editdiff;

        // 初始化
        g.check(editdiff ? R.id.dialog_splitscreen_diff : R.id.dialog_splitscreen_same);
        g.setOnCheckedChangeListener((group, checkedId) -> onSplitScreenChecked(group, checkedId));

        // 构造对话框
        new UniversalDialog.Builder(getChildFragmentManager())
                .setTitleRes(R.string.activity_set_text_splitscreen)
                .setContentView(view)
                .addButton(new UniversalDialog.ButtonConfig().setTextRes(R.string.ensure).setListener((dialog, view2) -> onSplitScreenConfirmed(editdiff, dialog, view2)))
                .build().showDialog();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
        SetEntity model = (SetEntity) settingsAdapter.getItem(position);
        // The item is matched by its title text, not by its position in the list.
        if (model.title.equals(getString(R.string.activity_set_text_splitscreen))) {
            showSplitScreenDialog();
        }
    }

}
