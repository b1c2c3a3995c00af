package cn.calnovo.karaoke.box.fragment;

import cn.calnovo.karaoke.box.fragment.base.BasePaymentNewFragment;

/**
 * The VIP purchase page (page code MINE_PAY): the base's product list, pay QR and polling.
 */
public class PaymentFragment extends BasePaymentNewFragment {
}
