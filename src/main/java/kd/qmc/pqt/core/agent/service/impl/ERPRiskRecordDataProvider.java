/*
 * Builds a single risk product summary for a serial number from its production order and from the
 * inventory balances that share the order's tracking number. The order supplies the unit and an
 * in-process quantity. The inventory rows are totalled per inventory status to fill the in-transit
 * and in-stock quantities, and the customer inventory quantity is always zero.
 */
package kd.qmc.pqt.core.agent.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.qmc.pqt.core.model.domain.FilterContext;
import kd.qmc.pqt.core.model.kagent.InventoryModel;
import kd.qmc.pqt.core.model.kagent.MftPomModel;
import kd.qmc.pqt.core.model.kagent.RiskProductModel;
import kd.qmc.pqt.core.service.api.IRiskProductDataProvider;

/**
 * @Description 获取$[全生命周期风险产品]数据实现
 */
public class ERPRiskRecordDataProvider extends KAgentDynamicQueryServiceImpl implements IRiskProductDataProvider<RiskProductModel> {
    private static final Log log = LogFactory.getLog(ERPRiskRecordDataProvider.class);

    @Override
    public Collection<RiskProductModel> queryData(FilterContext filterContext) {
        if (filterContext == null || StringUtils.isEmpty(filterContext.getSerialNumber())) {
            log.warn("FilterContext或序列号为空。");
            return Collections.emptyList();
        }
        return queryData(filterContext.getSerialNumber());
    }

    @Override
    public Collection<RiskProductModel> queryData(String serialNumber) {
        Collection<RiskProductModel> result = new ArrayList<>();
        RiskProductModel productModel = new RiskProductModel();
        // 生产订单
        MftPomModel mftBill = this.getMftBill(serialNumber);
        if (mftBill == null) {
            return result;
        }
        // 基本单位
        productModel.setUnit(mftBill.getBaseUnit());
        // Null order quantities count as zero, so the subtraction below never meets a null:
        // ordered 100, scrapped 5 and warehoused 60 give an in-process quantity of 35. The result
        // goes negative when scrapped plus warehoused exceed the order quantity.
        BigDecimal baseQty = mftBill.getBaseQty() == null ? BigDecimal.ZERO : mftBill.getBaseQty();
        BigDecimal baseWastQty = mftBill.getBaseWastQty() == null ? BigDecimal.ZERO : mftBill.getBaseWastQty();
        BigDecimal baseInQty = mftBill.getBaseInQty() == null ? BigDecimal.ZERO : mftBill.getBaseInQty();
        // 进行中 = 下达数量-报废数量-入库数量
        productModel.setInProcessQty(baseQty.subtract(baseWastQty).subtract(baseInQty));
        String trackNo = mftBill.getTrackNo();
        // With no tracking number, or with no inventory rows, an empty list comes back and the
        // model filled so far is dropped, so a summary is added only once inventory data exists.
        if (StringUtils.isEmpty(trackNo)) {
            return result;
        }
        // 即时库存
        List<InventoryModel> modelList = getInventoryBalance(trackNo);
        if (modelList.isEmpty()) {
            log.warn(String.format("跟踪号为%1$s的即时库存余额数据为空。", trackNo));
            return result;
        }
        // 补充成品入库量、在途量,客户库存量
        Map<String, BigDecimal> statusQtyMap = modelList.stream().collect(Collectors.groupingBy(InventoryModel::getInvStatus, Collectors.reducing(BigDecimal.ZERO, InventoryModel::getBaseQty, BigDecimal::add)));
        // Quantities are summed per status number: rows (114, 10), (110, 20) and (114, 5) give 15
        // for 114 and 20 for 110, and a status with no rows reads as zero.
        productModel.setInTransitQty(statusQtyMap.getOrDefault("114", BigDecimal.ZERO));
        // 库存状态114计为在途量，110计为在库量
        productModel.setInStockQty(statusQtyMap.getOrDefault("110", BigDecimal.ZERO));
        productModel.setCustomerInventoryQty(BigDecimal.ZERO);
        result.add(productModel);
        return result;
    }
}
