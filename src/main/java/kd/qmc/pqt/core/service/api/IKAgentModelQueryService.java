/*
 * Query service whose methods each take one lookup key (a serial number, product code, production
 * batch number or material number) and return the matching production, repair, routing, risk,
 * same-batch, default team or product-existence data as a JSON string rather than as typed models.
 */
package kd.qmc.pqt.core.service.api;

public interface IKAgentModelQueryService {

	/**
	 * 查询大模型的相关生产数据接口
	 *
	 * @param serialNumber 序列号
	 * @return String Json字符串
	 */
	String queryMesData(String serialNumber);

	/**
	 * 查询大模型相关返修记录接口
	 *
	 * @param serialNumber 序列号
	 * @return String Json字符串
	 */
	String queryRepairRecordData(String serialNumber);

	/**
	 * 查询大模型的相关路由接口
	 *
	 * @param productCode 产品编码
	 * @return String Json字符串
	 */
	String queryProcessRouteData(String productCode);

	/**
	 * 查询大模型的相关风险产品接口
	 *
	 * @param productCode 产品编码
	 * @return String Json字符串
	 */
	String queryRiskProductData(String productCode);

	/**
	 * 查询大模型的相关同生产批次接口
	 *
	 * @param productNo 生产批号
	 * @return String Json字符串
	 */
	String querySameBatchShipmentData(String productNo);

	/**
	 * 获取默认会议团队
	 *
	 * @param number 物料数据
	 * @return String Json字符串
	 */
	String getDefaultTeam(String number);

	/**
	 * 检查产品信息是否存在
	 *
	 * @param number 物料数据
	 * @return String Json字符串
	 */
	String existProduct(String number);
}
