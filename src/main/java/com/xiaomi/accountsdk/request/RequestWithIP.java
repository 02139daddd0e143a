/*
 * Sends a request to each IP returned for the URL's host in turn, with the host name kept in the
 * Host header. It returns the first non-null response and otherwise falls back to the original
 * URL. Subclasses only choose whether executeInternal issues a GET or a POST.
 */
package com.xiaomi.accountsdk.request;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.URL;

/**
 * 用于通过IP地址访问服务器的工具类
 * <p/>
 * 出现网络问题时，终端访问域名会失败，可以改成访问域名对用的IP地址
 * <p/>
 * 如果在连续访问都是失败的情况下可以使用类似requestWithIP的方法来进行访问
 * <p/>
 */
public abstract class RequestWithIP {
    private static final String TAG = RequestWithIP.class.getSimpleName();

    protected final IPUtil ipUtil;

    protected RequestWithIP(IPUtil ipUtil) {
        this.ipUtil = ipUtil;
    }

    /**
     * 通过域名对应的IP地址进行访问，用ip替代域名
     * <p/>
     * 依次用{@link IPUtil#getIPsOfHost(String)}得到的IP地址替换url中的域名并设置host头进行访问，
     * 返回第一个非空的结果；都失败之后，再调用原始地址进行访问
     * <p/>
     * 通过IP访问，此方法实现部分不对IP及域名做校验
     * 扩展调用方式时，需要注意IP的有效性及IP与域名的匹对地址
     *
     * @param arguments 封装方法参数，参看 {@link PassportRequestArguments}
     */
    public SimpleRequest.StringContent execute(PassportRequestArguments arguments) throws AccessDeniedException, AuthenticationFailureException, IOException {
        if (null == arguments)
            throw new IllegalArgumentException("arguments can't be null");
        // A malformed URL throws MalformedURLException, an IOException, to the caller before any
        // attempt.
        String host = new URL(arguments.url).getHost();
        if (!TextUtils.isEmpty(host)) {
            String[] ips = ipUtil.getIPsOfHost(host);
            for (String ip : ips) {
                PassportRequestArguments newArguments = new PassportRequestArguments();
                arguments.copyTo(newArguments);
                newArguments.headers.put("host", host);
                newArguments.url = newArguments.url.replaceFirst(host, ip);
                try {
                    // Only IOException moves on to the next IP; AccessDeniedException and
                    // AuthenticationFailureException leave the method immediately without further
                    // attempts.
                    SimpleRequest.StringContent stringContent = executeInternal(newArguments);
                    if (stringContent != null) {
                        return stringContent;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "RequestWithIP", e);
                }
            }
        }
        // Reached when the host is empty or every IP returned null or failed with IOException; its
        // exceptions reach the caller unchanged.
        return executeInternal(arguments);
    }

    /**
     * 具体执行http请求的方法在这，根据{@link #execute(PassportRequestArguments)}的参数的args进行相关请求
     * 此方法没有捕获异常，由{@link #execute(PassportRequestArguments)}自行处理
     */
    protected abstract SimpleRequest.StringContent executeInternal(PassportRequestArguments arguments)
            throws IOException, AccessDeniedException, AuthenticationFailureException;

    /**
     * Issues the request as a GET via SimpleRequest.getAsString.
     */
    public static class GetAsStringRequest extends RequestWithIP {

        public GetAsStringRequest(IPUtil ipUtil) {
            super(ipUtil);
        }

        @Override
        protected SimpleRequest.StringContent executeInternal(PassportRequestArguments args)
                throws IOException, AccessDeniedException, AuthenticationFailureException {
            return SimpleRequest.getAsString(args.url, args.params, args.headers, args.cookies, args.readBody);
        }
    }

    /**
     * Issues the request as a POST via SimpleRequest.postAsString, which also receives urlParams.
     */
    public static class PostAsStringRequest extends RequestWithIP {
        PostAsStringRequest(IPUtil ipUtil) {
            super(ipUtil);
        }

        @Override
        protected SimpleRequest.StringContent executeInternal(PassportRequestArguments args)
                throws IOException, AccessDeniedException, AuthenticationFailureException {
            return SimpleRequest.postAsString(args.url, args.params, args.cookies, args.headers,
                    args.urlParams, args.readBody);
        }
    }
}
