/*
 * Holds a product's master data as three Strings: number, name and model. Plain accessors,
 * null until set.
 */
package kd.qmc.pqt.core.model.kagent;

import java.io.Serializable;

public class MasterDataModel implements Serializable {
    private static final long serialVersionUID = 7245901001966468207L;
    private String productNumber;//产品编码
    private String productName;//产品名称
    private String productModel;//规格型号

    public String getProductNumber() {
        return productNumber;
    }

    public void setProductNumber(String productNumber) {
        this.productNumber = productNumber;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductModel() {
        return productModel;
    }

    public void setProductModel(String productModel) {
        this.productModel = productModel;
    }
}
