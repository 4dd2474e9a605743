/*
 * Describes an environment to set up: the bizType it serves and the source class that produces
 * PigeonMessageDTO items.
 */
package kd.bos.pigeon.dispatch.support;

import kd.bos.pigeon.core.data.PigeonMessageDTO;
import kd.bos.pigeon.dispatch.source.DispatchSourceFunction;

public interface DispatchExecutionEnvironmentService {

    String bizType();

    Class<? extends DispatchSourceFunction<PigeonMessageDTO>> sourceFunctionClass();

}
