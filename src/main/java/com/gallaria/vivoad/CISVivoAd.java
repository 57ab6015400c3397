/*
 * Connects the vivo ad SDK's rewarded video to the framework's ad protocol. onCreate marks
 * non-vivo devices as skipped, and onActivityCreated registers this object with both the
 * dispatcher and ADProtocol. Receive_SDKInit then reads the media and video ids from config,
 * starts the SDK and schedules the first load one second after success. SDK callbacks update the
 * shared flags m_videoAdReady and adFinish. A show request stores its message id so that onAdShow
 * and the delayed resume handler can send their replies under it.
 */
package com.gallaria.vivoad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.ICIScustomSDK;
import com.gallaria.cisframework.protocol.ADProtocol;
import com.vivo.mobilead.manager.VInitCallback;
import com.vivo.mobilead.manager.VivoAdManager;
import com.vivo.mobilead.model.VAdConfig;
import com.vivo.mobilead.model.VCustomController;
import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.unified.base.callback.MediaListener;
import com.vivo.mobilead.unified.reward.UnifiedVivoRewardVideoAd;
import com.vivo.mobilead.unified.reward.UnifiedVivoRewardVideoAdListener;

import java.util.HashMap;

public class CISVivoAd implements ICIScustomSDK, CISApiDispatcher.CISApiProtocol, ADProtocol.IADProtocol {
    private static final String TAG = "CISVivoAd";

    /**
     * Key for both dispatcher and protocol registration, and copied into every request and result
     * this class builds.
     */
    private static final String PROTOCOL = "com.gallaria.vivoad";
    private static final String SDKID = "VivoAdSDKInfo";
    private static final String NETWORK = "VivoAds";
    private static final String PROVIDER = "Vivo";

    /**
     * Set in onActivityCreated and used for ad creation, showing and the TelephonyManager lookup,
     * so the activity must be created before SDK init or any load.
     */
    private Activity m_activity;
    private Application m_app;
    /**
     * Created lazily by Receive_LoadVideoAd and set to null in onAdClose, so the next load builds
     * a fresh ad object.
     */
    private UnifiedVivoRewardVideoAd m_rewardVideoAd;

    /**
     * True from onAdReady until onAdShow; gates Receive_ShowVideoAd.
     */
    private boolean m_videoAdReady = false;
    /**
     * Set by onRewardVerify and cleared when a show starts; the resume handler reads it to choose
     * a finish success or a finish error.
     */
    private boolean adFinish = false;
    /**
     * True on non-vivo devices or after SDK init fails; every ad request then returns early.
     */
    private boolean m_skipAd = false;
    /**
     * Both ids hold the message id of the pending show request. Each is reset to null once its
     * reply is sent, so a request gets at most one of each reply.
     */
    private Long showAdMsgId;
    private Long finishAdMsgId;

    /**
     * Built from the configured video id at the end of Receive_SDKInit; every load uses it.
     */
    private AdParams m_adParamVideo;

    private static String m_videoAdId;

    /* 激励视频播放状态回调 */
    private MediaListener m_rewardVideoMediaListener = new MediaListener() {
        @Override
        public void onVideoStart() {
        }

        @Override
        public void onVideoPlay() {
        }

        @Override
        public void onVideoPause() {
        }

        @Override
        public void onVideoCompletion() {
            CISApplication.LogD(TAG, "onVideoCompletion");
        }

        @Override
        public void onVideoCached() {
        }

        @Override
        public void onVideoError(VivoAdError e) {
            CISApplication.LogD(TAG, "VivoAdError:"+e.toString());
        }
    };

    private boolean m_onPlaySuccess = false;
    private UnifiedVivoRewardVideoAdListener rewardVideoAdListener = new UnifiedVivoRewardVideoAdListener() {
        @Override
        public void onAdReady() {
            m_videoAdReady = true;
            CISApplication.LogD(TAG, "onAdReady");
            // The load result always carries the configured video id, whatever pid a caller
            // passed.
            ADProtocol.Send_OnVideoAdLoad(APIResult.Success(CreateResult(ADProtocol.CISAdResultPhase.Load,m_videoAdId)));
        }

        /**
         * 广告展示回调
         */
        @Override
        public void onAdShow() {
            // Clearing readiness here means Receive_IsVideoAdReady reports false and asks for a
            // new load while this ad plays.
            m_onPlaySuccess = false;
            m_videoAdReady = false;
            CISApplication.LogD(TAG, "onAdShow");
            // Only a show started through Receive_ShowVideoAd leaves an id here. It is cleared
            // before the send, so a repeated onAdShow sends nothing.
            if(showAdMsgId != null) {
                CISApiDispatcher.SetNextSendMsgId(showAdMsgId);
                showAdMsgId = null;
                ADProtocol.Send_OnVideoAdShow(CreateResult(ADProtocol.CISAdResultPhase.Show,m_videoAdId));
            }
        }

        @Override
        public void onAdClose() {
            // Dropping the ad object makes the next Receive_LoadVideoAd construct a new one. The
            // finish result is not sent here but from onActivityResumed.
            m_rewardVideoAd = null;
            if(adFinish) return;
            CISApplication.LogD(TAG, "onAdClose");
            adFinish = false;
        }

        @Override
        public void onAdFailed(VivoAdError e) {
            ADProtocol.CISAdResultData ret = CreateResult(ADProtocol.CISAdResultPhase.Load,m_videoAdId);
            CISApplication.LogD(TAG, "onAdFailed:"+e);
            // A failed load is reported as a Load-phase error carrying vivo's message and code.
            // m_videoAdReady is left unchanged.
            ADProtocol.Send_OnVideoAdLoad(APIResult.Error(Defines.APICommonError.OperationFailed.getValue(),
                    e.getMsg(), e.getCode(),ret));
        }

        @Override
        public void onRewardVerify() {
            m_onPlaySuccess = true;
            // Setting adFinish turns the pending finish reply into a success.
            adFinish = true;
            CISApplication.LogD(TAG, "onRewardVerify");
        }

        /**
         * 广告点击回调
         */
        @Override
        public void onAdClick() {
        }
    };

    @Override
    public void onCreate(Application app) {
        m_app = app;
        m_skipAd = !isVivoPhone();
    }

    private static boolean isVivoPhone() {
        // A null or empty manufacturer counts as non-vivo, since TextUtils.isEmpty covers both.
        if (TextUtils.isEmpty(Build.MANUFACTURER)) {
            return false;
        }
        // The check is case-insensitive. For example, "BBK" lowercases to "bbk" and matches
        // contains, and "vivo" matches startsWith.
        return Build.MANUFACTURER.toLowerCase().contains("bbk") || Build.MANUFACTURER.toLowerCase().startsWith("vivo");
    }

    @Override
    public void onActivityCreated(Activity activity) {
        m_activity = activity;
        CISApiDispatcher.RegistReceiver(PROTOCOL, this);
        ADProtocol.RegisterProtocol(PROTOCOL, this);
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Every resume posts this check to run one second later on the main thread. It acts only
        // when a show is pending, which finishAdMsgId marks: it starts a reload, sends the finish
        // under the request's id, then clears both ids so a late onAdShow sends no reply. For
        // example, if the user closes the ad before the reward callback, adFinish is still false
        // and the finish goes out as error -4 "failed".
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if(finishAdMsgId != null){
                    Receive_LoadVideoAd(null);
                    CISApiDispatcher.SetNextSendMsgId(finishAdMsgId);
                    showAdMsgId = null;
                    finishAdMsgId = null;
                    ADProtocol.CISAdResultData ret = CreateResult(ADProtocol.CISAdResultPhase.Finish,m_videoAdId);
                    ADProtocol.Send_OnVideoAdFinish((adFinish) ? APIResult.Success(ret) :
                            APIResult.Error(Defines.APICommonError.OperationFailed.getValue(),
                                            "failed", -4,ret));
                }
            }
        },1000);
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void Receive_SDKInit(HashMap data, Defines.ProtocolCategory category) {
        // Other categories are ignored and get no init result.
        if(category != Defines.ProtocolCategory.AD) return;

        // On skipped devices, init failure is reported at once and the SDK is never started.
        if(m_skipAd){
            CISApplication.LogD(TAG,"non vivo device,skip vivo ad");
            ADProtocol.Send_SDKInitResult(SDKID,false,null);
            return;
        }

        // Both config values are looked up under this class's fully qualified name.
        String mediaId = CISApplication.GetConfigData(this.getClass().getName(), "MediaId");
        m_videoAdId = CISApplication.GetConfigData(this.getClass().getName(), "VideoAdId");

        CISApplication.LogD(TAG,"mediaid:"+mediaId+ " videoadid:"+m_videoAdId);

        VAdConfig vAdConfig = new VAdConfig.Builder()
                .setMediaId(mediaId)
                .setDebug(CISApplication.getSDKDbg())
                .setCustomController(new VCustomController() {
                    @Override
                    public boolean isCanUsePhoneState() {
                        return true;
                    }

                    @Override
                    public String getImei() {
                        // getImei is used on API 26 and later, getDeviceId on earlier versions.
                        // Any exception, such as a denied permission, leaves imei null.
                        String imei = null;
                        try {
                            TelephonyManager tm = (TelephonyManager) m_activity.getSystemService(Context.TELEPHONY_SERVICE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                imei = tm.getImei();
                            } else {
                                imei = tm.getDeviceId();
                            }
                        }catch (Exception e){

                        }
                        return imei;
                    }

                    @Override
                    public boolean isCanUseLocation() {
                        return true;
                    }
                })
                .build();

        // Init reports back through the callback. On success the first load is delayed one second;
        // on failure m_skipAd disables all later requests.
        VivoAdManager.getInstance().init(m_app, vAdConfig, new VInitCallback() {
            @Override
            public void suceess() {
                CISApplication.LogD(TAG,"init success");
                ADProtocol.Send_SDKInitResult(SDKID,true,null);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Receive_LoadVideoAd(null);
                    }
                },1000);
            }

            @Override
            public void failed(VivoAdError e) {
                m_skipAd = true;
                ADProtocol.Send_SDKInitResult(SDKID,false,null);
                CISApplication.LogD(TAG,"init error:"+e.toString());
            }
        });

        // Assigned right after init is started. The first load waits a further second after
        // success, so this parameter object is already set when that load runs.
        m_adParamVideo = new AdParams.Builder(m_videoAdId).build();
    }

    @Override
    public void processMessage(String action, CISApiDispatcher.CISApiMessage data) {

    }

    @Override
    public CISApiDispatcher.CISApiMessage processMessageCall(String action, CISApiDispatcher.CISApiMessage data) {
        return null;
    }

    @Override
    public void Receive_LoadVideoAd(String pid) {
        // On skipped devices loads return silently and no load result is sent.
        if(m_skipAd) return;

        // An existing ad object is reused, and loadAd is called on every call. pid is not used:
        // every load uses m_adParamVideo.
        if(m_rewardVideoAd == null) {
            CISApplication.LogD(TAG,"load video ad");
            m_rewardVideoAd = new UnifiedVivoRewardVideoAd(m_activity,m_adParamVideo,rewardVideoAdListener);
            m_rewardVideoAd.setMediaListener(m_rewardVideoMediaListener);
        }

        m_rewardVideoAd.loadAd();
    }

    private String GetPlacementId(String pid) {
        // A null or empty pid falls back to the configured id, so null gives m_videoAdId and "abc"
        // gives "abc". The result is used only in the show reply data.
        return (pid != null && !pid.isEmpty()) ? pid : m_videoAdId;
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_ShowVideoAd(String pid) {
        ADProtocol.CISAdShowReqData sdata = new ADProtocol.CISAdShowReqData();
        sdata.pid = GetPlacementId(pid);
        sdata.protocol = PROTOCOL;

        if (m_skipAd) {
            // Disabled devices get error -4 "ad disabled".
            return ADProtocol.Ret_ShowVideoAdRet(APIResult.Error(Defines.APICommonError.OperationFailed.getValue(),
                    "ad disabled", -4,sdata));
        }

        if (m_videoAdReady) {
            // Both replies to a started show, show and finish, are tied to its message id. adFinish
            // is cleared so an earlier reward cannot count for this show.
            adFinish = false;
            showAdMsgId = CISApiDispatcher.MsgCtx().MessageId;
            finishAdMsgId = CISApiDispatcher.MsgCtx().MessageId;
            m_rewardVideoAd.showAd(m_activity);
            // Success is returned as soon as showAd is called; the show and finish events follow
            // later from onAdShow and the resume handler.
            return ADProtocol.Ret_ShowVideoAdRet(APIResult.Success(sdata));
        }

        // A not-ready show does not start a load; callers can poll Receive_IsVideoAdReady, which
        // does.
        return ADProtocol.Ret_ShowVideoAdRet(APIResult.Error(Defines.APICommonError.OperationFailed.getValue(),
                "ad not ready", -4,sdata));
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category) {
        return ADProtocol.Ret_GetSDKIdRet(SDKID);
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_IsVideoAdReady(String pid) {
        if (m_skipAd) {
            return ADProtocol.Ret_IsVideoAdReadyRet(false);
        }

        // A load is started when not ready, but the reply still carries the current false value,
        // so the caller has to ask again.
        if(!m_videoAdReady){
            Receive_LoadVideoAd(pid);
        }

        return ADProtocol.Ret_IsVideoAdReadyRet(m_videoAdReady);
    }

    /**
     * Fills in the fixed SDK, network, provider and protocol names; every shown call passes
     * m_videoAdId as pid.
     */
    private ADProtocol.CISAdResultData CreateResult(ADProtocol.CISAdResultPhase phase,String pid){
        ADProtocol.CISAdResultData ret = new ADProtocol.CISAdResultData();
        ret.phase = phase;
        ret.pid = pid;
        ret.sdkid = SDKID;
        ret.network = NETWORK;
        ret.provider = PROVIDER;
        ret.protocol = PROTOCOL;
        return ret;
    }

    @Override
    public void Receive_InitPlacements(String[] placements) {
    }
}
