package cn.calnovo.track;

/**
  * <p>打点类型</p>
  *
  */
public enum TrackType {

	/**
	  * 点播演唱
	  */
	actor_vod(1),
	/**
	  * 独占点播
	  */
	media_vod(2),
	/**
	  * 独占点播（不支持加头）
	  */
	media_vod2(3),
	/**
	  * 离线点歌
	  */
	media_download(3),
	/**
	  * 演唱搜索
	  */
	actor_search(1),
	/**
	  * 指定风格搜索
	  */
	media_search(1),
	/**
	  * 演唱无结果搜索
	  */
	actor_nodata_search(1),
	/**
	  * 指定风格无结果搜索
	  */
	media_nodata_search(1),
	/**
	  * 演唱筛选（分类、风格） VideoType
	  */
	filter_actor_type(2),
	/**
	  * 演唱筛选（语言） Id
	  */
	filter_actor_abbr(1),
	/**
	  * 指定风格筛选（分类、风格） VideoType
	  */
	filter_media_type(2),
	/**
	  * 指定风格筛选（语言） Abbr
	  */
	filter_media_abbr(1),
	/**
	  * 指定风格筛选（语言） Language
	  */
	filter_media_language(1),
	/**
	  * 指定风格筛选（演唱） name
	  */
	filter_media_actor(1),
	/**
	  * 网页打开
	  */
	web_open(2),
	/**
	  * apk打开
	  */
	apk_open(2),
	/**
	  * 页面关闭 name:pageid version duration
	  */
	page_close(2),
	/**
	  * 页面打开 pageid
	  */
	page_open1(1),
	/**
	  * 页面打开 show note
	  */
	page_open2(2),
	/**
	  * 页面打开 duration
	  */
	page_open4(4),
	/**
	  * 动作跳转 根据路由查找 name routeTo routeFrom
	  */
	jump_route(1),
	/**
	  * 启动
	  */
	start_time(1),
	/**
	  * 心跳
	  */
	heart_beat(3),
	/**
	  * 歌曲开始演唱 name:song_id song_name singer
	  */
	song_start(1),
	/**
	  * 歌曲结束演唱 song_id durartion
	  */
	song_end(2),
	/**
	  * 歌曲暂停
	  */
	song_pause(1),
	/**
	  * 歌曲继续
	  */
	song_resume(1),
	/**
	  * 删除歌曲
	  */
	song_delete(1),
	/**
	  * 歌曲置顶
	  */
	song_settop(1),
	/**
	  * 切歌
	  */
	song_skip(1),
	/**
	  * 切换原唱
	  */
	song_vocal_ori(1),
	/**
	  * 切换伴唱
	  */
	song_vocal_acc(1),
	/**
	  * 全屏播放 选中上全屏
	  */
	song_full_selected(1),
	/**
	  * 全屏播放
	  */
	song_full_select(1),
	/**
	  * 播放模式单曲
	  */
	song_playmode_single(1),
	/**
	  * 播放模式顺序
	  */
	song_playmode_normal(1),
	/**
	  * 播放模式列表循环
	  */
	song_playmode_recycle(1),
	/**
	  * 播放模式顺序播放
	  */
	song_mode_order(1),
	/**
	  * 播放模式随机播放
	  */
	song_mode_random(1),
	/**
	  * 重唱
	  */
	song_replay(1),
	/**
	  * 开始录音
	  */
	song_record_start(1),
	/**
	  * 录音结束 duration
	  */
	song_record_end(2),
	/**
	  * 离线资源下载异常
	  */
	song_download_error(3),
	/**
	  * apk安装 name:包名 version
	  */
	apk_install(2),
	/**
	  * apk卸载 name:包名 version
	  */
	apk_uninstall(2),
	/**
	  * 从指定页面打开其他页面
	  */
	open_page(4),
	/**
	  * osd免费、vip、付费点击 视频Id|scenarioId duration
	  */
	newtv_patting_browse(2),
	/**
	  * epg tab点击 intent
	  */
	epg_tab_selected(1),
	/**
	  * 点击我的音乐的menu
	  */
	my_music_menu_selected(1),
	/**
	  * 导播点歌母带检测失败 错误信息
	  */
	music_check_fail(3),
	/**
	  * 点歌支付异常
	  */
	pay_error(3),
	/**
	  * 歌曲收藏
	  */
	song_collect(1),
	/**
	  * 取消收藏
	  */
	song_collect_cancel(1),
	/**
	  * 播放器初始化状态
	  */
	player_init_state(3),
	/**
	  * 播放异常
	  */
	play_error(3),
	/**
	  * 用户使用软件时长
	  */
	apk_use_statistics(3),
	/**
	  * 用户使用软件内存统计
	  */
	apk_memory_statistics(5),
	/**
	  * 用户使用软件cpu统计
	  */
	apk_cpu_statistics(5),
	/**
	  * 跳过片头
	  */
	skip_prelude(1),
	/**
	  * button点击 icon、name
	  */
	button_click(2),
	/**
	  * 歌单收藏
	  */
	song_list_collect(1),
	/**
	  * 取消歌单收藏
	  */
	song_list_collect_cancel(1),
	/**
	  * 插播调取属性个数<=5
	  */
	add_top_n(3),
	/**
	  * 踩
	  */
	song_dislike(1),
	/**
	  * 取消踩
	  */
	song_dislike_cancel(1),
	/**
	  * 通讯连接主控
	  */
	comm_connected(2),
	/**
	  * 功能位曝光上报 DotId、Name
	  */
	view_exposure(2),

	/**
	 * The lone semicolon ends the constant list, so new constants go above it, not below.
	 */
	;

	/**
	 * This is public and not final. Enum constants are singletons, so assigning it changes the
	 * count for every user of that constant. Several constants share a count; media_vod2 and
	 * media_download both have 3.
	 */
	public int valueCount;

	TrackType(int valueCount) {
		this.valueCount = valueCount;
	}

	/**
	 * This merges variants under one reported name, so the returned string can't tell them apart.
	 * For example, page_open4.getName() gives "page_open" and its valueCount is 4. media_vod2
	 * reports "media_vod".
	 */
	public String getName() {
		String name = name();
		if (page_open1.name().equals(name) || page_open4.name().equals(name) || page_open2.name().equals(name)) {
			return "page_open";
		}
		else if (media_vod.name().equals(name) || media_vod2.name().equals(name)) {
			return "media_vod";
		}
		// Every other constant reports its own name(), so renaming a constant changes the reported
		// string.
		return name;
	}

}
