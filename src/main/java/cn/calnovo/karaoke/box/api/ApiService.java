/*
 * Declares the HTTP endpoints the box calls through Retrofit, each method mapping a relative path
 * and its query, form or JSON body parameters to a typed response. Methods returning Observable
 * send their request when subscribed as RxJava streams, while those returning Call are run by the
 * caller with execute or enqueue. The form-encoded methods produce FormBody bodies, which
 * SignAndGzipInterceptor re-encodes and folds into the request signature when the URL starts from
 * one of the configured base addresses.
 */
package cn.calnovo.karaoke.box.api;

import cn.calnovo.karaoke.box.model.MusicCheckBean;
import cn.calnovo.karaoke.box.model.ScreenSaverBean;
import cn.calnovo.karaoke.box.model.net.FitnessBindQrcodeEnvelope;
import cn.calnovo.karaoke.box.model.net.FitnessScoreSubmitRequest;
import cn.calnovo.karaoke.box.model.net.FitnessScoreSubmitResponseEnvelope;
import cn.calnovo.karaoke.box.model.net.FitnessTransferBindEnvelope;
import cn.calnovo.karaoke.box.model.net.FitnessTransferBindRequest;
import cn.calnovo.karaoke.box.model.net.KaraokeData;
import cn.calnovo.karaoke.box.model.net.KaraokeTrackResult;
import cn.calnovo.karaoke.box.model.net.LoginPayResult;
import cn.calnovo.karaoke.box.model.net.MusicUploadBean;
import cn.calnovo.karaoke.box.model.net.PaymentPopupConfigBean;
import cn.calnovo.karaoke.box.model.net.RecommendMusicBean;
import cn.calnovo.karaoke.box.model.net.SongListBean;
import cn.calnovo.karaoke.box.model.net.post.PostMusicCollect;
import cn.calnovo.karaoke.box.model.net.post.PostMusicDislike;
import cn.calnovo.karaoke.box.model.net.post.PostPushAck;
import cn.calnovo.track.TableSpeedRecord;
import cn.calnovo.track.TrackEvent;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiService {

    /**
     * 获取点歌收藏列表
     *
     * @param page
     * @param pageSize
     * @return
     */
    @GET("favorite/mediaList")
    Observable<SongListBean> getFavoriteList(@Query("currentPage") int page, @Query("pageSize") int pageSize);

    /**
     * Sent as a form body, so action, id and serialNos are also fed into the sign computed by the
     * interceptor.
     */
    @FormUrlEncoded
    @POST("mediaList/batch/operate")
    Call<KaraokeData> batchOperate(@Field("action") String action, @Field("id") String id, @Field("serialNos") String serialNos);

    /**
     * Shares the music/url endpoint with requestMusicUrl but sends no h265 flag and returns a Call
     * for direct execution.
     */
    @POST("music/url")
    Call<KaraokeData> getMusicUrl(@Query("id") String videoId, @Query("carousel") boolean carousel);

    /**
     * Same endpoint as getMusicUrl, with the extra h265 query flag and an Observable result.
     */
    @POST("music/url")
    Observable<KaraokeData> requestMusicUrl(@Query("id") String videoId, @Query("h265") boolean h265, @Query("carousel") boolean carousel);

    /**
     * The map is sent as the JSON body by the converter of the Retrofit instance; its keys are not
     * checked here.
     */
    @POST("music/play/report")
    Observable<KaraokeData> reportPlay(@Body HashMap<String, Object> bodyJson);

    @POST("music/reportEtag")
    Call<KaraokeData> reportEtag(@Query("serialNo") String serialNo);

    /**
     * The whole list goes out as one JSON array body, so a batch of events is one request.
     */
    @POST("log/collect")
    Call<KaraokeTrackResult> collectLogs(@Body List<TrackEvent> logList);

    /**
     * 统计下载速度
     */
    @POST("log/collect/downloadSpeed")
    Call<KaraokeTrackResult> collectDownloadSpeed(@Body List<TableSpeedRecord> downloadSpeedList);

    /**
     * 歌曲收藏
     *
     * @param post
     * @return
     */
    @POST("favorite/favoriteOrCancelOTT")
    Call<String> favoriteMusic(@Body PostMusicCollect post);

    /**
     * 歌曲不喜欢
     *
     * @param post
     * @return
     */
    @POST("unlike/unlikeOrCancel")
    Call<String> dislikeMusic(@Body PostMusicDislike post);

    /**
     * 获取推荐歌曲
     *
     * @return
     */
    @GET("music/recommend")
    Observable<RecommendMusicBean> getRecommendMusic(@Query("serialNo") String serialNo);

    /**
     * 喜欢流派
     *
     * @param genres
     * @return
     */
    @POST("opera/genre/like")
    Observable<KaraokeData> likeGenres(@Body List<Long> genres);

    /**
     * 获取支付页面的二维码参数
     *
     * @return
     */
    @POST("pay/mixQrcode")
    Observable<LoginPayResult> getMixQrcode(@Query("productId") String productId);

    /**
     * 支付校验是否支付成功
     *
     * @return
     */
    @POST("music/verificationPay")
    Observable<KaraokeData> verifyPayment(@Query("uuid") String uuid, @Query("type") String type);

    /**
     * 校验歌曲是否可用
     *
     * @return
     */
    @POST("music/check/usable")
    Call<KaraokeData> checkUsable(@Body MusicCheckBean bodyJson);

    @GET("music/check/clear")
    Observable<KaraokeData> checkClear();


    /**
     * 支付弹窗
     *
     * @return
     */
    @GET("activity/highSing")
    Observable<PaymentPopupConfigBean> getHighSingPopup();

    /**
     * {ns} is replaced by the namespace argument, so one method serves topn lists under several
     * path prefixes; excludeUuid travels as operatorUuid.
     */
    @GET("{ns}/topn")
    Observable<KaraokeData> getTopN(@Path("ns") String namespace, @Query("id") String bvid, @Query("operatorUuid") String excludeUuid);

    /**
     * 上报是否可使用HTTPDNS服务
     *
     * @param httpdnsEnabled
     * @return
     */
    @POST("config/player/info")
    Observable<KaraokeData> updatePlayerInfo(@Query("httpdnsEnabled") int httpdnsEnabled);

    /**
     * 上报播放器解码方式与画面模式
     *
     * @param decode
     * @param surfaceMode
     * @return
     */
    @POST("config/player/info")
    Observable<KaraokeData> updatePlayerMode(@Query("decode") int decode, @Query("surfaceMode") int surfaceMode);

    /**
     * 上传 videoCodec 参数
     *
     * @param type videoCodec 参数
     * @return
     */
    @FormUrlEncoded
    @POST("config/videoCodec")
    Observable<KaraokeData> updateVideoCodec(@Field("videoCodec") String type);

    /**
     * First step of the fitness binding flow; bindFitnessTransfer and unbindFitnessTransfer return
     * the same envelope type.
     */
    @GET("user/score/fitness/bind/qrcode")
    Observable<FitnessBindQrcodeEnvelope> getFitnessBindQrcode();

    @POST("user/score/fitness/bind")
    Observable<FitnessTransferBindEnvelope> bindFitnessTransfer(@Body FitnessTransferBindRequest body);

    /**
     * Sends no body, so only the URL query and the device headers identify what is unbound.
     */
    @POST("user/score/fitness/bind/unbind")
    Observable<FitnessTransferBindEnvelope> unbindFitnessTransfer();

    /**
     * Returns a Call, so the acknowledgement is sent whenever the caller executes it.
     */
    @POST("push/ack")
    Call<String> ackPush(@Body PostPushAck post);

    @GET("screenSaver")
    Observable<ScreenSaverBean> getScreenSaver();

    /**
     * The JSON body goes to a path containing music/upload, which is what makes the interceptor
     * gzip it when its length is positive.
     */
    @POST("music/upload/record")
    Observable<KaraokeData> uploadMusicRecord(@Body MusicUploadBean bodyJson, @Query("type") String mediaCodec);

    /**
     * The score travels as the JSON body; the response uses its own envelope type.
     */
    @POST("user/score/submit")
    Observable<FitnessScoreSubmitResponseEnvelope> submitFitnessScore(@Body FitnessScoreSubmitRequest body);
}
