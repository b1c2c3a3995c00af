/*
 * Clicking a tab title records its index on the owning tile and moves the pager there through
 * setPagerItem, which ignores the page already shown.
 */
package com.calnovo.epg.view;

import android.view.View;

class TabClickListener implements View.OnClickListener {
    final TabAdapter adapter;
    final int position;

    TabClickListener(TabAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        adapter.owner.tabIndex = position;
        adapter.owner.setPagerItem(adapter.pager, position);
    }
}
