package kd.bos.pigeon.elect;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.pigeon.core.constant.PigeonConstant;
import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.core.support.instance.ServiceInfoManager;

/**
 * This node's election state. The master is the node whose Elector became active: it is LEADER of
 * a new epoch and gives the other instances their roles.
 */
public class ElectorManager {

    private static final Log LOGGER = LogFactory.getLog(ElectorManager.class);

    private static final ElectorManager instance = new ElectorManager();

    private static volatile long currEpoch = 0;

    private static volatile ElectorRole currRole;

    public static ElectorManager getInstance() {
        return instance;
    }

    public static long getCurrEpoch() {
        return currEpoch;
    }

    /**
     * This node's role, null before any election result.
     */
    public static ElectorRole getCurrRole() {
        return currRole;
    }

    /**
     * This node's Elector became active: it leads a new epoch.
     */
    public static synchronized void becomeLeader() {
        record(ElectorRole.LEADER, currEpoch + 1);
    }

    static synchronized void record(ElectorRole role, long epoch) {
        currRole = role;
        currEpoch = epoch;
        LOGGER.info("PigeonElectorRecord,role:{},epoch:{}", role, epoch);
    }

    /**
     * On the master, gives the instance its role: the master itself LEADER, then SLAVE while fewer
     * than ELECTOR_SLAVE_NUMBER other slaves exist, else CANDIDATE. Returns false elsewhere.
     */
    public synchronized boolean inductiveElect(ServiceInfo serviceInfo) {
        if (currRole != ElectorRole.LEADER) {
            return false;
        }
        ElectorDTO electorDTO = new ElectorDTO.Builder().build();
        if (Instance.getInstanceId().equals(serviceInfo.getInstanceId())) {
            electorDTO.setRole(ElectorRole.LEADER);
        } else if (ServiceInfoManager.getSlaveServiceInfo().stream()
                .filter(e -> !e.getInstanceId().equals(serviceInfo.getInstanceId())).count() < PigeonConstant.ELECTOR_SLAVE_NUMBER_VALUE) {
            electorDTO.setRole(ElectorRole.SLAVE);
        } else {
            electorDTO.setRole(ElectorRole.CANDIDATE);
        }
        serviceInfo.setElectorDTO(electorDTO);
        ServiceInfoManager.confirm(serviceInfo);
        return true;
    }

    /**
     * In the local debug modes every instance is a candidate; returns false otherwise.
     */
    public boolean simpleElect(ServiceInfo serviceInfo) {
        if (!PigeonConstant.LOCAL_SERVER_STANDALONE && !PigeonConstant.LOCAL_SERVER_CLUSTER) {
            return false;
        }
        ElectorDTO electorDTO = new ElectorDTO.Builder().build();
        electorDTO.setRole(ElectorRole.CANDIDATE);
        serviceInfo.setElectorDTO(electorDTO);
        ServiceInfoManager.confirm(serviceInfo);
        return true;
    }
}
