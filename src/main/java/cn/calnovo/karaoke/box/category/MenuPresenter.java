/*
 * Presenter contract for loading a menu list into a MenuView.
 */
package cn.calnovo.karaoke.box.category;

import cn.calnovo.karaoke.box.mvp.Presenter;

public interface MenuPresenter<V extends MenuView> extends Presenter<V> {
    //Get Menu List
    void loadMenu(boolean refresh, String cateId, String key, String keyword);
}
