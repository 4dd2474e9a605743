package kd.bos.pigeon.elect;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.instance.Instance;
import kd.bos.pigeon.core.constant.PigeonConstant;
import kd.bos.pigeon.core.support.instance.ServiceEventManager;
import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.core.support.instance.ServiceInfoManager;
import kd.bos.pigeon.core.support.instance.ServiceInfoType;

/**
 * Election calls between nodes, made over RPC.
 */
public class ElectorService {

    private static final AtomicBoolean isNotifyStarted = new AtomicBoolean(false);

    /**
     * "pong" only when the id is this node's, so a port reused by another instance fails.
     */
    public static String ping(String instanceId) {
        return Instance.getInstanceId().equals(instanceId) ? "pong" : null;
    }

    public static void notifyElectorResult(ElectorDTO electorDTO) {
        ElectorManager.record(electorDTO.getRole(), electorDTO.getEpoch());
    }

    /**
     * Every ELECTOR_WAIT_TIME, while this node is master, confirms the roles with the master's own
     * service info. Started once.
     */
    public static void startElectorResultNotify() {
        if (!isNotifyStarted.compareAndSet(false, true)) {
            return;
        }
        Timer timer = new Timer("PigeonElectorResultNotify", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ServiceInfo currServiceInfo = ServiceInfoManager.getCurrServiceInfo();
                if (ElectorManager.getCurrRole() != ElectorRole.LEADER || currServiceInfo == null) {
                    return;
                }
                ElectorDTO electorDTO = new ElectorDTO.Builder().build();
                electorDTO.setRole(ElectorRole.LEADER);
                currServiceInfo.setElectorDTO(electorDTO);
                currServiceInfo.setOperateType(ServiceInfoType.CONFIRM);
                ServiceEventManager.fireServiceInfoEvent(currServiceInfo);
            }
        }, PigeonConstant.ELECTOR_WAIT_TIME_VALUE, PigeonConstant.ELECTOR_WAIT_TIME_VALUE);
    }
}
