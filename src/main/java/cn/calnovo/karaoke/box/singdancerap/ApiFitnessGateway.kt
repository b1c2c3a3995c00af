/*
 * Connects the binding controller's commands to BoxApi. observeDevice calls bindTransfer with the
 * user UUID, and observeReady calls unbindTransfer. Both map each response payload to Unit, so
 * callers see only an item, an error or completion.
 */
package cn.calnovo.karaoke.box.singdancerap

import cn.calnovo.karaoke.box.api.BoxApi
import cn.calnovo.karaoke.box.model.net.FitnessTransferBindEnvelope
import io.reactivex.Observable
import io.reactivex.functions.Function

/**
 * 将控制器的绑定请求映射到真实 API。
 */
internal object ApiFitnessGateway : HeartRateRequests {

    override fun observeDevice(userUuid: String): Observable<Unit> {
        return BoxApi.getInstance().bindTransfer(userUuid).map(BindResultMapper)
    }

    override fun observeReady(): Observable<Unit> {
        return BoxApi.getInstance().unbindTransfer().map(TransferResultMapper)
    }

    /** 把返回体统一转换成 Unit。 */
    private object BindResultMapper : Function<FitnessTransferBindEnvelope.Data, Unit> {
        /**
         * Returns Unit whatever the payload holds.
         */
        override fun apply(data: FitnessTransferBindEnvelope.Data) {
            // 忽略返回体。
        }
    }

    private object TransferResultMapper : Function<FitnessTransferBindEnvelope.Data, Unit> {
        override fun apply(data: FitnessTransferBindEnvelope.Data) {
            // 忽略返回体。
        }
    }
}
