/*
 * Holds a set of configuration values as mutable properties with defaults, so fields that are
 * never filled still read as null, zero, empty or a fixed default. Nested classes group related
 * settings: the login and bind QR-code backgrounds and where they are placed on screen, a free-VIP
 * offer, an exit recommendation list and a notice popup. ConfigQrCodeBean is shared by both login
 * variants and by the bind settings, and it places each of its boxes with a Coordinate. TargetBean
 * and ConfigBean.NumberLimit come from outside this class.
 */
package cn.calnovo.karaoke.box.model.net

import com.calnovo.epg.model.TargetBean

class BootConfigBean {
    var screenSaverInterval: Int? = null
    var localMusicLimitNum: Int? = null
    /**
     * Starts as an empty list rather than null, so callers can iterate it without a null check;
     * controlFunctions follows the same rule.
     */
    var modelFunctions: ArrayList<ForbiddenBean> = ArrayList()
    var loginQrcodeBgimg: LoginQrCodeBgImg? = null
    var reLoginQrCodeBgImg: LoginQrCodeBgImg? = null
    var bindQrcodeBgimg: BindQrcodeBgimg? = null
    var fullScreenPayQrCodeBgimg: FullScreenQrBgBean? = null
    var exitRecommend: ExitRecommend? = null
    var noticePopup: NoticePopup? = null
    var number_limit: ConfigBean.NumberLimit? = null
    var freeVip: FreeVipBean? = null
    var controlFunctions: ArrayList<ForbiddenBean> = ArrayList()
    /**
     * Defaults to 3 when no value is assigned.
     */
    var loginType: Int = 3
    var supportLocal: Boolean = false
    var needLogin2Pay = true
    var wechatVodQrcode: String = ""

    class LoginQrCodeBgImg {
        var defaultQrcode: ConfigQrCodeBean? = null
        var limitQrcode: ConfigQrCodeBean? = null

        override fun toString(): String {
            return "LoginQrCodeBgImg(defaultQrcode=$defaultQrcode, limitQrcode=$limitQrcode)"
        }
    }

    /**
     * playSubtitle is left out of this class's toString output.
     */
    class BindQrcodeBgimg {
        var background: ConfigQrCodeBean? = null
        var centerBackground: ConfigQrCodeBean? = null
        var playSubtitle: String? = null

        override fun toString(): String {
            return "BindQrcodeBgimg(background=$background, centerBackground=$centerBackground)"
        }
    }

    /**
     * Its toString labels itself QrCodeBean and leaves out userInfoCoordinate, so log lines show
     * only the image URL and two of the three boxes.
     */
    class ConfigQrCodeBean {
        var bgimgUrl: String? = null
        var bgimgCoordinate: Coordinate? = null
        var qrcodeCoordinate: Coordinate? = null
        var userInfoCoordinate: Coordinate? = null

        override fun toString(): String {
            return "QrCodeBean(bgimgUrl='$bgimgUrl', bgimgCoordinate=$bgimgCoordinate, qrcodeCoordinate=$qrcodeCoordinate)"
        }
    }

    /**
     * Every field starts at 0, so an unset Coordinate describes a zero-sized box at the origin.
     */
    class Coordinate {
        var x: Int = 0
        var y: Int = 0
        var w: Int = 0
        var h: Int = 0

        override fun toString(): String {
            return "Coordinate(x=$x, y=$y, w=$w, h=$h)"
        }
    }

    class FreeVipBean {
        /**
         * status starts at 0 and vipTime at an empty string when the offer is absent.
         */
        var status: Int = 0
        var vipTime = ""
        var style: FreeStyle? = null

        override fun toString(): String {
            return "FreeVipBean(status=$status, vipTime='$vipTime', style=$style)"
        }
    }

    class FreeStyle {
        var image = ""
        var height: Int = 0
        var width: Int = 0

        override fun toString(): String {
            return "freeStyle(image='$image', height=$height, width=$width)"
        }
    }

    class ExitRecommend {
        var type: Int = 0
        /**
         * Item width and height both default to 300 when no size is given.
         */
        var itemWidth: Int = 300
        var itemHeight: Int = 300
        var bgImg = ""
        var data: List<ExitRecommendItem>? = null

        override fun toString(): String {
            return "ExitRecommend(type=$type, bgImg='$bgImg', data=$data)"
        }
    }

    class ExitRecommendItem {
        var name = ""
        var srcImg = ""
        var target: TargetBean? = null

        override fun toString(): String {
            return "ExitRecommendItem(name='$name', srcImg='$srcImg', target=$target)"
        }
    }

    class NoticePopup {
        var uuid: String? = null
        var img: String? = null
        var url: String? = null
    }
}
