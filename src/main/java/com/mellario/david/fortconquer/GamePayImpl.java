/*
 * Builds a signed payment order for the SkyPayServer SDK, opens the SDK's payment screen, and
 * turns the SDK's later result into a simple success or failure message for the caller. Callers
 * fill the merchant, app, order and price fields through setters and then call charge(). charge()
 * checks the required fields, asks the SDK for a signature over a fixed set of pairs, and joins
 * the pairs into one key=value string. The SDK answers through the inner PayHandler registered in
 * the constructor, which parses the answer, records a paid result with UMGameAgent and posts
 * what=1 or what=0 to the caller's Handler.
 */
package com.mellario.david.fortconquer;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.mellario.pay.sdk.SkyPayServer;
import com.umeng.analytics.game.UMGameAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 充值类
 * @see SkyPayServer
 */
public class GamePayImpl {

    /** 充值用参数-充值类型 */
    public static final String ORDER_INFO_PAY_TYPE = "payType";
    /** 充值用参数-应用ID */
    public static final String ORDER_INFO_APP_ID = "appId";
    /** 充值用参数 */
    public static final String ORDER_INFO_PORTAL_ID = "portalId";
    /** 充值用参数-商家ID */
    public static final String ORDER_INFO_MERCHANT_ID = "merchantId";
    /** 充值用参数-签名 */
    public static final String ORDER_INFO_MERCHANT_SIGN = "merchantSign";
    /** 充值用参数 */
    public static final String ORDER_INFO_TOKEN = "token";
    /** 充值用参数-支付方式 */
    public static final String ORDER_INFO_PAY_METHOD = "payMethod";
    /** 充值用参数-通知充值状态的回调地址 */
    public static final String ORDER_INFO_NOTIFY_ADDRESS = "notifyAddress";
    /** 充值用参数 */
    public static final String ORDER_INFO_APP_NAME = "appName";
    /** 充值用参数-是否使用测试通道 */
    public static final String ORDER_INFO_TEST_ENV = "testEnvironment";
    /** 充值用参数-是否使用应用UI */
    public static final String ORDER_INFO_USE_APPUI = "useAppUI";
    /** 充值用参数 */
    public static final String ORDER_INFO_APP_VER = "appVersion";
    /** 充值用参数 */
    public static final String ORDER_INFO_SYSTEM_ID = "systemId";
    /** 充值用参数-计费点 */
    public static final String ORDER_INFO_PAY_POINT = "payPointNum";
    /** 充值用参数-订单描述 */
    public static final String ORDER_INFO_ORDER_DESC = "orderDesc";
    /** 充值用参数-商品名称 */
    public static final String ORDER_INFO_PRODUCT_NAME = "productName";
    /** 充值用参数 */
    public static final String ORDER_INFO_SKY_ID = "skyId";
    /** 充值用参数-商品订单ID */
    public static final String ORDER_INFO_ORDER_ID = "orderId";
    /** 充值用参数 */
    public static final String ORDER_INFO_PRICE = "price";
    /** 充值用参数-渠道ID */
    public static final String ORDER_INFO_CHANNEL_ID = "channelId";
    /** 充值用参数-点卡类型 */
    public static final String ORDER_INFO_CARD_TYPE_INDEX = "cardTypeIndex";
    /** 充值用参数 */
    public static final String ORDER_INFO_RESERVED1 = "reserved1";
    /** 充值用参数 */
    public static final String ORDER_INFO_RESERVED2 = "reserved2";
    /** 充值用参数 */
    public static final String ORDER_INFO_RESERVED3 = "reserved3";
    /** 充值用参数 */
    public static final String ORDER_INFO = "orderInfo";
    
    public static final String STRING_PAY_PRICE = "pay_price";
    /** 充值状态 */
    public static final String STRING_PAY_STATUS = "pay_status";
    /** 充值账单状态 */
    public static final String STRING_CHARGE_STATUS = "3rdpay_status";
    public static final String STRING_ERROR_CODE = "error_code";
    public static final String STRING_MSG_CODE = "msg_code";

    private static final String TAG = "GamePayImpl";
    private static final boolean LOG_ENABLED = true;
    
    /**
     * Registered with the SDK in the constructor; every payment result for this instance arrives
     * here.
     */
    private final PayHandler mPayHandler;
    
    /**
     * Obtained through getInstance(), so all instances share one SDK object, and each constructor
     * call re-runs init with its own handler.
     */
    private final SkyPayServer mSkyPayServer;
    /**
     * Must be an Activity, because charge() casts it before starting the payment screen.
     */
    private final Context mContext;
    /**
     * Receives only what=1 (paid) or what=0 (not paid); no other fields of the message are set.
     */
    private final Handler mRetHandler;
    
    /**
     * Sent as payMethod but not included in the signature.
     */
    private String mPaymethod = "sms";
    private boolean useAppUI = false;
    /**
     * Default used when setSystemId() is never called; sent in the order string but not signed.
     */
    private String mSystemId = "300024";
    private final String mNotifyAddress = null;
    private String mMerchantId;
    private String mMerchantPasswd;
    private String mAppId; 
    private String mAppName;
    private int mAppVersion;
    private String mOrderId;
    private String mChannelId; 
    /**
     * Checked for non-zero before charging; PayHandler reports mPrice/100 to analytics using
     * integer division, e.g. 650 gives 6.
     */
    private int mPrice;
    private String mOrderInfo;
    /**
     * Not required by checkParams(); if never set, the order string carries payPointNum=null.
     */
    private String mPayPoint;
    /**
     * 构造函数
     * @param pContext 当前Activity容器
     * @param pRetHandler 充值结果回调
     * @see Handler
     * @see android.os.Message
     */
    public GamePayImpl(final Context pContext, final Handler pRetHandler){
        mContext = pContext;
        // A Handler built with no arguments binds to the calling thread's Looper, so the
        // constructor must run on a thread that has one, such as the main thread.
        mPayHandler = new PayHandler();
        mRetHandler = pRetHandler;
        mSkyPayServer = SkyPayServer.getInstance();
        // Must come after mPayHandler is built, since init receives it as the result target.
        mSkyPayServer.init(mPayHandler);
    }

    /**
     * 设置价格
     * @param pPrice 价格 
     */
    public void setPrice(final int pPrice){
        // Zero counts as unset in checkParams(), so charge() refuses it.
        mPrice = pPrice;
    }
    
    /**
     * 自定义订单号
     * @param pOrderId 订单号
     */
    public void setOrderId(final String pOrderId){
        mOrderId = pOrderId;
    }
    /**
     * 设置订单描述
     * @param pOrderInfo 订单描述
     */
    public void setOrderInfo(final String pOrderInfo){
        mOrderInfo = pOrderInfo;
    }
    
    /**
     * 设置商家ID
     * @param pMerchantId 商家ID
     */
    public void setMerchantId(final String pMerchantId){
        mMerchantId = pMerchantId;
    }

    /**
     * 商户密码
     * @param pMerchantPasswd 用于生成签名的商户密码
     */
    public void setMerchantPasswd(final String pMerchantPasswd){
        mMerchantPasswd = pMerchantPasswd;
    }

    /**
     * 应用ID
     * @param pAppId 应用ID
     */
    public void setAppId(final String pAppId){
        mAppId = pAppId;
    }

    /**
     * 设置充值方式
     * @param pPaymethod 充值方式，默认为"sms"
     */
    public void setPaymethod(final String pPaymethod){
        mPaymethod = pPaymethod;
    }

    /**
     * 游戏名称
     * @param pAppName 游戏名称
     */
    public void setAppName(final String pAppName){
        mAppName = pAppName;
    }

    /**
     * 本地版本号
     * @param pAppVersion 本地版本号 
     */
    public void setAppVersion(final int pAppVersion){
        mAppVersion = pAppVersion;
    }
    
    /**
     * 系统ID
     * @param pSystemId 系统ID 
     */
    public void setSystemId(final String pSystemId){
        mSystemId = pSystemId;
    }

    /**
     * 渠道ID
     * @param pChannelId 渠道ID 
     */
    public void setChannelId(final String pChannelId){
        mChannelId = pChannelId;
    }

    /**
     * 检查参数的合法性
     * @return 是否合法
     */
    private boolean checkParams(){
    	// Only these five fields are required; app name, version, order description, pay point and
    	// channel may be unset, and a null String field then appears as the text null in the order
    	// string.
    	return (mMerchantId != null) && (mMerchantPasswd != null) && (mPrice != 0) && (mOrderId != null) && (mAppId != null);
    }
    
    /**
     * 充值
     * @return 充值是否启动成功
     * @attention
     * 如果返回true，充值结果通过构造时传入的Handler通知：what为1表示成功，0表示失败
     */
    public boolean charge(){
        if(!checkParams()){
            // Returns before any SDK call, so no message reaches mRetHandler in this case.
            return false;
        }
        
        // Price goes out as decimal text, e.g. 600 becomes "600", in both the signature and the
        // order string.
        final String price = Integer.toString(mPrice);

        //然后对Keyvalue encode
        String notifyAddressEncode = null;
        if(mNotifyAddress != null) {
            try{
                // Encoded before it is signed and appended, so the signature covers exactly the
                // encoded value that is sent.
                notifyAddressEncode = URLEncoder.encode(mNotifyAddress, "utf-8");
            } catch(final UnsupportedEncodingException e){
                // 编码失败时不附带回调地址
            }
        }

        // These four fixed values appear both in the signature call and in the order string; a
        // change here affects both.
        final String payType = "0";
        final String reserved1 = "1";
        final String reserved2 = "2";
        final String reserved3 = "3";

        String orderInfo = null;
        // The merchant password feeds only the signature and is never placed in the order string.
        // Pay method, system ID, pay point, order description, channel and useAppUI are outside
        // the signed set.
        final String signature = mSkyPayServer.getSignature(  mMerchantPasswd,
                                                              ORDER_INFO_MERCHANT_ID, mMerchantId,
                                                              ORDER_INFO_APP_ID, mAppId,
                                                              ORDER_INFO_NOTIFY_ADDRESS, notifyAddressEncode,
                                                              ORDER_INFO_APP_NAME, mAppName,
                                                              ORDER_INFO_APP_VER, mAppVersion,
                                                              ORDER_INFO_PAY_TYPE, payType,
                                                              ORDER_INFO_PRICE, price,
                                                              ORDER_INFO_ORDER_ID, mOrderId,
                                                              ORDER_INFO_RESERVED1, reserved1,
                                                              ORDER_INFO_RESERVED2, reserved2,
                                                              ORDER_INFO_RESERVED3, reserved3);
        
        // Pairs are joined as key=value with & between them; values other than the notify address
        // are appended as they are, without URL encoding.
        orderInfo = ORDER_INFO_APP_ID + "=" + mAppId +
                    "&" + ORDER_INFO_APP_NAME + "=" + mAppName +
                    "&" + ORDER_INFO_APP_VER + "=" + mAppVersion +
                    "&" + ORDER_INFO_MERCHANT_ID + "=" + mMerchantId +
                    "&" + ORDER_INFO_MERCHANT_SIGN + "=" + signature +
                    "&" + ORDER_INFO_PAY_TYPE + "=" + payType +
                    "&" + ORDER_INFO_ORDER_ID + "=" + mOrderId +
                    "&" + ORDER_INFO_ORDER_DESC + "=" + mOrderInfo +
                    "&" + ORDER_INFO_PAY_METHOD + "=" + mPaymethod +
                    "&" + ORDER_INFO_PRICE + "=" + price +
                    "&" + ORDER_INFO_RESERVED1 + "=" + reserved1 +
                    "&" + ORDER_INFO_RESERVED2 + "=" + reserved2 +
                    "&" + ORDER_INFO_RESERVED3 + "=" + reserved3 +
                    "&" + ORDER_INFO_SYSTEM_ID + "=" + mSystemId +
                    "&" + ORDER_INFO_PAY_POINT + "=" + mPayPoint +
                    "&" + ORDER_INFO_USE_APPUI + "=" + String.valueOf(useAppUI);

        // Optional pairs are added at the end only when they have a value.
        if(notifyAddressEncode != null) {
            orderInfo = orderInfo + "&" + ORDER_INFO_NOTIFY_ADDRESS + "=" + notifyAddressEncode;
        }

        if(mChannelId != null) {
            orderInfo = orderInfo + "&" + ORDER_INFO_CHANNEL_ID + "=" + mChannelId;
        }
        
        // A return of 0 means the payment screen started; the outcome arrives later through
        // PayHandler.
        final int payRet = mSkyPayServer.startActivityAndPay((Activity)mContext, orderInfo);
        if(payRet != 0){
            // Any non-zero code makes charge() return false, and mRetHandler gets no message for
            // this attempt.
            return false;
        } else{
            return true;
        }
    }
    
    /** 解析SDK返回的支付结果，并把成功(1)或失败(0)转发给调用方 */
    private class PayHandler extends Handler {
        @Override
        public void handleMessage(final Message pMsg) {
            // Only what=1000 is handled; any other message code is ignored and the caller is not
            // notified.
            super.handleMessage(pMsg);
            
            if (pMsg.what == 1000) {
                final String ret = (String) pMsg.obj;

                final Map<String, String> retMap = new HashMap<String, String>();
                // Splitting on both & and = gives tokens that alternate key and value, e.g.
                // "pay_status=102&error_code=0" becomes [pay_status, 102, error_code, 0]. The loop
                // reads them two at a time, so the string must split into an even number of
                // tokens.
                final String[] kvPairs = ret.split("&|=");
                for (int i = 0; i < kvPairs.length; i += 2) {
                    retMap.put(kvPairs[i], kvPairs[i + 1]);
                }
                final String payStatus = retMap.get(STRING_PAY_STATUS);
                final String chargeStatus = retMap.get(STRING_CHARGE_STATUS);
                // pay_status 102 is tested first; only if it does not match is 3rdpay_status 201
                // checked. Either match counts as paid. Integer.parseInt throws
                // NumberFormatException if the value is not a number.
                if (payStatus != null && Integer.parseInt(payStatus) == 102) {
                	// Reads mPrice and mPayPoint when the result arrives, so setter calls made
                	// after charge() change what gets recorded.
                	UMGameAgent.pay(mPrice/100, mPayPoint, 1, 100.0, 1);
                	// Message.obtain() takes a message from the shared pool; only what is set
                	// before sending.
                	final Message m = Message.obtain();
					m.what = 1;
                    mRetHandler.sendMessage(m);
                } else if (chargeStatus != null && Integer.parseInt(chargeStatus) == 201) {
                	UMGameAgent.pay(mPrice/100, mPayPoint, 1, 100.0, 1);
                	final Message m = Message.obtain();
					m.what = 1;
                    mRetHandler.sendMessage(m);
				} else {
					// Reached when neither status matches, including when both keys are missing
					// from the result.
					final Message m = Message.obtain();
					m.what = 0;
                    mRetHandler.sendMessage(m);
				}
            }
        }
    }

	/**
	 * Returns the pay point sent in the order string and reported to analytics.
	 */
	public String getPayPoint() {
		return mPayPoint;
	}

	public void setPayPoint(final String pPayPoint) {
		mPayPoint = pPayPoint;
	}

	public boolean isUseAppUI() {
		return useAppUI;
	}

	/**
	 * Sent in the order string as the text true or false; it is not part of the signature.
	 */
	public void setUseAppUI(boolean useAppUI) {
		this.useAppUI = useAppUI;
	}

}
