/*
 * Puts the sung-songs history in the queue panel's frame by overriding its three hooks. startList
 * builds a PlayHistoryPresenter and shows the order-all button, listSize counts that presenter's
 * songs, and releaseList disposes it and drops its bus registration. Each successful load also
 * updates the parent's title count.
 */
package cn.calnovo.karaoke.box.fragment;

import android.view.View;

import cn.calnovo.karaoke.box.songlist.PlayHistoryPresenter;

import com.calnovo.sdk.view.multiview.FocusStateMultiColumnView;

/**
 * The sung-songs history as a panel of AliMineMusicsFragment, filled by PlayHistoryPresenter,
 * with the button that orders its first songs.
 */
public class PlayHistoryFrameFragment extends PlayListFrameFragment {
    /**
     * Hides the parent's presenter field; the inherited listSize and releaseList would use that
     * other field, which is why both are overridden here.
     */
    private PlayHistoryPresenter presenter;

    @Override
    protected void startList(FocusStateMultiColumnView list) {
        presenter = new PlayHistoryPresenter(list, 0, this, getParentFragmentManager(), getContext());
        getViewBinding().btnOrderAll.setVisibility(View.VISIBLE);
        // The presenter is read when the button is pressed, so the button always acts on the
        // presenter that is current.
        getViewBinding().btnOrderAll.setOnClickListener(v -> presenter.orderVisibleSongs(getContext()));
        presenter.prepareAndReset();
    }

    @Override
    protected int listSize() {
        // An empty adapter counts as zero whatever getSongs holds.
        return presenter.isAdapterEmpty() ? 0 : presenter.getSongs().size();
    }

    @Override
    protected void releaseList() {
        presenter.dispose();
        presenter.unregisterBus();
    }

    @Override
    public void onRequestSuccess() {
        // The count is pushed first, so the title suffix changes before the base shows the list or
        // the empty notice.
        onCountChanged(listSize());
        super.onRequestSuccess();
    }
}
