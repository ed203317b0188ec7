/*
 * A plain holder for one order's use of rebate: the organisation, customer, account type and
 * currency the rebate is drawn from, the amount used, and the source bill that uses it. Getters
 * and setters only store and return fields, with no checks, so any field may be null. A list of
 * these is what RebateACTHandle.occupyDetail takes, as the tests show, and several entries may
 * share one source bill id.
 */
package kd.drp.drm.business.model;

import java.math.BigDecimal;

/**
 * @desc 订单使用返利（订单-基础数据模型）
 */
public class OrderRebate {
    /** 业务组织 */
    private Long ownerId;
    /** 客户 */
    private Long customerId;
    /** 账户类型 */
    private Long accountTypeId;
    /** 币别 */
    private Long currencyId;
    /** 本次使用返利金额 */
    private BigDecimal usedRebate;
    /** 来源单据Id */
    private String sourceBillId;
    /** 来源单据编号 */
    private String sourceBillNo;

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public Long getAccountTypeId() {
        return accountTypeId;
    }

    public void setAccountTypeId(Long accountTypeId) {
        this.accountTypeId = accountTypeId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    /**
     * No sign or scale rule is kept here; the tests pass whole positive amounts and expect
     * occupation to throw when they exceed what the accounts hold.
     */
    public BigDecimal getUsedRebate() {
        return usedRebate;
    }

    public void setUsedRebate(BigDecimal usedRebate) {
        this.usedRebate = usedRebate;
    }

    public String getSourceBillId() {
        return sourceBillId;
    }

    /**
     * Stored as given; the tests use decimal digit strings, and occupy2PayDetail is expected to
     * throw on an id such as SO-1.
     */
    public void setSourceBillId(String sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getSourceBillNo() {
        return sourceBillNo;
    }

    public void setSourceBillNo(String sourceBillNo) {
        this.sourceBillNo = sourceBillNo;
    }
}
