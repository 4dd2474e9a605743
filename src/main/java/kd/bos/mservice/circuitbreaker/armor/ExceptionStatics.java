/*
 * Callback that receives each successful call result to gather exception statistics.
 */
package kd.bos.mservice.circuitbreaker.armor;

public interface ExceptionStatics {

	/**
	 * 实现调用过程中所需要采取的异常统计
	 * @param obj
	 */
	public void execution(Object obj);
	
}
