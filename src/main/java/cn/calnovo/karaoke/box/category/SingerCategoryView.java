/*
 * View that receives the singer category list plus the request lifecycle callbacks of RequestView.
 */
package cn.calnovo.karaoke.box.category;

import cn.calnovo.karaoke.box.model.net.SingerCategoryBean;
import cn.calnovo.karaoke.box.mvp.RequestView;

import java.util.List;

public interface SingerCategoryView extends RequestView {

    void showSingerCategories(List<SingerCategoryBean.SingerCategoryData> data);
}
