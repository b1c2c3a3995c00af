/*
 * View that receives the menu items plus the request lifecycle callbacks of RequestView.
 */
package cn.calnovo.karaoke.box.category;

import cn.calnovo.karaoke.box.model.response.MenuBean;
import cn.calnovo.karaoke.box.mvp.RequestView;

import java.util.List;

public interface MenuView extends RequestView {

    void showMenu(List<MenuBean.MenuItemBean> data);
}
