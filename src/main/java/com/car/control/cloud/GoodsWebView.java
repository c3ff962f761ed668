/*
 * Hosts a web storefront for the signed-in user's current cloud device inside a WebView and
 * connects it to native code for device info and in-app payment. The page is chosen by
 * loadDeviceUrl when the view becomes visible, when refreshDevice is called while visible, or when
 * another device is picked from the options menu. Pages call the JsBridge exposed as "CarAssist"
 * to read cloud info or start a payment. The payment result comes back as a broadcast that
 * PayResultReceiver turns into a page refresh, a single automatic retry or a dialog. A TLS error
 * is resolved by probing the failing URL with a client that trusts only a bundled certificate.
 */
package com.car.control.cloud;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.car.cloud.CloudClient;
import com.car.cloud.CloudMessage;
import com.car.control.CarControlApplication;
import com.car.control.R;
import com.car.control.wxapi.WXManager;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.platform.Platform;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoodsWebView extends BaseCloudView
{
    private ProgressBar progressBar;
    private WebView webView;
    /**
     * Page address; when it contains "iccid=%s" it is used as a String.format template taking the
     * ICCID first and the IMEI second.
     */
    private String goodsUrl = "".isEmpty() ? "http://web.goods-portal.example/goods/datacard.html" : "";

    /**
     * Registered only while the view is attached to a window, so payment results are shown only
     * then.
     */
    private PayResultReceiver payReceiver = new PayResultReceiver();
    /**
     * Allows exactly one automatic resend per payment; pay() sets it back to true and the first
     * failure result clears it.
     */
    private boolean retryPending = true;
    /**
     * Last request passed to pay(), kept so message 103 can resend the same request.
     */
    private PayReq payReq;
    /**
     * Message codes: 101 shows the progress bar, 102 hides it, 103 resends payReq to the payment
     * SDK.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 101)
            {
                progressBar.setVisibility(View.VISIBLE);
            } else if (msg.what == 102)
            {
                progressBar.setVisibility(View.GONE);
            } else if (msg.what == 103)
            {
                WXManager.getInstance().sendPayReq(payReq);
            }

        }
    };

    public GoodsWebView(Context context)
    {
        super(context);
        initViews();
    }

    public GoodsWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews();
    }

    public GoodsWebView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initViews();
    }

    private CloudMessage.DeviceInfo getCurrentDevice()
    {
        CloudClient cloudClient = CloudManager.getCloudClient();
        return cloudClient != null ? cloudClient.getCurrentDevice() : null;
    }

    @Override
    public void setVisibility(int visibility)
    {
        if (getVisibility() != visibility)
        {
            super.setVisibility(visibility);
            if (visibility == VISIBLE)
            {
                CloudMessage.DeviceInfo device = getCurrentDevice();
                if (device != null)
                    loadDeviceUrl(device);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu)
    {
        menuInflater.inflate(R.menu.driver_score_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        if (menuItem.getItemId() == R.id.driver_score_device)
        {
            DevicePicker.showDevicePicker(getContext(), 0, new DevicePicker.DeviceSelectListener()
            {
                @Override
                public void onDeviceSelected(DeviceItem item)
                {
                    if (goodsUrl.contains("iccid=%s"))
                    {
                        CloudClient cloudClient = CloudManager.getCloudClient();
                        if (cloudClient == null)
                        {
                            return;
                        }
                        for (final CloudMessage.DeviceInfo deviceInfo : cloudClient.getDeviceInfoList())
                        {
                            if (deviceInfo.sn.equals(item.getSerialNumber()))
                            {
                                loadDeviceUrl(deviceInfo);
                                break;
                            }
                        }
                    } else
                    {
                        webView.loadUrl("javascript:onDeviceInfoChanged(" + getCloudInfoJson() + ")");
                    }
                }
            });
            return true;
        }
        return false;
    }

    private void initViews()
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.webview_fragment, this);

        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient()
        {
            // Always returns true, so the WebView never loads a URL on its own; it is loaded here
            // or handed to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                Uri uri = Uri.parse(url);
                // Only the portal's own pages stay in this view, which carries the JS bridge.
                if (uri.getHost() != null && uri.getHost().endsWith(".goods-portal.example"))
                {
                    view.loadUrl(url);
                } else
                {
                    // A URL with no host, or any other host, is opened by an external app;
                    // NEW_TASK is added because getContext() need not be an Activity.
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                }
                return true;
            }

            @Override
            public void onReceivedClientCertRequest(WebView view, final ClientCertRequest request)
            {
                // ClientCertRequest exists from API 21, so on those versions the request is
                // cancelled and no client certificate is sent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    request.cancel();
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
            {
                // Check the URL that actually raised the error, not the current page
                GoodsWebView.this.processSslError(handler, error.getUrl());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                // Pending show/hide messages are dropped first so the bar reflects only the most
                // recent page event.
                handler.removeMessages(101);
                handler.removeMessages(102);
                handler.sendEmptyMessage(101);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                handler.removeMessages(101);
                handler.removeMessages(102);
                handler.sendEmptyMessage(102);
            }
        });
        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                Log.i("CA_GoodsWebView", "onProgressChanged:newProgress = " + newProgress);
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        // Every load goes to the network, with no HTTP cache, database or app cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDatabaseEnabled(false);
        settings.setAppCacheEnabled(false);
        settings.setJavaScriptEnabled(true);
        // Pages reach the bridge as window.CarAssist; the application context is passed so the
        // bridge holds no Activity.
        webView.addJavascriptInterface(new JsBridge(getContext().getApplicationContext()), "CarAssist");
    }

    private void loadDeviceUrl(CloudMessage.DeviceInfo device)
    {
        if (goodsUrl.contains("iccid=%s"))
        {
            if (device.iccid.isEmpty() || device.imei.isEmpty())
            {
                // Missing ICCID or IMEI triggers a cloud request; the delayed task then reads the
                // preference values written for the device whose serial is stored as current.
                CloudClient.requestDeviceInfo(device.sn);
                // Give the device info request time to store its result in the preferences
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CarControlApplication.getInstance());
                        String savedSn = sp.getString("currentDeviceSn", "");
                        // The stored values are used only if they belong to this device;
                        // otherwise, e.g. when the reply did not arrive within 3000 ms, a toast is
                        // shown and nothing loads.
                        if (device.sn.equals(savedSn))
                        {
                            String iccid = sp.getString("currentDeviceIccid", "");
                            String imei = sp.getString("currentDeviceImei", "");
                            String url = String.format(goodsUrl, iccid, imei);
                            webView.loadUrl(url);
                        } else
                        {
                            Toast.makeText(mContext, "获取设备信息失败，请稍后再试！", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 3000);
                return;
            }
            String url = String.format(goodsUrl, device.iccid, device.imei);
            webView.loadUrl(url);
        } else
        {
            webView.loadUrl(goodsUrl);
        }
    }

    public class JsBridge
    {
        private Context context;

        public JsBridge(Context context)
        {
            this.context = context;
        }

        @JavascriptInterface
        public void showToast(String toast)
        {
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public String getCloudInfo()
        {
            String deviceInfo = GoodsWebView.getCloudInfoJson();
            Log.d("CA_GoodsWebView", "getDeviceInfo: " + deviceInfo);
            return deviceInfo;
        }

        @JavascriptInterface
        public void pay(String infoJson)
        {
            Log.i("CA_GoodsWebView", "pay: " + infoJson);
            try
            {
                JSONObject jsonObject = new JSONObject(infoJson);
                PayReq req = new PayReq();
                req.appId = jsonObject.optString("appid");
                req.partnerId = jsonObject.optString("partnerid");
                req.prepayId = jsonObject.optString("prepayid");
                req.nonceStr = jsonObject.optString("noncestr");
                req.timeStamp = jsonObject.optString("timestamp");
                req.packageValue = jsonObject.optString("package");
                req.sign = jsonObject.optString("sign");
                // Re-arms the single retry and keeps the request before sending; the result
                // arrives later as the "action_carassist_pay_resp" broadcast.
                retryPending = true;
                payReq = req;
                WXManager.getInstance().sendPayReq(req);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void ajax(String url)
        {
            Log.i("CA_GoodsWebView", "pay: " + url);
        }

    }

    private static String getCloudInfoJson()
    {
        JSONArray array = new JSONArray();
        try
        {
            CloudMessage.DeviceInfo device = CloudManager.getCloudClient().getCurrentDevice();
            CloudManager.UserInfo userInfo = CloudManager.getUserInfo();
            JSONObject object = new JSONObject();
            object.put("device_serial", device.sn);
            object.put("device_nickname", device.name);
            object.put("user_unionid", userInfo.unionid);
            object.put("user_nickname", userInfo.nickname);
            object.put("user_headimage", userInfo.headImageUrl);
            array.put(object);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // Strip the surrounding array brackets to get a single JSON object
        String json = array.toString();
        return json.substring(1, json.length() - 1);
    }

    @Override
    protected void onAttachedToWindow()
    {
        // Registration here is paired with the unregister in onDetachedFromWindow; unregistering a
        // receiver that is not registered throws, so the two must stay balanced.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_carassist_pay_resp");
        getContext().registerReceiver(payReceiver, filter);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        getContext().unregisterReceiver(payReceiver);
    }

    public void onPause()
    {

    }

    public void refreshDevice()
    {
        if (getVisibility() == View.VISIBLE)
        {
            CloudMessage.DeviceInfo device = getCurrentDevice();
            if (device != null)
                loadDeviceUrl(device);
        }
    }

    private class PayResultReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            String action = intent.getAction();
            Log.i("CA_GoodsWebView", "receive action=" + action);
            if (action.equals("action_carassist_pay_resp"))
            {
                // Code 0 means success and asks the page to run its refresh() function, -2 means
                // the user cancelled, and any other value, including -1 when the extra is absent,
                // is treated as a failure.
                int errorCode = intent.getIntExtra("errCode", -1);
                Log.d("CA_GoodsWebView", "PAY_RESP_ERR_CODE=" + errorCode);
                String message;
                if (errorCode == 0)
                {
                    message = "支付成功，页面自动刷新";
                    webView.loadUrl("javascript:refresh()");
                } else if (errorCode == -2)
                {
                    message = "支付被取消";
                } else
                {
                    String paySdkErrorStr = intent.getStringExtra("errStr");
                    Log.i("CA_GoodsWebView", "errStr: " + paySdkErrorStr);
                    // errStr gets a trailing ", " when present so it can be spliced into the
                    // messages, or becomes empty when absent.
                    paySdkErrorStr = paySdkErrorStr == null ? "" : paySdkErrorStr + ", ";
                    // Retry the payment once automatically before reporting the error
                    if (retryPending)
                    {
                        Log.d("CA_GoodsWebView", "wxpay retry, prepayId: " + payReq.prepayId);
                        Toast.makeText(mContext, "支付遇到问题(" + errorCode + ")，" + paySdkErrorStr + "自动重试...", Toast.LENGTH_SHORT).show();
                        // The first failure resends the stored request after 1000 ms and shows no
                        // dialog; a second failure for the same payment falls through to the error
                        // dialog.
                        handler.sendEmptyMessageDelayed(103, 1000);
                        retryPending = false;
                        return;
                    }
                    message = "抱歉，支付出错(" + errorCode + ")，" + paySdkErrorStr + "请您重新支付!";
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("微信支付");
                builder.setMessage(message);
                builder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }
    }

    private void processSslError(final SslErrorHandler handler, String url)
    {
        OkHttpClient client;
        try
        {
            OkHttpClient.Builder builder =
                    addCertificates(new OkHttpClient.Builder(),
                            mContext.getAssets().open("carassist.cer"));
            client = builder.build();
        } catch (IOException | RuntimeException e)
        {
            Log.w("CA_GoodsWebView", "processSslError: certificate not available: " + e.getMessage());
            handler.cancel();
            return;
        }
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, final IOException e)
            {
                Log.w("CA_GoodsWebView", "processSslError.onFailure: " + e.getMessage());
                handler.cancel();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException
            {
                // Reading the body with string() also closes the response.
                Log.d("CA_GoodsWebView", "processSslError.onResponse: " + response.body().string());
                handler.proceed();
            }
        });
    }

    private OkHttpClient.Builder addCertificates(OkHttpClient.Builder builder, InputStream... certificates)
    {
        try
        {
            // Add in-memory trusted certificates
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // An empty PKCS12 store from the "BC" provider, initialized by load(null) before
            // entries are added.
            java.security.KeyStore keyStore = java.security.KeyStore.getInstance("PKCS12", "BC");
            keyStore.load(null);

            int index = 0;
            for (InputStream certificate : certificates)
            {
                java.security.cert.Certificate ct = cf.generateCertificate(certificate);
                // Aliases are the stream positions "0", "1" and so on, so certificates from
                // several streams do not overwrite each other; each stream is closed once parsed.
                keyStore.setCertificateEntry(Integer.toString(index++), ct);
                if (certificate != null)
                {
                    try
                    {
                        certificate.close();
                    } catch (IOException e)
                    {
                    }
                }
            }
            // Set up trust manager factory to use our key store.
            javax.net.ssl.SSLContext sslContext = javax.net.ssl.SSLContext.getInstance("TLS");
            javax.net.ssl.TrustManagerFactory trustManagerFactory = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            javax.net.ssl.TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            sslContext.init(null, trustManagers, new SecureRandom());
            javax.net.ssl.SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            // The default trust manager factory returns its X509 trust manager first, which OkHttp
            // needs alongside the socket factory.
            builder.sslSocketFactory(sslSocketFactory, (javax.net.ssl.X509TrustManager) trustManagers[0]);
        } catch (Exception e)
        {
            e.printStackTrace();
            // Any failure becomes an unchecked IllegalStateException, so the caller cannot get
            // back a builder with partial trust settings.
            throw new IllegalStateException(e);
        }
        return builder;
    }
}
