/*
 * Presenter contract for loading singer categories into a SingerCategoryView by category and
 * keyword.
 */
package cn.calnovo.karaoke.box.category;

import cn.calnovo.karaoke.box.mvp.Presenter;

public interface SingerCategoryPresenter<V extends SingerCategoryView> extends Presenter<V> {

    //Get Singer List
    void loadSingerCategories(boolean refresh, String cateId, String key, String keyword);

}
