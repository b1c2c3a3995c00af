/*
 * Shows two entries: one opens a web page through WebCommFragment, passing the address under the
 * BROWSER_URL extra, and the other opens a dialog for picking a DNS mode. The dialog reads the
 * saved mode (a string holding 0 to 3) from PreferenceStore and pre-checks the matching radio
 * button. A listener tracks the new choice in a local variable. On confirm, the choice is written
 * back only if it differs from the saved one. Cancel has no listener and just closes the dialog.
 */
package cn.calnovo.karaoke.box.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import cn.calnovo.karaoke.box.consts.Preference
import cn.calnovo.karaoke.box.databinding.FragmentCheckBinding
import cn.calnovo.karaoke.box.dialog.ToastHelper
import cn.calnovo.karaoke.box.fragment.base.BaseFragment
import cn.calnovo.karaoke.box.open.R
import cn.calnovo.karaoke.box.storage.PreferenceStore
import com.calnovo.ui.dialog.UniversalDialog

class NetworkCheckFragment : BaseFragment<FragmentCheckBinding>() {
    private val dnsServers: List<String> = listOf("", "", "")



    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentCheckBinding = FragmentCheckBinding.inflate(inflater, container, false)

    override fun getContentView(): View = viewBinding.checkDnsLayout

    private fun bindClickListeners() {
        viewBinding.checkNetLayout.setOnClickListener {
            startActivityWithExtras(WebCommFragment::class.java, Bundle().apply { putString("BROWSER_URL", "https://itango.tencent.com/huatuomobile") })
        }
        viewBinding.checkDnsLayout.setOnClickListener { buildDnsDialog() }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindClickListeners()
    }


    private fun buildDnsDialog() {
        val dnsCustomerView = LayoutInflater.from(baseActivity).inflate(R.layout.dialog_dns_set_content, null)
        val radioGroup = dnsCustomerView.findViewById(R.id.dialog_dns_mode_set_group) as RadioGroup
        // 上次保存的模式
        val showDnsMode = PreferenceStore.getInstance().getString(Preference.USER_DNS_MODE, "0").toInt()
        when (showDnsMode) {
            0 -> radioGroup.check(R.id.dialog_dns_mode_set_sys)
            1 -> radioGroup.check(R.id.dialog_dns_mode_set_aliyun)
            2 -> radioGroup.check(R.id.dialog_dns_mode_set_baidu)
            3 -> radioGroup.check(R.id.dialog_dns_mode_set_tcent)
        }
        // 重新选择的模式
        var newDnsMode = showDnsMode
        radioGroup.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.dialog_dns_mode_set_sys -> newDnsMode = 0
                R.id.dialog_dns_mode_set_aliyun -> newDnsMode = 1
                R.id.dialog_dns_mode_set_baidu -> newDnsMode = 2
                R.id.dialog_dns_mode_set_tcent -> newDnsMode = 3
            }
        }
        UniversalDialog.Builder(childFragmentManager)
                .setTitleRes(R.string.set)
                .setContentView(dnsCustomerView)
                .addButton(UniversalDialog.ButtonConfig().setTextRes(R.string.cancle))
                .addButton(UniversalDialog.ButtonConfig().setTextRes(R.string.ensure).setListener(object : UniversalDialog.ButtonClickListener {
                    override fun onClick(universalDialog: UniversalDialog, view: View) {
                        // Compared against the mode read when the dialog opened, so re-saving the
                        // same mode is refused with a toast and nothing is written.
                        if (newDnsMode == showDnsMode) {
                            ToastHelper.getInstance().showBottomText(baseActivity, "无法保存与上次一样的设置")
                        } else {
                            // 选择的模式保存
                            PreferenceStore.getInstance().putString(Preference.USER_DNS_MODE, newDnsMode.toString())
                            ToastHelper.getInstance().showBottomText(baseActivity, "重新启动APP后生效")
                        }
                    }
                }))
                .build().showDialog()
    }
}
