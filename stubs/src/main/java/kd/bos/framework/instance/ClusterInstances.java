package kd.bos.framework.instance;

import java.util.Map;

import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.util.CoreConstants;

/**
 * Stand-in for the platform's cluster registry: the monitor nodes of the node tree, each value a
 * ServiceInfo as JSON.
 */
public class ClusterInstances {

    public static Map<String, String> getAllOriginNodesString() {
        return ZooEventifyCenterFactory.getMessageCenter().getNodes("configUrl", CoreConstants.MONITORROOTPATH);
    }
}
