/*
 * Describes one running service instance: its cluster and app names, instance id, addresses and
 * ports, app ids, and registration and role flags. ServiceInfoManger builds one per cluster node
 * by casting that node's JSON into this type. The start time is stamped when the object is
 * constructed. The host address and host monitor port fall back to the instance's own ip and
 * monitor port when they are unset.
 */
package kd.bos.mservice.monitor;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ServiceInfo {
    private String clusterName;
    private String appName;
    private String configAppName;
    private String instanceId;
    private String ip;
    private String monitorPort;
    /**
     * Optional override for ip. When it is left null, getHostIp returns ip.
     */
    private String hostIp;
    /**
     * Optional override for monitorPort. When it is left null, getHostMonitorPort returns
     * monitorPort.
     */
    private String hostMonitorPort;
    private String webPort;
    private String rpcPort;
    private String mservicePort;
    private String hostName;

    private String nodePath;
    /**
     * Set only in the constructor, since there is no setter for it.
     */
    private long startTimestamp;
    /**
     * The same instant as startTimestamp, formatted as yyyy-MM-dd HH:mm:ss in the JVM's default
     * time zone.
     */
    private String startTime;
    /**
     * Both registration flags start as true on a new object.
     */
    private boolean dubboRegister = true;
    private boolean mqConsumerRegister = true;
    /**
     * The setter stores this array reference and the getter returns it unchanged.
     */
    private String[] appIds;
    private boolean isWebNode;
    private boolean isGateWay;

    /**
     * Reads the clock once so that startTimestamp and startTime describe the same instant.
     */
    public ServiceInfo() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.startTimestamp = System.currentTimeMillis();
        this.startTime = format.format(new Date(startTimestamp));
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getConfigAppName() {
        return configAppName;
    }

    public void setConfigAppName(String configAppName) {
        this.configAppName = configAppName;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMonitorPort() {
        return monitorPort;
    }

    public void setMonitorPort(String monitorPort) {
        this.monitorPort = monitorPort;
    }

    public String getHostIp() {
        // Falls back to ip, so an address is available whenever ip is set.
        return hostIp == null ? ip : hostIp;
    }

    public void setHostIp(String hostIp) {
        this.hostIp = hostIp;
    }

    public String getHostMonitorPort() {
        // Falls back to monitorPort when no host-side port is set.
        return hostMonitorPort == null ? monitorPort : hostMonitorPort;
    }

    public void setHostMonitorPort(String hostMonitorPort) {
        this.hostMonitorPort = hostMonitorPort;
    }

    public String getWebPort() {
        return webPort;
    }

    public void setWebPort(String webPort) {
        this.webPort = webPort;
    }

    public String getMservicePort() {
        return mservicePort;
    }

    public void setMservicePort(String mservicePort) {
        this.mservicePort = mservicePort;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getRpcPort() {
        return rpcPort;
    }

    public void setRpcPort(String rpcPort) {
        this.rpcPort = rpcPort;
    }

    public String getMonitorUrl(boolean https) {
        return (https ? "https://" : "http://") + getHostIp() + ":"  + getHostMonitorPort();
    }

    public String getNodePath() {
        return nodePath;
    }

    public void setNodePath(String nodePath) {
        this.nodePath = nodePath;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public String getStartTime() {
        return startTime;
    }

    public boolean isDubboRegister() {
        return dubboRegister;
    }

    public void setDubboRegister(boolean b) {
        this.dubboRegister = b;
    }

    public boolean isMqConsumerRegister() {
        return mqConsumerRegister;
    }

    public void setMqConsumerRegister(boolean mqConsumerRegister) {
        this.mqConsumerRegister = mqConsumerRegister;
    }

    public String[] getAppIds() {
        return appIds;
    }

    public void setAppIds(String[] appIds) {
        this.appIds = appIds;
    }

    public boolean isWebNode() {
        return isWebNode;
    }

    public void setWebNode(boolean webNode) {
        isWebNode = webNode;
    }

    public boolean isGateWay() {
        return isGateWay;
    }

    public void setGateWay(boolean gateWay) {
        isGateWay = gateWay;
    }
}
