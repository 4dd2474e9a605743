/*
 * Per-account data source: init sets it up, run feeds a stream, cancel stops it.
 */
package kd.bos.pigeon.dispatch.source;

import kd.bos.dc.api.model.Account;

public interface DispatchSourceFunction<T> {

    void init(String bizType, Account account);

    void run(DispatchDataStream<T> dispatchDataStream);

    void cancel();

}
