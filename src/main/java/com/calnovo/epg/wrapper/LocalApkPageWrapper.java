/*
 * Replaces the page's items with generated ones in attach, before the base class handles the page.
 * refreshApps does the same again, but clears and re-renders only when a layout is present.
 * buildItems queries launcher activities, skips this app's own package and entries without
 * activity info, and places the tiles on a grid of COLUMNS per row. createBoundImageView adds an
 * EpgSelfApp, built from the tile's ResolveInfo, to the item view that the base class made.
 */
package com.calnovo.epg.wrapper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;

import com.calnovo.epg.model.EpgPage;
import com.calnovo.epg.model.EpgSelfApp;
import com.calnovo.epg.view.EpgItemView;
import com.calnovo.sdk.view.bomb.BoundaryLessLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The "localApk" page: one tile per app installed on the device that can be launched, laid out
 * in rows (tile sizes in mm). Each tile is an EPG_TARGET_TYPE_LOCAL_APP item carrying its
 * ResolveInfo; the home screen opens the app on click. refreshApps rebuilds the tiles after an
 * app is installed or removed.
 */
public class LocalApkPageWrapper extends PageBoundWrapper {
    private static final int COLUMNS = 6;
    private static final int TILE_WIDTH = 250;
    private static final int TILE_HEIGHT = 180;
    private static final int SPACE = 30;

    public LocalApkPageWrapper(EpgPage page) {
        super(page);
    }

    @Override
    public void attach(ViewGroup vg, BoundaryLessLayout layout) {
        // Items are set before super.attach so the base class works with the freshly listed apps.
        getPage().setItems(buildItems(vg.getContext()));
        super.attach(vg, layout);
    }

    /** Lists the apps again and redraws the page when it is attached. */
    public void refreshApps() {
        BoundaryLessLayout layout = getBoundaryLayout();
        // Before attach there is no layout, so the call does nothing; the next attach lists the
        // apps anyway.
        if (layout == null) {
            return;
        }
        getPage().setItems(buildItems(layout.getContext()));
        layout.removeAllViews();
        renderPage(getPage());
    }

    @Override
    protected View createBoundImageView(EpgItemView view, String imgUrl, String mask, String focusImg, EpgPage.ItemsBean itemBean, boolean isChild) {
        View imageView = super.createBoundImageView(view, imgUrl, mask, focusImg, itemBean, isChild);
        Object app = itemBean.getChildItem().dataObject;
        if (app instanceof ResolveInfo) {
            view.setEpgSelfApp(toSelfApp(view.getContext(), (ResolveInfo) app));
            view.setFlipperType("selfApp");
        }
        return imageView;
    }

    private static EpgSelfApp toSelfApp(Context context, ResolveInfo info) {
        EpgSelfApp app = new EpgSelfApp();
        app.packageName = info.activityInfo.packageName;
        // The package name serves as both id and package, so two launcher entries from one package
        // get equal ids.
        app.appID = info.activityInfo.packageName;
        app.appName = String.valueOf(info.loadLabel(context.getPackageManager()));
        return app;
    }

    private static List<EpgPage.ItemsBean> buildItems(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = pm.queryIntentActivities(launcher, 0);
        List<EpgPage.ItemsBean> items = new ArrayList<>();
        for (ResolveInfo info : apps) {
            if (info.activityInfo == null || context.getPackageName().equals(info.activityInfo.packageName)) {
                continue;
            }
            // index counts the tiles kept, not the entries queried, so skipped entries leave no
            // gap in the grid.
            int index = items.size();
            EpgPage.ItemsBean.LayoutBean layout = new EpgPage.ItemsBean.LayoutBean();
            // With SPACE 30 and COLUMNS 6, index 7 is column 1, row 1, so x = 30 + 1 × 280 = 310
            // and y = 30 + 1 × 210 = 240.
            layout.setX(SPACE + (index % COLUMNS) * (TILE_WIDTH + SPACE));
            layout.setY(SPACE + (index / COLUMNS) * (TILE_HEIGHT + SPACE));
            layout.setW(TILE_WIDTH);
            layout.setH(TILE_HEIGHT);
            EpgPage.ItemsBean.ChildItemBean child = new EpgPage.ItemsBean.ChildItemBean();
            child.setChildType("EPG_TARGET_TYPE_LOCAL_APP");
            child.dataObject = info;
            EpgPage.ItemsBean item = new EpgPage.ItemsBean();
            item.setLayout(layout);
            item.setChildItem(child);
            item.setFocusable(1);
            // Only the first tile is the default focus. The left and right flags mark the first
            // and last columns: indices 0, 6, 12 are left-edge tiles and 5, 11, 17 are right-edge
            // tiles.
            item.setDefaultFocusable(index == 0);
            item.setLeft(index % COLUMNS == 0);
            item.setRight(index % COLUMNS == COLUMNS - 1);
            items.add(item);
        }
        return items;
    }
}
