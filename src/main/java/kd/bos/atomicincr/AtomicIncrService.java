/*
 * Declares the contract of a key-value counter store with existence checks, insert, overwrite,
 * read, signed increment, delete and batch read.
 */
package kd.bos.atomicincr;

import java.util.Map;
import java.util.Set;

import kd.sdk.annotation.SdkInternal;

/**
 * 原子递增接口 <br/>
 */
@SdkInternal
public interface AtomicIncrService {
    boolean exist(String key);

    void insert(String key, Long init);

    void set(String key, Long value);

    Long get(String key);

    Long incr(String key, Long step);

    void del(String key);

    /**
     * 批量查询，value为null，说明不存在
     */
    Map<String, Long> batchGet(Set<String> keys);
}
