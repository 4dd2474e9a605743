/*
 * Ties the bizType key PigeonConstant.APPID to PigeonDispatchSourceFunction as the class that
 * produces that bizType's tasks.
 */
package kd.bos.pigeon.dispatch.support;

import kd.bos.pigeon.core.constant.PigeonConstant;
import kd.bos.pigeon.core.data.PigeonMessageDTO;
import kd.bos.pigeon.dispatch.source.DispatchSourceFunction;
import kd.bos.pigeon.dispatch.source.PigeonDispatchSourceFunction;

/**
 * The pigeon bizType's dispatch environment.
 */
public class PigeonDispatchExecutionEnvironmentService implements DispatchExecutionEnvironmentService {

    @Override
    public String bizType() {
        return PigeonConstant.APPID;
    }

    @Override
    public Class<? extends DispatchSourceFunction<PigeonMessageDTO>> sourceFunctionClass() {
        return PigeonDispatchSourceFunction.class;
    }
}
