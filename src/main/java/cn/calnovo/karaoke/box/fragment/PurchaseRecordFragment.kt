/*
 * Lists the user's purchase records in a grid and loads them from BoxApi in pages of 18. Each
 * response is appended to totalData, which the adapter reads, and scrolling near the end asks for
 * the next page. After every response, clear or missing user, updateViewState switches between the
 * list and the empty layer, sets the page-down icon and restores focus. onViewCreated must bind
 * listeners and build the adapter before the first request. Hiding the page marks it stale, so the
 * next time it becomes visible it reloads from page 1.
 */
package cn.calnovo.karaoke.box.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import cn.calnovo.karaoke.box.adapter.PurchaseRecordAdapter
import cn.calnovo.karaoke.box.api.BoxApi
import cn.calnovo.karaoke.box.api.callback.ErrorReportingCallBack
import cn.calnovo.karaoke.box.consts.ConstPage
import cn.calnovo.karaoke.box.consts.ConstPageButton
import cn.calnovo.karaoke.box.databinding.FragmentPurchaseRecordBinding
import cn.calnovo.karaoke.box.fragment.base.BaseFragment
import cn.calnovo.karaoke.box.model.net.PurchaseRecordBean
import cn.calnovo.karaoke.box.open.R
import cn.calnovo.karaoke.box.utils.DeviceInfo
import cn.calnovo.karaoke.box.utils.UserInfoManager
import cn.calnovo.karaoke.box.view.filllayer.LayerType
import cn.calnovo.karaoke.box.view.filllayer.UniformFillLayer
import cn.calnovo.karaoke.box.view.filllayer.empty.EmptyLayerContent
import cn.calnovo.karaoke.box.widget.TopicBar
import com.orhanobut.logger.Logger
import com.calnovo.sdk.util.NetworkUtil
import com.calnovo.ui.dialog.UniversalDialog
import com.zhouyou.http.cache.model.CacheResult
import com.zhouyou.http.exception.ApiException
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

class PurchaseRecordFragment :
    BaseFragment<FragmentPurchaseRecordBinding>(),
    AbsListView.OnScrollListener {

    companion object {
        /**
         * Base unit for calcItemCount: requests ask for 3 units (18 items), prefetch starts within
         * 2 units (12 items), and the page-down icon appears above one unit.
         */
        const val ITEMS_PER_PAGE = 6
    }

    private lateinit var adapter: PurchaseRecordAdapter
    /**
     * The same list instance is handed to the adapter in initListView, so changing it changes what
     * the grid shows once the adapter is notified.
     */
    private val totalData: CopyOnWriteArrayList<PurchaseRecordBean.Result> by lazy { CopyOnWriteArrayList<PurchaseRecordBean.Result>() }
    /**
     * Last successful response; while it is null, loadMoreIfNeeded never requests further pages.
     */
    private var pageData: PurchaseRecordBean? = null
    /**
     * Highest page requested so far; it is raised before a request is sent and recomputed from the
     * loaded count if that request fails.
     */
    private var currentPage = 1

    private val deviceNumView: TextView
        get() = viewBinding.purchaseRecordDeviceNumTv
    private val downPageView: ImageView
        get() = viewBinding.fragmentDownPageIv
    private val recordListView: GridView
        get() = viewBinding.purchaseRecordList
    private val tBar: TopicBar
        get() = viewBinding.tbBar
    private val fillLayer: UniformFillLayer
        get() = viewBinding.uniformFilllayer

    /**
     * Set when the page is hidden and cleared when the page is shown again, so a reload happens
     * once per return.
     */
    private var needRefresh: Boolean = false

    override fun getContentView(): View {
        return recordListView
    }

    fun scrollToTop() {
        scrollListDown(recordListView, 1)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindListeners()
        initData()
    }

    private fun bindListeners() {
        viewBinding.fragmentDownPageIv.setOnClickListener { scrollToTop() }
        viewBinding.clearRecordButton.setOnClickListener { showClearDialog() }
        viewBinding.openVipLayout.setOnClickListener { navigateToPayment() }
        // adapter is assigned in initListView, which onViewCreated runs right after this method,
        // so this listener only works once that has happened.
        viewBinding.clearRecordButton.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus && !adapter.isEmpty) {
                focusViewLater(recordListView)
            }
        }
    }

    private fun initData() {
        initListView()
        loadFirstPage()
    }

    private fun initListView() {
        tBar.setTitle(getString(R.string.mine_online_purchase))
        deviceNumView.text = String.format(
            getString(R.string.purchase_record_device_number),
            DeviceInfo.getInstance().getDeviceId()
        )
        adapter = PurchaseRecordAdapter(baseActivity, totalData, R.layout.purchase_record_item_layout)
        recordListView.adapter = adapter
        recordListView.onFocusChangeListener = this
        recordListView.setOnScrollListener(this)
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
        // no-op
    }

    /**
     * Called on every scroll callback, so loadMoreIfNeeded has to drop repeated triggers on its
     * own.
     */
    override fun onScroll(
        view: AbsListView,
        firstVisibleItem: Int,
        visibleItemCount: Int,
        totalItemCount: Int
    ) {
        loadMoreIfNeeded(view)
    }

    /**
     * Example: with 18 loaded items and the last visible position at 8, 10 remain, which is at
     * most 12. nextPage is then 18 / 18 + 1 = 2, which is greater than currentPage 1, so page 2 of
     * size 18 is requested. Until that page arrives, the count stays 18, nextPage stays 2 and is
     * no longer greater than currentPage.
     */
    private fun loadMoreIfNeeded(view: AdapterView<*>) {
        val remainingItems = adapter.count - view.lastVisiblePosition
        if (remainingItems <= calcItemCount(2)) {
            val nextPage = adapter.count / calcItemCount(3) + 1
            pageData?.let {
                // Setting currentPage before the call is what stops later scroll events from
                // sending the same page again.
                if (!it.lastPage && nextPage > currentPage) {
                    currentPage = nextPage
                    requestPurchaseRecords(nextPage, calcItemCount(3))
                }
            }
        }
    }

    /**
     * Leaves focus alone if a child of the grid already has it; otherwise it focuses the grid only
     * when there is something to select.
     */
    private fun focusFirstItem() {
        if (recordListView.focusedChild != null) {
            return
        }
        if (!adapter.isEmpty) {
            focusViewLater(recordListView)
        }
    }

    /**
     * Common end step for loads, errors and clears; it also closes the progress dialog opened by
     * loadFirstPage or the clear request.
     */
    private fun updateViewState() {
        dismissProgressDialog()
        if (adapter.isEmpty) {
            showEmptyState()
            hideRecordList()
            downPageView.visibility = View.GONE
            // A zero count clears the subtitle, because updateTitleCount shows nothing for counts
            // of zero or less.
            updateTitleCount(0)
        } else {
            resetEmptyLayer()
            showRecordList()
            // The page-down icon appears only when there are more items than one unit of 6.
            if (adapter.count > ITEMS_PER_PAGE) {
                downPageView.visibility = View.VISIBLE
            } else {
                downPageView.visibility = View.GONE
            }
        }
        focusFirstItem()
    }

    private fun requestPurchaseRecords(page: Int, pageSize: Int) {
        disposables.add(
            BoxApi.getInstance().getPurchaseRecords(
                page,
                pageSize,
                object : ErrorReportingCallBack<CacheResult<PurchaseRecordBean>>() {
                    override fun onSuccess(recordCacheResult: CacheResult<PurchaseRecordBean>?) {

                        recordCacheResult?.data?.let { data ->
                            Logger.e("PurchaseRecordFragment onSuccess()---$data")
                            // A first-page response replaces the rows instead of appending, so a
                            // reload through loadFirstPage does not duplicate them.
                            if (data.firstPage) {
                                adapter.clear()
                                totalData.clear()
                            }
                            pageData = data
                            totalData.addAll(data.result)
                            adapter.notifyDataSetHasChanged()
                            // The subtitle shows the server's total count, not the number of rows
                            // loaded so far.
                            updateTitleCount(data.totalCount)
                        }
                        // Runs even when the result or its data is null, so the dialog closes and
                        // the view state is refreshed either way.
                        updateViewState()
                    }

                    override fun onError(e: ApiException) {
                        // currentPage is rolled back to the number of pages already held, so the
                        // next scroll computes the failed page as nextPage again. Examples with
                        // pages of 18: 25 items gives 25 % 18 = 7 > 0, so 1 + 1 = 2; 18 items
                        // gives 18 / 18 = 1; 0 items gives 1.
                        currentPage = if (adapter.count % calcItemCount(3) > 0) {
                            1 + adapter.count / calcItemCount(3)
                        } else {
                            if (adapter.count / calcItemCount(3) != 0) {
                                adapter.count / calcItemCount(3)
                            } else {
                                1
                            }
                        }
                        updateViewState()
                    }
                }
            )
        )
    }

    private fun loadFirstPage() {
        // The records are kept per user: with no stored user there is nothing to ask for, and the
        // request's cache key would dereference the missing user.
        if (UserInfoManager.getInstance().user == null) {
            updateViewState()
            return
        }
        showProgressDialog()
        // Always page 1 with a page size of 18; updateViewState closes the progress dialog on
        // success or error.
        currentPage = 1
        requestPurchaseRecords(currentPage, calcItemCount(3))
    }

    /**
     * Converts a number of units into items, for example 2 gives 12 and 3 gives 18.
     */
    private fun calcItemCount(page: Int): Int {
        return ITEMS_PER_PAGE * page
    }

    /**
     * Local rows are cleared only after the server reports success. onStart shows the progress
     * dialog, and both outcomes close it, the success path through updateViewState.
     */
    private fun requestClearRecords() {
        BoxApi.getInstance().clearOrders(object : ErrorReportingCallBack<String>() {
            override fun onSuccess(result: String) {
                // Emptying the shared list and notifying makes the adapter empty, so
                // updateViewState switches to the empty state.
                totalData.clear()
                adapter.notifyDataSetChanged()
                updateViewState()
                sendToActivity(getString(R.string.dialog_purchase_clear_succeed))
            }

            override fun onError(e: ApiException) {
                super.onError(e)
                dismissProgressDialog()
                sendToActivity(getString(R.string.dialog_purchase_clear_failed))
            }

            override fun onStart() {
                super.onStart()
                showProgressDialog()
            }
        })
    }

    private fun showRecordList() {
        if (recordListView.visibility != View.VISIBLE) {
            recordListView.visibility = View.VISIBLE
        }
    }

    private fun hideRecordList() {
        if (recordListView.visibility != View.GONE) {
            recordListView.visibility = View.GONE
        }
    }

    private fun showClearDialog() {
        // No confirmation is shown when there is nothing to clear.
        if (totalData.isEmpty()) return
        UniversalDialog.Builder(childFragmentManager)
            .setTitleRes(R.string.notitce)
            .setContentRes(R.string.dialog_purchase_clear_notice)
            .addButton(UniversalDialog.ButtonConfig().setTextRes(R.string.cancle))
            .addButton(
                UniversalDialog.ButtonConfig()
                    .setTextRes(R.string.ensure)
                    .setListener(object : UniversalDialog.ButtonClickListener {
                        // Only the confirm button has a listener; the cancel button just closes
                        // the dialog.
                        override fun onClick(dialog: UniversalDialog, v: View) {
                            requestClearRecords()
                        }
                    })
            )
            .build()
            .showDialog()
    }

    private fun resetEmptyLayer() {
        fillLayer.hide()
        viewBinding.openVipLayout.visibility = View.GONE
    }

    /**
     * The open-VIP entry is shown and focused in both cases. Without a network connection, the
     * no-network notice replaces the empty-record content.
     */
    private fun showEmptyState() {
        viewBinding.openVipLayout.visibility = View.VISIBLE
        viewBinding.openVipLayout.requestFocus()
        if (!NetworkUtil.isNetworkConnected(activity)) {
            fillLayer.showLayerWithNotice(LayerType.NO_NET, getString(R.string.nonetwork_connect))
            return
        }
        fillLayer.setLayerContent(
            EmptyLayerContent(
                R.drawable.icon_empty_purchase_record,
                getString(R.string.purchase_record_nothing_record)
            )
        )
    }

    private fun navigateToPayment() {
        val extras = Bundle()
        val pageCode = ConstPage.classToPageCode(PurchaseRecordFragment::class.java)
        // The JUMP_FROM extra is added only when this fragment maps to a non-empty page code.
        if (!TextUtils.isEmpty(pageCode)) {
            extras.putString(
                "JUMP_FROM",
                ConstPageButton.getPageButtonCode(pageCode, ConstPageButton.PURCHASE_RECORD)
            )
        }
        startActivityWithExtras(PaymentFragment::class.java, extras)
    }

    override fun onPageVisible() {
        super.onPageVisible()
        // Reloads only after onPageInvisible has run, not on the first time the page becomes
        // visible.
        if (needRefresh) {
            needRefresh = false
            loadFirstPage()
        }
    }

    override fun onPageInvisible() {
        super.onPageInvisible()
        needRefresh = true
    }
    private fun updateTitleCount(count: Int) {
        // Example: a count of 5 becomes "(5)" in the default locale.
        val title = if (count > 0) {
            String.format(Locale.getDefault(), "(%d)", count)
        } else {
            ""
        }
        setTopicTitle(title)
    }

    private fun setTopicTitle(sequence: CharSequence) {
        tBar.setSubtitle(sequence)
    }

    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentPurchaseRecordBinding {
        return FragmentPurchaseRecordBinding.inflate(inflater, container, false)
    }


}
