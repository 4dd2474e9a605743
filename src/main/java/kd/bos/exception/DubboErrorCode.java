/*
 * Turns numeric Dubbo call-failure codes into localized user messages. getMsgByCode switches on
 * the code and fills in details the caller lacks by scanning the throwable's message with the
 * instance-id, timeout, remote-IP and web-timeout helpers. It then looks up the key
 * "DubboErrorCode_" + code in the bos-exception bundle, passing those values as arguments. The
 * enum constants supply the numbers and the switch repeats them as literals, so both must change
 * together.
 */
package kd.bos.exception;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bundle.Resources;
import kd.bos.instance.Instance;
import kd.bos.util.StringUtils;

public enum DubboErrorCode {

    /**
     * Consumer failures use the 1000 range, except consumerClusterNoProvider at 4, and provider
     * failures use the 2000 range. Each number becomes the suffix of its resource key.
     */
    consumerClusterDestory(1000),
    consumerClusterNoProvider(4),
    consumerInvokerNotFound(1001),
    consumerProviderNetworkClose(1002),
    consumerSendChannelClose(1004),
    webRequestTimeOut(1006),
    consumerNetwork(1007),
    consumerTimeOut(1008),

    providerExecute(2000),
    providerTimeOut(2004),
    providerSendChanelClose(2006),
    providerNotResponse(2008)
    ;
    public static final String PROJECT_NAME = "bos-exception";
    public static final String PREFIX_ERROR_CODE = "DubboErrorCode_";
    private static final Pattern INSTANCE_PATTERN = Pattern.compile("instanceId=(.*?) @end");
    private static final Pattern TIMEOUT_PATTERN = Pattern.compile("timeout=(\\d+) #end");
    private static final Pattern IP_PATTERN = Pattern.compile("remoteIp=((\\d{1,3}\\.){3}\\d{1,3});");
    public final int code;
    /**
     * Passes a null timeout, so code 2004 always takes its timeout from the throwable.
     */
    public static String getMsgByCode(int code, String methodName, String serverName, String logId,Throwable e) {
        return getMsgByCode(code,methodName,serverName,logId,null,e);
    }
    public static String getMsgByCode(int code, String methodName, String serverName, String logId,String timeout,Throwable e) {
        // The property is read on every call. Only the exact string "true", which is the default,
        // enables messages; any other value makes the method return null for every code.
        String show = System.getProperty("dubbo.show.errorcode", "true");
        if (!"true".equals(show)) {
            return null;
        }
        String msg;
        // Codes 1004, 1006, 1008, 2000, 2004, 2006 and 2008 call e.getMessage(), so e must be
        // non-null for them. An unknown code yields null.
        switch (code) {
            case 1000:
                msg = Resources.get(PROJECT_NAME, PREFIX_ERROR_CODE + consumerClusterDestory.getCode(), "", methodName, serverName, logId);
                break;
            case 1001:
                msg = Resources.get(PROJECT_NAME, PREFIX_ERROR_CODE + consumerInvokerNotFound.getCode(), "", methodName, serverName, logId);
                break;
            case 1002:
                msg = Resources.get(PROJECT_NAME, PREFIX_ERROR_CODE + consumerProviderNetworkClose.getCode(), "", methodName, serverName, logId);
                break;
            case 1004:
                // The remote IP from the throwable replaces the caller's serverName, and it is
                // empty when no IP is found.
                serverName = getRemoteIp(e);
                msg = Resources.get(PROJECT_NAME, PREFIX_ERROR_CODE + consumerSendChannelClose.getCode(), "", methodName, serverName, logId);
                break;
            case 1006:
                List<String> timeList = getWebRequestTimeout(e);
                msg = Resources.get(PROJECT_NAME, PREFIX_ERROR_CODE + webRequestTimeOut.getCode(), "", methodName, timeList.get(0), timeList.get(1), logId);
                break;
            case 1007:
                msg = Resources.get(PROJECT_NAME, PREFIX_ERROR_CODE + consumerNetwork.getCode(), "", methodName, logId);
                break;
            case 1008:
                // Any timeout passed in is discarded here; the value comes from the message or
                // falls back to "180".
                timeout = getTimeout(e);
                msg = Resources.get(PROJECT_NAME, PREFIX_ERROR_CODE + consumerTimeOut.getCode(), "", methodName, timeout, logId);
                break;
            case 4:
                msg = Resources.get(PROJECT_NAME, PREFIX_ERROR_CODE + consumerClusterNoProvider.getCode(), "", methodName, serverName, logId);
                break;
            case 2000:
                String instanceId = getInstanceId(e);
                msg = Resources.get(PROJECT_NAME, PREFIX_ERROR_CODE + providerExecute.getCode(), "", methodName, serverName, instanceId, logId);
                break;
            case 2004:
                // A caller-supplied timeout wins, and the message is parsed only when that timeout
                // is null or empty.
                if(StringUtils.isEmpty(timeout)) {
                    timeout = getTimeout(e);
                }
                instanceId = getInstanceId(e);
                msg = Resources.get(PROJECT_NAME, PREFIX_ERROR_CODE + providerTimeOut.getCode(), "", methodName, serverName, instanceId, timeout, logId);
                break;
            case 2006:
                serverName = getRemoteIp(e);
                msg = Resources.get(PROJECT_NAME, PREFIX_ERROR_CODE + providerSendChanelClose.getCode(), "", methodName, serverName, logId);
                break;
            case 2008:
                instanceId = getInstanceId(e);
                timeout = getTimeout(e);
                msg = Resources.get(PROJECT_NAME, PREFIX_ERROR_CODE + providerNotResponse.getCode(), "", methodName, timeout, serverName, instanceId, logId);
                break;
            default:
                msg = null;
                break;
        }
        return msg;
    }

    public static String getInstanceId(Throwable e){
        String instanceId = "";
        if (e.getMessage()!=null) {
            String errorMsg = e.getMessage();
            Matcher matcher = INSTANCE_PATTERN.matcher(errorMsg);
            while (matcher.find()) {
                instanceId = matcher.group(1);
                if("null".equalsIgnoreCase(instanceId)) {
                    instanceId = "";
                }
            }
        }
        if(StringUtils.isNotEmpty(instanceId)) {
            String prefix = Instance.getClusterName().replace("_", "-")+"-";
            instanceId = instanceId.replace(prefix, "");
            instanceId = "("+instanceId+")";
        }
        return instanceId;
    }

    /**
     * Cost time runs from seven characters after "taken:" up to three characters before "the
     * timeout is:", and it is set only when both markers exist. Timeout is the text after "the
     * timeout is: ", minus the message's last two characters. Missing parts stay empty, so the
     * list always has exactly two entries.
     */
    public static List<String> getWebRequestTimeout(Throwable e){
        List<String> timeList = new ArrayList<String>(2);
        String costTime = "";
        String timeout = "";
        if (e.getMessage()!=null) {
            String errorMsg = e.getMessage();
            int firstIndex = errorMsg.indexOf("taken:");
            int secondIndex = errorMsg.indexOf("the timeout is:");
            if(firstIndex > -1 && secondIndex> -1){
                costTime = errorMsg.substring(firstIndex + "taken: ".length(),secondIndex - 3);
            }
            if(secondIndex > -1){
                timeout = errorMsg.substring(secondIndex + "the timeout is: ".length(),errorMsg.length() - 2);
            }
        }
        timeList.add(costTime);
        timeList.add(timeout);
        return timeList;
    }

    /**
     * The last digits captured from "timeout=<n> #end" win, so "timeout=5000 #end" gives "5000". A
     * null message or no match gives "180", so the result is never empty.
     */
    public static String getTimeout(Throwable e){
        String timeout = "";
        if (e.getMessage()!=null) {
            String errorMsg = e.getMessage();
            Matcher matcher = TIMEOUT_PATTERN.matcher(errorMsg);
            while (matcher.find()) {
                timeout = matcher.group(1);
            }
        }
        if(StringUtils.isEmpty(timeout)){
            timeout = "180";
        }
        return timeout;
    }

    public static String getRemoteIp(Throwable e){
        String remoteIp = "";
        if (e.getMessage()!=null) {
            String errorMsg = e.getMessage();
            Matcher matcher = IP_PATTERN.matcher(errorMsg);
            while (matcher.find()) {
                remoteIp = matcher.group(1);
            }
        }
        return remoteIp;
    }

    DubboErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
