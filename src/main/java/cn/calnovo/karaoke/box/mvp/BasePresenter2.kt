/*
 * Keeps the attached view and one CompositeDisposable that subclasses add requests to;
 * isViewAttached reports whether a view is set.
 */
package cn.calnovo.karaoke.box.mvp

import io.reactivex.disposables.CompositeDisposable

/**
 * MVP P 层基类
 * 核心任务：管理 View 的引用，并统一处理 CompositeDisposable 的生命周期
 */
open class BasePresenter2<V : LoadingView> {
    private var view: V? = null
    private val disposables = CompositeDisposable()

    fun getDisposables(): CompositeDisposable = disposables
    fun getView(): V? = view
    fun isViewAttached(): Boolean = view != null

    // 暴露给子类的生命周期钩子
    open fun attachView(v: V) {
        view = v
    }

    /**
     * Unlike dispose, clear leaves the composite usable, so requests added after a later
     * attachView still work.
     */
    open fun detachView() {
        disposables.clear() // 关键：彻底解除网络订阅，防止内存泄漏
        view = null
    }
}
