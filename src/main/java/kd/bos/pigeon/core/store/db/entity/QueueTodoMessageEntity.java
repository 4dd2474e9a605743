package kd.bos.pigeon.core.store.db.entity;

/**
 * 待办消息实体
 */
public class QueueTodoMessageEntity extends QueueMessageEntity {
}
